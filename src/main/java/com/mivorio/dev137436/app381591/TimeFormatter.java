/*
 * Formats times and sizes for display. Times always use ASCII digits through Locale.US. Sizes use
 * the platform's short file-size text inside a format string supplied by the caller.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Playing times and download sizes as text. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int ms) {
        // Negative times show as 0:00, and the rest are truncated to whole seconds: 3599999 ms
        // gives 59:59.
        return formatDuration(Math.max(ms, 0) / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // For example, 3725 s gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** fmt with the done and total sizes, e.g. "%1$s of %2$s". */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
    }

    public static String formatBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes on a progress bar's int scale (KiB). */
    public static int toProgressValue(long bytes) {
        // Truncates to whole KiB. An int can hold values up to about 2 TiB of bytes.
        return (int) (bytes / 1024);
    }
}
