/*
 * Repeating countdown timer built on java.util.Timer and an Android Handler. Each Timer firing, on
 * the timer's background thread, only posts an empty message. The Handler then works out the
 * elapsed time since start and calls onTick or onFinish on the thread that built the object. With
 * a finite countdown, onTick gets the milliseconds remaining until the countdown has passed; then
 * the task is cancelled and onFinish runs. With INFINITE_COUNTDOWN, onTick gets elapsed
 * milliseconds and never finishes. Nothing ticks until start is called; stop discards the Timer,
 * and a later start creates a new one.
 */
package cz.telsavan.os;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AnuTimerTask {

    /**
     * Sentinel countdown: ticks report elapsed time rather than remaining time, and onFinish is
     * never called.
     */
    public static final int INFINITE_COUNTDOWN = -1;

    private Timer mTimer;
    private long mCountDown;
    private long mInterval;

    private long mStartTime;

    private TimerTaskImpl mTimerTask;
    private TimerHandler mTimerHandler;

    public AnuTimerTask(long countDown, long interval) {
        mCountDown = countDown;
        mInterval = interval;
        mTimer = new Timer();
        // The Handler binds to the constructing thread's Looper, so that thread must have one, and
        // all callbacks run there.
        mTimerHandler = new TimerHandler(this);
    }

    public void start() {
        mStartTime = System.currentTimeMillis();
        // A task left running by an earlier start is cancelled, so only one posts ticks.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new TimerTaskImpl();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The first tick comes one interval after start, not immediately.
        mTimer.schedule(mTimerTask, mInterval, mInterval);
    }

    public void stop() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private class TimerTaskImpl extends TimerTask {

        /**
         * The lock makes run and cancel mutually exclusive, so once cancel returns this task posts
         * no new message.
         */
        private Object mLock = new Object();
        private boolean mCanceled;

        @Override
        public void run() {
            synchronized (mLock) {
                if (!mCanceled) {
                    Message message = mTimerHandler.obtainMessage();
                    mTimerHandler.sendMessage(message);
                }
            }
        }

        @Override
        public boolean cancel() {
            synchronized (mLock) {
                mCanceled = true;
            }
            return super.cancel();
        }
    }

    private static class TimerHandler extends Handler {

        /**
         * Weak reference so queued messages do not keep the timer alive; messages arriving after
         * it is collected are ignored.
         */
        private WeakReference<AnuTimerTask> mTask;

        public TimerHandler(AnuTimerTask timer) {
            mTask = new WeakReference<AnuTimerTask>(timer);
        }

        @Override
        public void handleMessage(Message msg) {
            AnuTimerTask task = mTask.get();
            if (task == null) {
                return;
            }
            
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - task.mStartTime;

            if (task.mCountDown != INFINITE_COUNTDOWN) {
                // Example: countdown 3000, interval 1000 gives ticks of about 2000 and 1000
                // remaining; finish comes at the first tick where at least 3000 ms have elapsed.
                if (elapsedTime >= task.mCountDown) {
                    if (task.mTimerTask != null) {
                        task.mTimerTask.cancel();
                    }
                    // Ticks already queued past the end are dropped, so onFinish runs once.
                    removeMessages(msg.what);
                    task.onFinish();
                } else {
                    long countDownRemains = task.mCountDown - elapsedTime;
                    task.onTick(countDownRemains);
                }
            } else {
                task.onTick(elapsedTime);
            }
        }
    }
}
