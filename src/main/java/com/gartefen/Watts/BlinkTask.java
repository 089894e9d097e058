package com.gartefen.Watts;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second between start() and stop(), to blink a view.
 */
public class BlinkTask
{
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTask(Runnable task)
    {
        this.task = task;
    }

    /** Starting again while running restarts the period; it never runs twice per period. */
    public void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
