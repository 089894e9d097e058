package com.gartefen.Watts;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in feeds and tags: RFC 822 (feed pubDate, with or without the day name
 * or seconds, two or four digit year), ISO 8601 and a bare year. The day name is skipped, so a
 * wrong one does not spoil the date.
 */
public class DateParser
{
    private static final String[] PATTERNS = {
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    /**
     * @return the date, or null when the text matches none of the forms.
     */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        text = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length())
            {
                return date;
            }
        }
        return null;
    }
}
