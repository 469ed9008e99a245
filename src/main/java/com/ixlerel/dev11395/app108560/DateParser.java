package com.ixlerel.dev11395.app108560;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that podcast feeds carry: RFC 822 dates as RSS 2.0 asks for ("Mon, 02 Mar 2020
 * 10:00:00 GMT", with or without the day name and seconds, with a zone name or offset), and the
 * ISO 8601 dates some feeds use instead.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm Z",
            "EEE, d MMM yy HH:mm:ss zzz",
            "EEE, d MMM yy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is null or in none of the known forms. The whole
     * text (trimmed) must be used by a pattern, so a partial match does not count.
     */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String value = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
