package com.ixlerel.dev13548.app105546;

import java.util.Locale;

/** Formats a playback time in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(long millis) {
        // Integer division drops the sub-second part. 3,725,999 ms is 3725 s, shown as 1:02:05,
        // and 59,999 ms shows as 0:59.
        final long seconds = millis / 1000;
        final long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
