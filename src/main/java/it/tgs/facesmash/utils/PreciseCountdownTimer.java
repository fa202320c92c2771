package it.tgs.facesmash.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 * <p/>
 * Example of showing a 30 second countdown in a text field:
 * <p/>
 * new CountDownTimer(30000, 1000) {
 * <p/>
 * public void onTick(long millisUntilFinished) {
 * mTextField.setText("seconds remaining: " + millisUntilFinished / 1000);
 * }
 * <p/>
 * public void onFinish() {
 * mTextField.setText("done!");
 * }
 * }.start();
 * <p/>
 * The calls to {@link #onTick(long)} are synchronized to this object so that
 * one call to {@link #onTick(long)} won't ever occur before the previous
 * callback is complete.  This is only relevant when the implementation of
 * {@link #onTick(long)} takes an amount of time to execute that is significant
 * compared to the countdown interval.
 */
public abstract class PreciseCountdownTimer {
    private static final int MSG = 1;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    /**
     * In order to make sure the callback timer tick next count use the same
     * START_TIME
     */
    private int mTickCounter;

    private long mStartTime;

    private final long mMillisInFuture;

    private long mStopTimeInFuture;

    public PreciseCountdownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        mTickCounter = 0;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    /**
     * Start the countdown.
     */
    public final synchronized PreciseCountdownTimer start() {
        // A non-positive duration calls onFinish at once, synchronously, without any tick.
        if (mMillisInFuture <= 0) {
            onFinish();
        } else {
            mStartTime = SystemClock.elapsedRealtime();
            mStopTimeInFuture = mStartTime + mMillisInFuture;

            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    /**
     * Built without a Looper, so it binds to the thread that constructs the timer. That thread
     * needs a Looper, and every callback runs on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (PreciseCountdownTimer.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long now = SystemClock.elapsedRealtime();
                    // How far this tick lags its ideal slot, mStartTime + n * interval. Example
                    // with interval 1000: tick 1 handled at 1010 with an instant onTick gives 10,
                    // so delay = 1010 + 1000 - 1010 - 10 = 990 and the next tick lands on 2000.
                    long onTickDelayed = lastTickStart - mStartTime - mTickCounter * mCountdownInterval;

                    mTickCounter++;

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    long delay = lastTickStart + mCountdownInterval - now - onTickDelayed;
                    while (delay < 0) delay += mCountdownInterval;

                    // A negative delay is raised by whole intervals, so missed slots are skipped
                    // rather than fired back to back. countDownInterval must be positive, or that
                    // loop never ends.
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
