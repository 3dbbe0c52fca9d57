/*
 * Formats a string as its upper-case form, using the default locale's rules.
 */
package com.qualavik.appframework.data.formatter;

public class UpperFormatter extends StringFormatter
{
    @Override
    public String format(String value)
    {
        return value.toUpperCase();
    }
}
