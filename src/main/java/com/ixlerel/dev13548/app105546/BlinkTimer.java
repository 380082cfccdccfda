/*
 * The tick posts itself again after each run, so at most one tick waits in the handler; start()
 * removes a waiting tick first, so repeated calls do not double the rate.
 */
package com.ixlerel.dev13548.app105546;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop(). */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
