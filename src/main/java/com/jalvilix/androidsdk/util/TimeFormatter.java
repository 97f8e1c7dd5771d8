/*
 * Formats a millisecond position as a clock label for a player.
 */
package com.jalvilix.androidsdk.util;

import java.util.Locale;

/**
 * Player time labels.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values show as "0:00".
     */
    public static String format(long millis) {
        // Fractional seconds are cut off, not rounded: 3,725,999 ms gives total 3725, which is 1
        // h, 2 min, 5 s, shown as "1:02:05".
        long total = Math.max(0, millis) / 1000;
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long seconds = total % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale. Below one hour, minutes are
            // not padded: 65,000 ms gives "1:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
