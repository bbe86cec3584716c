package es.callarix.bikeandgo.utils;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

/**
 * One-second ticking stopwatch. Ticks run on the handler thread and report the time elapsed since
 * mStartTime. getTime holds only the value captured at pause or stop, or one set from outside.
 */
public class BGTimer implements NotificableHandler.HandleMessageListener {

    private BGTimerListener mListener;

    private boolean mStarted;
    private boolean mRunning;
    private long mStartTime = 0;
    private long mPausedTime = 0;
    private long mTotalTime;

    private NotificableHandler mHandler;
    /**
     * This is the only message type posted, so removeMessages with this code cancels every pending
     * tick.
     */
    private final static int TICK_WHAT = 2;

    public BGTimer() {
        // The Handler binds to the looper of the constructing thread, so the timer must be built
        // on a thread with a looper, normally the main one.
        mHandler = new NotificableHandler(this);
    }

    public void setListener(BGTimerListener listener) {
        mListener = listener;
    }

    protected void dispatchTimeEvent() {
        if (mListener != null) {
            // The time is measured live, not taken from mTotalTime, so a tick is right even
            // between pauses.
            mListener.onTimerTick(SystemClock.elapsedRealtime() - mStartTime);
        }
    }

    /**
     * Start a new clean timer
     */
    public void start() {
        // Calling start again discards any earlier elapsed time and pause offset.
        mStartTime = SystemClock.elapsedRealtime();
        mStarted = true;
        mRunning = true;
        // This ticks once at once, then every second after.
        updateRunning();
    }

    /**
     * Stop the timer, don't dispatch any event
     */
    public void stop() {
        mRunning = false;
        mStarted = false;
        // On a timer never started, mStartTime is 0, so this records the full time since boot.
        mTotalTime = SystemClock.elapsedRealtime() - mStartTime;
        updateRunning();
    }

    /**
     * Continue if it's paused, otherwise start it for first time
     */
    public void resume() {

        if (mStarted) {
            if (!mRunning) {
                // mPausedTime is negative (start minus pause moment), so this moves the start
                // forward by the time already run. Example: after 30 s run and a pause, a resume
                // at now=100 s sets start=70 s, and ticks go on from 30 s.
                mStartTime = SystemClock.elapsedRealtime() + mPausedTime;
                mRunning = true;
            }
            // Even when already running this posts a tick; updateRunning drops the pending one
            // first, so repeated resumes keep a single tick chain.
            updateRunning();
        } else {
            start();
        }
    }

    /**
     * Pause current timer if it's started
     */
    public void pause() {

        if (mStarted) {
            if (mRunning) {
                // The sign is kept on purpose for resume, which adds this value.
                mPausedTime = mStartTime - SystemClock.elapsedRealtime();
                mRunning = false;
                mTotalTime = SystemClock.elapsedRealtime() - mStartTime;
            }
            updateRunning();
        }
    }


    private void updateRunning() {

        if (mRunning) {
            mHandler.removeMessages(TICK_WHAT);
            dispatchTimeEvent();
            mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
        } else {
            mHandler.removeMessages(TICK_WHAT);
        }
    }

    /**
     * Get the passed time
     *
     * @return total time recorded at the last pause or stop, or the last value set
     */
    public long getTime() {
        return mTotalTime;
    }

    /**
     * Set the current passed time
     *
     * @param time
     */
    public void setTime(long time) {
        mTotalTime = time;
    }

    /**
     * The keys must match onSaveInstanceState. Restore only sets state, so while mRunning is true
     * the caller must call resume or updateRunning to restart ticks.
     */
    public void onRestoreInstanceState(Bundle bundle) {
        // A missing key reads as false or 0, which leaves a fresh stopped timer.
        mStarted = bundle.getBoolean("timer_mStarted");
        mRunning = bundle.getBoolean("timer_mRunning");
        mStartTime = bundle.getLong("timer_mStartTime");
        mPausedTime = bundle.getLong("timer_mPausedTime");
        mTotalTime = bundle.getLong("timer_mTotalTime");
    }

    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("timer_mStarted", mStarted);
        bundle.putBoolean("timer_mRunning", mRunning);
        bundle.putLong("timer_mStartTime", mStartTime);
        bundle.putLong("timer_mPausedTime", mPausedTime);
        bundle.putLong("timer_mTotalTime", mTotalTime);
    }

    /**
     * Receive messages for timing
     *
     */
    @Override
    public void onHandleMessage() {
        // A tick left in the queue after pause or stop is dropped here, so only a running timer
        // re-posts itself.
        if (mRunning) {
            dispatchTimeEvent();
            mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), 1000);
        }
    }

    public interface BGTimerListener {
        public void onTimerTick(long time);
    }
}
