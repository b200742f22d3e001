/*
 * Repeats a task on the main thread: tick runs the task and then reposts itself every
 * INTERVAL_MILLIS until stop() removes it.
 */
package com.mivorio.dev341420.app419900;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(), for example to
 * blink the paused play time.
 */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        public void run() {
            BlinkHandler.this.task.run();
            BlinkHandler.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Dropping any pending tick first means a second start() restarts the chain instead of
        // running two chains at once.
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
