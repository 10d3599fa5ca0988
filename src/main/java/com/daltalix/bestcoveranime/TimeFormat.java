/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.daltalix.bestcoveranime;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as "m:ss", for example 75000 as "1:15". Minutes are not wrapped into hours;
     * negative values show as "0:00".
     */
    public static String format(int millis)
    {
        // Integer division truncates, so 1999 shows as "0:01" and 3600000 as "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
