/*
 * Keeps prebuilt RideView and JourneyView instances in two stacks so callers can take a ready view
 * instead of constructing one. initIfNeeded binds the pool to an activity and schedules background
 * fills of 80 ride views and 5 journey views. Each successful get pops a view and schedules a
 * single replacement. The bound activity field is shared with the background thread. Once that
 * activity is destroyed, the next check clears both stacks and unbinds the pool, and the getters
 * then construct views directly until initIfNeeded runs again.
 */
package cz.dalretra.pubtran.utils;

import android.app.Activity;
import android.content.Context;

import cz.dalretra.pubtran.view.JourneyView;
import cz.dalretra.pubtran.view.RideView;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ViewPoolHack {
    /**
     * Every fill task waits this long before building views.
     */
    private static final int DELAY_MILLIS = 500;

    public static ViewPoolHack instance = new ViewPoolHack();

    /**
     * A single thread, so fill tasks build views one batch at a time, off the calling thread.
     */
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Volatile so that fill tasks on the executor thread see a reset or rebind made from another
     * thread.
     */
    private volatile Activity context;

    private Stack<RideView> rideViews = new Stack<>();
    private Stack<JourneyView> journeyViews = new Stack<>();

    private ViewPoolHack() {

    }

    public void initIfNeeded(Activity activity) {
        Runtime rt = Runtime.getRuntime();
        // Skipped on devices with fewer than 2 cores or a heap limit under 128 MiB. There, the
        // getters always build views on demand. Initialization happens again only after the
        // pooled activity is destroyed.
        if (isInitialized()
                || rt.availableProcessors() < 2
                || rt.maxMemory() < 128 * 1024 * 1024) {
            return;
        }

        // Pooled views are created with this activity until it is destroyed.
        this.context = activity;
        requestRideViews(80);
        requestJourneyViews(5);
    }

    /**
     * Besides answering, this performs the reset. A destroyed activity is dropped together with
     * every view built for it, so those views are never handed out.
     */
    private boolean isInitialized() {
        if (context != null && context.isDestroyed()) {
            context = null;
            rideViews.clear();
            journeyViews.clear();
        }
        return context != null;
    }

    private void requestRideViews(int count) {
        Activity activity = context;
        // The loop stops as soon as the bound activity changes, so a task scheduled before a reset
        // does not keep filling the pool with views for the old activity.
        executor.schedule(() -> {
            for (int i = 0; i < count && activity == context; i++) {
                RideView r = new RideView(activity);
                rideViews.add(r);
            }
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void requestJourneyViews(int count) {
        Activity activity = context;
        executor.schedule(() -> {
            for (int i = 0; i < count && activity == context; i++) {
                JourneyView r = new JourneyView(activity);
                journeyViews.add(r);
            }
        }, DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * The passed context is used only when the pool is unbound. An empty pool falls back to a view
     * built with the pooled activity. Each pop schedules one replacement, keeping the stack near
     * its starting size of 80.
     */
    public RideView getRideView(Context context) {
        if (!isInitialized()) {
            return new RideView(context);
        }

        try {
            RideView rideView = rideViews.pop();
            requestRideViews(1);
            return rideView;
        } catch (EmptyStackException e) {
            return new RideView(this.context);
        }
    }

    /**
     * Same scheme as getRideView, with a starting pool size of 5.
     */
    public JourneyView getJourneyView(Context context) {
        if (!isInitialized()) {
            return new JourneyView(context);
        }

        try {
            JourneyView journeyView = journeyViews.pop();
            requestJourneyViews(1);
            return journeyView;
        } catch (EmptyStackException e) {
            return new JourneyView(this.context);
        }
    }
}
