/*
 * Repeats a caller-supplied step every 500 ms on the main looper. tick runs the step and then
 * posts itself again, so a single chain of callbacks lives on until stop() removes it.
 */
package com.mivorio.dev722938.app833853;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread at a fixed interval between start() and stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** (Re)starts blinking; the first step runs one interval from now. */
    public void start() {
        // Removing any pending tick first keeps a second start() from running two interleaved
        // chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
