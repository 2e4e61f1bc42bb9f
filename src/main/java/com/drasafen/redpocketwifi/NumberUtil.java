/*
 * Static helpers that turn numbers and millisecond times into text. No helper keeps state, so each
 * call stands alone. The Long, Integer and Boolean parameters are unboxed, so a null argument
 * throws.
 */
package com.drasafen.redpocketwifi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Number and time formatting shared by the app. Numbers are written in plain decimal digits, as
 * the JSON messages, SQL arguments and HTTP headers need them.
 */
public class NumberUtil {

    /**
     * The message id (mid) as it is written into a reply.
     */
    public static String formatId(Long id) {
        return Long.toString(id);
    }

    public static String format(Integer value) {
        return Integer.toString(value);
    }

    public static String toText(Long value) {
        return Long.toString(value);
    }

    /**
     * Rounds down; callers add 0.5 first to round to the nearest.
     */
    public static Long toLong(Double value) {
        // Math.floor goes toward negative infinity. For example, 2.5 gives 2 and -2.5 gives -3.
        // With 0.5 added first, 2.4 becomes 2 and 2.6 becomes 3.
        return (long) Math.floor(value);
    }

    /**
     * Date and time of the milliseconds, in UTC or in the device's zone.
     */
    public static String formatTime(Long millis, Boolean utc) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (utc)
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * A duration as hours, minutes and seconds, e.g. 3723000 gives "1:02:03", with the
     * milliseconds appended when asked.
     */
    public static String formatDuration(Long millis, Boolean withMillis) {
        long seconds = millis / 1000;
        // Hours are not wrapped at 24, so 90000000 ms gives "25:00:00". Only minutes and seconds
        // are padded to two digits.
        String text = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        // With withMillis true, 3723045 ms gives "1:02:03.045".
        return withMillis ? text + String.format(Locale.US, ".%03d", millis % 1000) : text;
    }

    /**
     * Padding for log columns; a count of zero or less gives "".
     */
    public static String spaces(Integer count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++)
            text.append(' ');
        return text.toString();
    }
}
