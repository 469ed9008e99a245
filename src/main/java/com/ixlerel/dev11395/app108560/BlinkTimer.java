package com.ixlerel.dev11395.app108560;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread at a fixed interval until stopped; the screens use it to blink the
 * time of a paused track.
 */
public final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a second start while running does not add a second loop.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /**
     * Stops blinking; the task is not run again until the next start.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
