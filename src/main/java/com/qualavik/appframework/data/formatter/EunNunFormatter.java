/*
 * Appends the Korean topic particle: 은 when StringUtil.hasLetterBottom is true for the value,
 * otherwise 는. Outside a Korean locale the value comes back unchanged.
 */
package com.qualavik.appframework.data.formatter;

import com.qualavik.appframework.util.StringUtil;

public class EunNunFormatter extends StringFormatter {

    @Override
    public String format(String value) {
        return apply(value);
    }

    static public String apply(String value)
    {
        if(!StringUtil.isKoreanLocale()) {
            return value;
        }
        if(StringUtil.hasLetterBottom(value))
            return value+"은";
        else
            return value+"는";
    }
}
