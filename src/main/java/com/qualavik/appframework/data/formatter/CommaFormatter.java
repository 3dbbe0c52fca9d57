/*
 * Formats a string by passing it to StringUtil.getCommaNumber and returning its result.
 */
package com.qualavik.appframework.data.formatter;

import com.qualavik.appframework.util.StringUtil;

public class CommaFormatter extends StringFormatter
{
    @Override
    public String format(String value)
    {
        return StringUtil.getCommaNumber(value);
    }
}
