/*
 * Repeats a caller's action on the main looper every 500 ms between start() and stop() by posting
 * one Runnable that schedules itself again. The running flag decides both whether the action runs
 * and whether the next post is made.
 */
package com.mivorio.dev137436.app381591;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second while started. */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    public void start() {
        // The guard keeps a second start() from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Without removeCallbacks, a stop() followed by start() within 500 ms would leave the old
        // post pending, and two repeat chains would run.
        handler.removeCallbacks(tick);
    }
}
