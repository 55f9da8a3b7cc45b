/*
 * Formats values for the player and download views: clock-style text from milliseconds or seconds,
 * sizes through the platform's file-size formatter, and a byte count scaled so it fits an int
 * progress range.
 */
package net.mivorio.dev459376.app646883;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for play positions, durations and download sizes.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on. Negative times read as "0:00".
     */
    public static String formatTime(int ms) {
        // Partial seconds are dropped. For example, 3725000 ms gives 3725 s, so hours = 1, minutes
        // = 62 % 60 = 2 and seconds = 5, giving "1:02:05"; 59999 ms gives "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The same form as formatTime, for a length in seconds.
     */
    public static String formatDuration(int seconds) {
        // The millisecond product fits an int only for lengths up to 2147483 seconds.
        return formatTime(seconds * 1000);
    }

    /**
     * fmt takes the received and the total size, e.g. "Downloading %1$s of %2$s".
     */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /**
     * fmt takes the received size, e.g. "Downloading %1$s".
     */
    public static String formatBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Bytes as ProgressBar units (KiB), so sizes past 2 GB still fit an int.
     */
    public static int scaleBytes(long bytes) {
        // Division truncates: 3 GiB becomes 3145728 units, and 1023 bytes becomes 0.
        return (int) (bytes / 1024);
    }
}
