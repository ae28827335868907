/*
 * Turns millisecond counts into minute:second strings.
 */
package com.mivorio.dev722938.app833853;

import java.util.Locale;

/** Formats playback positions and durations for the time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss" (0 is "0:00"). */
    public static String format(int millis) {
        // Integer division drops the milliseconds, and minutes never wrap into hours. For example,
        // 125000 gives "2:05" and 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
