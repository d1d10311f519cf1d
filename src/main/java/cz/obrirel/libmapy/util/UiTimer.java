/*
 * Delivers repeating ticks through a Handler, so onTick and onFinish run on the handler's thread.
 * A background java.util.Timer runs a TimerTaskImpl each interval, and each run posts one empty
 * message to the TimerHandler. The handler measures the time since start() and calls onTick, or
 * calls onFinish once the countdown has passed. Calling start() again restarts the countdown.
 * stop() discards the Timer, and start() then builds a new one.
 */
package cz.obrirel.libmapy.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class, which delivers periodic timer events on UI (main)
 * thread.
 */
public abstract class UiTimer {
    /**
     * With this countdown, ticks go on until stop(), and each one reports the elapsed time instead
     * of the time remaining.
     */
    public static final int INFINITE_COUNTDOWN = -1;

    private long mInterval;
    private long mCountDown;

    private long mStartTime;

    private Timer mTimer;
    private TimerHandler mTimerHandler;
    private TimerTaskImpl mTimerTask;

    /**
     * The Handler binds to the Looper of the constructing thread, which is where the callbacks
     * then run.
     */
    public UiTimer(long countDownMillis, long intervalMillis) {
        mCountDown = countDownMillis;
        mInterval = intervalMillis;
        mTimer = new Timer();
        mTimerHandler = new TimerHandler(this);
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void start() {
        mStartTime = System.currentTimeMillis();
        // A task left running by an earlier start is cancelled, so only one posts ticks.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new TimerTaskImpl(mTimerHandler);
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The first run comes one interval after start; for example, an interval of 1000 posts at
        // about 1000, 2000 and 3000 ms.
        mTimer.schedule(mTimerTask, mInterval, mInterval);
    }

    public void stop() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            // A cancelled Timer cannot schedule again, so the field is cleared for start() to
            // replace it.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private static class TimerHandler extends Handler {
        /**
         * The weak reference lets the timer be collected while messages are still queued; those
         * messages are then ignored.
         */
        private WeakReference<UiTimer> mTask;

        public TimerHandler(UiTimer timerTask) {
            mTask = new WeakReference<>(timerTask);
        }

        @Override
        public void handleMessage(Message msg) {
            UiTimer task = mTask.get();
            if (task == null) {
                return;
            }

            // This value is the elapsed time. With a countdown of 5000 and an interval of 1000,
            // the tick at about 3000 ms reports 2000, and the tick at about 5000 ms calls
            // onFinish.
            long millisUntilFinished = System.currentTimeMillis() - task.mStartTime;
            if (task.mCountDown != INFINITE_COUNTDOWN) {
                if (millisUntilFinished >= task.mCountDown) {
                    if (task.mTimerTask != null) {
                        task.mTimerTask.cancel();
                    }
                    // Ticks already queued past the end are dropped, so onFinish runs once.
                    removeMessages(msg.what);

                    task.onFinish();
                } else {
                    task.onTick(task.mCountDown - millisUntilFinished);
                }
            } else {
                task.onTick(millisUntilFinished);
            }
        }
    }

    private static class TimerTaskImpl extends TimerTask {
        private Object mLock = new Object();

        private Handler mHandler;
        private boolean mCanceled;

        public TimerTaskImpl(Handler handler) {
            mHandler = handler;
        }

        @Override
        public boolean cancel() {
            // The flag is set under the same lock that run() holds, so once cancel returns this
            // task posts no further message.
            synchronized (mLock) {
                mCanceled = true;
            }
            return super.cancel();
        }

        @Override
        public void run() {
            synchronized (mLock) {
                if (mCanceled) {
                    return;
                }

                Message msg = mHandler.obtainMessage();
                mHandler.sendMessage(msg);
            }
        }
    }
}
