/*
 * Repeats a task on the main thread every 500 ms between start() and stop(), by posting a runnable
 * that reposts itself.
 */
package com.mivorio.dev341420.app387170;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(). */
final class PeriodicRunner {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    PeriodicRunner(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The flag keeps a second start() from posting a second loop; the first tick runs one
        // period later.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
