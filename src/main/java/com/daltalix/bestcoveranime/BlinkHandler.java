/*
 * Keeps at most one tick pending on the main looper: each tick runs the task and posts the next,
 * and stop removes the pending one, so the task only ever runs on the main thread.
 */
package com.daltalix.bestcoveranime;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread, every {@link #INTERVAL_MILLIS} ms, from start()
 * until stop(). The screens use it to blink the current time while paused.
 */
public class BlinkHandler
{
    /**
     * Time between two runs of the task.
     */
    public static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            // Reposted after the task returns, so the 500 ms are counted from the end of each run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHandler(Runnable task)
    {
        this.task = task;
    }

    /**
     * Runs the task now and then every interval; a second start does not run it twice as often.
     */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop()
    {
        // Removes only the pending tick; the task does not run a last time.
        handler.removeCallbacks(tick);
    }
}
