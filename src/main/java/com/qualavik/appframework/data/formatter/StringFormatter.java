/*
 * Base for string formatters, kept in one static name-to-formatter registry shared by the whole
 * process. Registering an existing name replaces its formatter, and an unknown name returns null.
 */
package com.qualavik.appframework.data.formatter;

import java.util.HashMap;

public abstract class StringFormatter {
    abstract public String format(String value);

    static HashMap<String, StringFormatter> map = new HashMap<>();

    static public void registerFormatter(String name, StringFormatter iface)
    {
        map.put(name, iface);
    }

    static public void unregisterFormatter(String name)
    {
        map.remove(name);
    }

    static public StringFormatter getFormatter(String name)
    {
        return map.get(name);
    }
}
