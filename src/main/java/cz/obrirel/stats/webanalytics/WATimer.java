/*
 * Runs two independent one-shot callbacks on a TimerListener, 15 seconds and 5 minutes after start
 * or after the matching reset. Each delay has its own java.util.Timer, whose background thread
 * runs the callback. The public methods are synchronized and, apart from start, do nothing unless
 * the timer is running, which smallTimer alone decides.
 */
package cz.obrirel.stats.webanalytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles two timers.
 * <p/>
 * <li>First small timer has 15 seconds delay.</li>
 * <li>Second big timer has 5 minutes delay.</li>
 */
class WATimer {
    private static final long SMALL_DELAY = 15000; //15sec
    /**
     * 5 * 60000 = 300000 ms.
     */
    private static final long BIG_DELAY = 5 * 60000; //5min

    private TimerListener listener;
    private Timer smallTimer;
    private Timer bigTimer;

    public WATimer(TimerListener timerListener) {
        smallTimer = null;
        bigTimer = null;
        listener = timerListener;
    }

    /**
     * Calling start while running keeps the existing schedules and their remaining time.
     */
    public synchronized void start() {
        if (isRunning()) return;

        startSmallTimer();
        startBigTimer();
    }

    public synchronized void stop() {
        if (!isRunning()) return;

        cancelSmallTimer();
        cancelBigTimer();

        smallTimer = null;
        bigTimer = null;
    }

    /**
     * Pushes the small callback to 15 s from now; resets every 10 s would keep it from ever
     * firing.
     */
    public synchronized void resetSmall() {
        if (!isRunning()) return;

        cancelSmallTimer();
        startSmallTimer();
    }

    public synchronized void resetBig() {
        if (!isRunning()) return;

        cancelBigTimer();
        startBigTimer();
    }

    /**
     * The reference is kept, so the timer still counts as running and resetSmall can schedule
     * again.
     */
    public synchronized void stopSmall() {
        if (!isRunning()) return;

        cancelSmallTimer();
    }

    public synchronized void stopBig() {
        if (!isRunning()) return;

        cancelBigTimer();
    }

    private boolean isRunning() {
        return smallTimer != null;
    }

    /**
     * A fresh Timer each time, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private void startSmallTimer() {
        smallTimer = new Timer();
        smallTimer.schedule(createSmallTimerTask(), SMALL_DELAY);
    }

    private void startBigTimer() {
        bigTimer = new Timer();
        bigTimer.schedule(createBigTimerTask(), BIG_DELAY);
    }

    /**
     * Cancel drops the pending task but does not interrupt a callback already running.
     */
    private void cancelSmallTimer() {
        smallTimer.cancel();
        smallTimer.purge();
    }

    private void cancelBigTimer() {
        bigTimer.cancel();
        bigTimer.purge();
    }

    private TimerTask createSmallTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (listener != null) listener.onSmallTimerElapsed();
            }
        };
    }

    private TimerTask createBigTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (listener != null) listener.onBigTimerElapsed();
            }
        };
    }

    public interface TimerListener {
        public void onSmallTimerElapsed();

        public void onBigTimerElapsed();
    }

}
