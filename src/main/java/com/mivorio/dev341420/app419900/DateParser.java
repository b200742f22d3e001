/*
 * Tries a fixed list of SimpleDateFormat patterns in order, each strict, in the US locale and
 * defaulting to UTC. It returns the date from the first pattern that consumes the whole trimmed
 * string.
 */
package com.mivorio.dev341420.app419900;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the publication dates that podcast feeds carry: RSS dates (RFC 822, with or without the
 * weekday and seconds, numeric or named zones) and Atom/ISO 8601 dates. Returns null for a string
 * that none of the forms reads, so callers can show the raw text instead.
 */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null)
            return null;
        String value = text.trim();
        for (String format : FORMATS) {
            // A new parser is made on every pass because SimpleDateFormat keeps state and is not
            // thread-safe; Locale.US lets English day and month names parse whatever the device
            // locale is.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Non-lenient, so an impossible date such as 31 Feb fails instead of rolling over into
            // March.
            parser.setLenient(false);
            // Forms without a zone are read as UTC, as feeds mean them.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            // This ParsePosition form returns null on failure instead of throwing, so the loop can
            // move on to the next pattern.
            Date date = parser.parse(value, position);
            // The whole string must be read, so a longer form is not cut to a shorter one.
            if (date != null && position.getIndex() == value.length())
                return date;
        }
        return null;
    }
}
