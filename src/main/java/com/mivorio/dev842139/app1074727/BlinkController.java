package com.mivorio.dev842139.app1074727;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second while blinking, e.g. to blink the time of a paused track. */
final class BlinkController
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts blinking (again from the first tick). */
    void start()
    {
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    /** Ends blinking; the caller puts the view back as it should stay. */
    void stop()
    {
        handler.removeCallbacks(repeat);
    }
}
