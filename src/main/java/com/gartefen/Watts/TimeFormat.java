package com.gartefen.Watts;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for player times and download sizes.
 */
public final class TimeFormat
{
    /** Milliseconds as m:ss, or h:mm:ss from one hour on; e.g. 65000 gives "1:05". */
    public static String formatTime(int ms)
    {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(int seconds)
    {
        return formatTime(seconds * 1000);
    }

    /** Fills a format with two placeholders with the bytes done and the total, e.g. "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format)
    {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatProgressBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in KiB, so any file size fits a progress bar's int. */
    public static int scaleBytes(long bytes)
    {
        return (int) (bytes / 1024);
    }
}
