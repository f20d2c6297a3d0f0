/*
 * Runs a listener on the main looper at once, then again every given delay until stopTimer.
 */
package com.belrazo.mxds;

import android.os.Handler;
import android.os.Looper;

public class MXUITimer extends Handler {

    private OnTimerListener mListener;
    private int mDelayMillis;
    private TimerRunnable mTimerRun;

    public interface OnTimerListener {
        void onTimer();
    }

    public MXUITimer() {
        super(Looper.getMainLooper());
    }

    /**
     * Restarting replaces the runnable, so any old one still queued stops rescheduling itself.
     */
    public void startTimer(OnTimerListener listener, int milliSeconds) {
        if (mTimerRun != null) {
            stopTimer();
        }
        mListener = listener;
        mDelayMillis = milliSeconds;
        if (mTimerRun == null) {
            mTimerRun = new TimerRunnable();
        }
        post(mTimerRun);
    }

    public void stopTimer() {
        // reset callback
        removeCallbacks(mTimerRun);
        mTimerRun = null;
    }

    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            if (mListener != null)
                mListener.onTimer();
            // Reposts only while it is still the current runnable, so stopTimer ends the loop even
            // mid-run.
            if (mTimerRun == this)
                postDelayed(this, mDelayMillis);
        }
    }
}
