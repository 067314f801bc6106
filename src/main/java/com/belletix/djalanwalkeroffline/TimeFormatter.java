/*
 * Formats playback positions, given in milliseconds, as minutes and two-digit seconds.
 */
package com.belletix.djalanwalkeroffline;

import java.util.Locale;

/**
 * Playback times as the screens show them.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, for example 65000 gives "1:05"; minutes are not wrapped into hours. */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 59999 gives "0:59", and 3 hours
        // give "180:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
