/*
 * Runs a given task again and again on the main looper. start posts the first run at once, and
 * each run posts the next one until stop removes the pending post.
 */
package net.mivorio.dev459376.app646883;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop.
 */
public class BlinkRunner implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    public BlinkRunner(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // Removing the pending post first means a second start restarts the cycle instead of
        // running two chains side by side.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        runnable.run();
        // The next run is posted only after the task returns, so the half second is measured from
        // the end of each run.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
