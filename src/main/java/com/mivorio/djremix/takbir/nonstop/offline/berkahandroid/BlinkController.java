/*
 * Calls the given toggle every 500 ms on the main looper from start until stop; tick reposts
 * itself only while running is set.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.os.Handler;
import android.os.Looper;

/** Runs a toggle every half second on the main thread until stopped. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        // Keeps a second start from queuing a parallel tick chain that would toggle twice per
        // interval; the first toggle comes one interval after start.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
