/*
 * Text button that runs a countdown, showing the remaining whole seconds while a
 * PreciseCountdownTimer ticks and the finish text when it ends. start() builds the timer from the
 * current duration and interval, and stop() cancels it and shows the finish text; both are
 * synchronized and guarded by isStarted. Tick and finish events are also passed to an optional
 * OnCountDownListener. Defaults are a 30 s countdown ticking each second, labelled REC.
 */
package it.tgs.facesmash.layout.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.utils.PreciseCountdownTimer;

public class RecButton extends TextView{
    private String mStartText;
    private String mFinishText;
    private OnCountDownListener listener;
    private long mDuration;
    private long mCountdownInterval;
    private PreciseCountdownTimer timer;
    private String mFormat;
    private boolean isStarted;
    
    private static final long DEFAULT_DURATION = 30000;
    private static final long DEFAULT_COUNTDOWN_INTERVAL = 1000;
    
    public RecButton(Context context) {
        super(context);
        setup();
    }
    
    public RecButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    
    public RecButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }
    
    public void setFinishText(String finishText){
        this.mFinishText = finishText;
    }
    
    public String getFinishText(){
        return mFinishText;
    }
    
    public void setStartText(String startText){
        this.mStartText = startText;
    }
    
    public String getStartText(){
        return mStartText;
    }
    
    /**
     * Ignored while isStarted is true; the value is read only when start() builds the timer, and
     * setCountDownInterval follows the same rule.
     */
    public void setDuration(long millis){
        if(!isStarted) {
            this.mDuration = millis;
        }
    }
    
    public void setCountDownInterval(long millis){
        if(!isStarted) {
            this.mCountdownInterval = millis;
        }
    }
    
    
    /**
     * Does nothing if a countdown is already running. onFinish does not reset isStarted or timer,
     * so after a countdown ends stop() must be called before start() can run again.
     */
    public synchronized void start(){
        if(!isStarted && this.timer == null){
            this.timer = new CountdownTimer(mDuration, mCountdownInterval);
            isStarted = true;
            timer.start();
        }
    }
    
    /**
     * Clears timer and isStarted so a new start() is allowed, then shows the finish text.
     */
    public synchronized void stop(){
        if(isStarted && this.timer != null){
            isStarted = false;
            this.timer.cancel();
            this.timer = null;
            setText(mFinishText);
        }
    }
    
    public void setOnCountDownListener(OnCountDownListener listener){
        this.listener = listener;
    }
    
    /**
     * Stops a running timer when the view leaves the window so the timer stops setting text on a
     * detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        if(timer != null) stop();
        super.onDetachedFromWindow();
    }
    
    /**
     * Start and finish text both begin as REC, and the label shows the start text until the first
     * tick.
     */
    private void setup(){
        setBackgroundResource(R.drawable.rec_drawable);
        mStartText = "REC";
        mFinishText = mStartText;
        mDuration = DEFAULT_DURATION;
        mCountdownInterval = DEFAULT_COUNTDOWN_INTERVAL;
        mFormat = "%d";
        setText(mStartText);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        isStarted = false;
    }
    
    private class CountdownTimer extends PreciseCountdownTimer{
        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds to the nearest second: 29,600 ms shows 30 and 1,400 ms shows 1.
            int second = (int) Math.round(millisUntilFinished/1000.0);
            setText(String.format(mFormat, second));
            if(listener != null){
                listener.onTick(millisUntilFinished);
            }
        }
        
        @Override
        public void onFinish() {
            setText(mFinishText);
            if(listener != null){
                listener.onFinish();
            }
        }
    }
    
    public interface OnCountDownListener{
        void onTick(long millisUntilFinished);
        void onFinish();
    }
}
