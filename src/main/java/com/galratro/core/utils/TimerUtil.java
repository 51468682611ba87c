package com.galratro.core.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls run() after a delay and then every period, on the main looper, until stop().
 */
public class TimerUtil {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mPeriod;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted first, so a stop() inside run() cancels it.
            mHandler.postDelayed(this, mPeriod);
            TimerUtil.this.run();
        }
    };

    public void start(long delay, long period) {
        stop();
        mPeriod = period;
        mHandler.postDelayed(mTick, delay);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    public void run() {
    }
}
