/*
 * Turns play times into clock strings with US digits, and byte counts into short file-size strings
 * or KiB values that a ProgressBar can hold.
 */
package com.mivorio.dev341420.app419900;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times ("m:ss", "h:mm:ss") and download sizes for the screens.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour; negative values give "0:00". */
    public static String formatMillis(int millis) {
        // Seconds are truncated, not rounded: 3,725,999 ms gives 3725 s, that is 1 h 2 min 5 s and
        // "1:02:05"; 59,999 ms gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if(hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Seconds in the same form as formatMillis. */
    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /** Fills a format with two sizes, e.g. "Downloading %1$s of %2$s" with "1.2 MB", "3.4 MB". */
    public static String formatDownloadProgress(Context context, long progressBytes, long totalBytes, String format) {
        // The format receives two already formatted strings, so its placeholders must be string
        // specifiers; the units come from the Context's locale.
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a format with one size, e.g. "Downloading %s" with "1.2 MB". */
    public static String formatDownloadSize(Context context, long progressBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes));
    }

    /** Bytes as a ProgressBar value (KiB), so a progress and its total stay within int range. */
    public static int toProgressValue(long bytes) {
        // Negative sizes count as 0 and the quotient is capped at Integer.MAX_VALUE before the
        // cast: 5,000,000 bytes give 4882.
        return (int)Math.min(Integer.MAX_VALUE, Math.max(bytes, 0L) / 1024L);
    }
}
