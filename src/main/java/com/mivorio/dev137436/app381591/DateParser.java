/*
 * Turns date text into a Date in two steps. Regular expressions first rewrite the text, then each
 * pattern is tried strictly, and the first pattern that consumes the whole string wins. format
 * writes dates back in UTC with a literal Z.
 */
package com.mivorio.dev137436.app381591;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that feeds and tags carry (RFC 822 pubDates, ISO 8601 / Atom dates, bare years
 * and days) and writes the app's own stored form, ISO 8601 in UTC, which sorts as text in time
 * order.
 */
public final class DateParser {
    private static final String STORED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Tried in order on the whole text; a pattern with no zone reads the device's local time. */
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm z",
    };

    private DateParser() {
    }

    /** The date in the text, or null when no known format reads all of it. */
    public static Date parse(String text) {
        if (text == null)
            return null;
        // ISO 8601: drop fractions of a second and write the zone as +hhmm. RFC 822: drop the
        // day name, which says nothing the date does not.
        String normalized = text.trim()
                .replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1")
                .replaceFirst("(T[\\d:]+)Z$", "$1+0000")
                .replaceFirst("(T[\\d:]+[+-]\\d\\d):(\\d\\d)$", "$1$2")
                .replaceFirst("^[A-Za-z]{3},\\s*", "")
                .replaceFirst(" UT$", " UTC");
        // After normalization, a time such as T10:20:30.123Z becomes T10:20:30+0000, which the
        // first pattern reads. A leading day name such as "Wed, " is removed before the
        // day-month-year patterns are tried.
        for (String format : FORMATS) {
            // A new formatter is made for each try because SimpleDateFormat holds parse state and
            // is not thread-safe. Locale.US keeps English month names such as Mar readable on
            // devices set to other languages.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Non-lenient parsing makes a day 32 or a month 13 fail this pattern instead of
            // rolling over into the next month.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(normalized, position);
            // The end-index check rejects prefix matches. Text with a date plus hours and minutes
            // but no seconds is read by "yyyy-MM-dd" only up to index 10 of 16, so that pattern is
            // skipped, and the shorter patterns fail the same way.
            if (date != null && position.getIndex() == normalized.length())
                return date;
        }
        return null;
    }

    /** The date in the stored form. */
    public static String format(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        // Formatting in UTC is what makes the quoted Z in STORED_FORMAT correct, whatever zone the
        // device uses.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /** Now, in the stored form. */
    public static String getCurrentDateString() {
        return format(new Date());
    }

    /** Text such as "5 min. ago" or "in 2 days" for the date as seen from now. */
    public static String formatRelative(Date date, Date now) {
        // The minimum resolution is one minute, so a gap under a minute is shown in minutes and
        // not seconds. The abbreviation flags shorten the unit words and month names.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }
}
