/*
 * Repeats a Runnable supplied by the caller on the main looper every 500 ms. start() schedules the
 * first run one period later, and each run then schedules the next until stop() removes it.
 */
package com.belletix.djalanwalkeroffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use
 * it to blink the current time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Reposts itself after each tick, so the ticks keep coming until stop() removes the pending
     * post.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running restarts the period rather than adding a second tick. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
