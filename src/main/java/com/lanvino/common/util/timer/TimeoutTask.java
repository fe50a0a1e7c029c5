/*
 * Bridges a java.util.Timer callback onto the main thread: run posts a tick to a main-looper
 * Handler, which calls the wrapped ITimerTask's onTimeout and logs any Throwable instead of
 * rethrowing it.
 */
package com.lanvino.common.util.timer;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.util.Log;

import java.util.TimerTask;

public class TimeoutTask extends TimerTask {

    private static final String TAG = "TimeoutTask";
    private ITimerTask mTimerTask = null;

    public TimeoutTask(ITimerTask timerTask) {
        super();
        mTimerTask = timerTask;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTick = () -> {
        try {
            mTimerTask.onTimeout();
        } catch (Throwable e) {
            Log.e(TAG, "Timer exception: " + e.getMessage());
        }
    };

    @Override
    public void run() {
        mHandler.post(mTick);
    }

    @Override
    public boolean cancel() {
        // Removes a tick already posted but not yet run, so onTimeout does not fire after cancel.
        mHandler.removeCallbacks(mTick);
        return super.cancel();
    }
}
