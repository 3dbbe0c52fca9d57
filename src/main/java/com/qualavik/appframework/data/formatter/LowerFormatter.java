/*
 * Formats a string as its lower-case form, using the default locale's rules.
 */
package com.qualavik.appframework.data.formatter;

public class LowerFormatter extends StringFormatter
{
    @Override
    public String format(String value)
    {
        return value.toLowerCase();
    }
}
