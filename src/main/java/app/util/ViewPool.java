/*
 * Keeps two stacks of prebuilt views so callers can take one instead of building it. A background
 * thread at lowest priority refills them one view at a time, RideView first up to 80 and then
 * JourneyView up to 5. It does so only after prepare has supplied an activity, and only once 500
 * ms have passed since the last request. The obtain methods pop a pooled view or build a new one,
 * then notify the waiting thread so it refills. A change in dark theme empties both stacks and
 * clears the activity until prepare is called again.
 */
package app.util;

import android.app.Activity;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;

import app.model.JourneyView;
import app.model.RideView;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * A pool of views that are preloaded on a background thread.
 */
public class ViewPool {
    public static ViewPool instance = new ViewPool();

    /**
     * Every access to the stacks holds this object's monitor.
     */
    private Stack lightViews = new Stack(), // RideView
                  heavyViews = new Stack(); // JourneyView
    private static final int MAX_HEAVY_VIEWS = 5;
    private static final int MAX_LIGHT_VIEWS = 80;
    
    private Activity activity;
    private boolean activityChanged;

    /**
     * Volatile because preloadOne reads it outside the monitor.
     */
    private volatile long lastRequestTime = 0;
    
    private ViewPool() {
        new Thread(() -> preloadLoop()).start();
    }
    
    private void preloadLoop() {

        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

        while (true) {
            preloadOne();
        }
    }
    
    private void preloadOne() {
        
        // Wait until 500 ms have passed since the last request.
        while (true) {
            long delta = SystemClock.uptimeMillis() - lastRequestTime;
            if (delta >= 500) {
                break;
            }
            else {
                // Example: a request at uptime 1000 ms, checked at 1200 ms, sleeps 300 ms; the
                // loop then checks again in case a newer request arrived.
                SystemClock.sleep(500 - delta);
            }
        }

        Activity theActivity;
        View theView;
        boolean heavy;
        
        synchronized (this) {
            // Waits until prepare sets an activity and at least one stack has room; notify() from
            // prepare and the obtain methods wakes it.
            while (activity == null || (lightViews.size() >= MAX_LIGHT_VIEWS && heavyViews.size() >= MAX_HEAVY_VIEWS)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            theActivity = activity;

            if (lightViews.size() < MAX_LIGHT_VIEWS) {
                heavy = false;
            }
            else {
                heavy = true;
            }
        }

        // The view is built outside the lock, so obtain calls are not blocked while it is
        // constructed.
        if (heavy) {
            theView = new JourneyView(theActivity);
        }
        else {
            theView = new RideView(theActivity);
        }

        synchronized (this) {
            // Compares against the current activity, so a view built for an activity that has
            // since been cleared or replaced is thrown away.
            if (theView.getContext() != this.activity) {
                // the activity has changed meanwhile, don't add the view
                return;
            }
            if (theView instanceof RideView) {
                lightViews.push((RideView) theView);
            }
            else if (theView instanceof JourneyView) {
                heavyViews.push((JourneyView) theView);
            }
        }
    }

    private synchronized void resetIfActivityChanged(Activity activity) {
        // activityChanged holds the dark-theme result recorded by prepare; a different result for
        // this activity resets the pool.
        if (activityChanged != JourneyFormatter.isDarkTheme(activity)) {
            // The theme has changed, so forget the activity and the pooled views
            // and wait for the activity to be set again.

            this.activity = null;

            lightViews.clear();
            heavyViews.clear();
        }
    }

    public synchronized JourneyView obtainPlainView(Activity activity) {
        
        lastRequestTime = SystemClock.uptimeMillis();

        resetIfActivityChanged(activity);

        try {
            return (JourneyView) heavyViews.pop();
        }
        catch (EmptyStackException e) {
            // An empty stack yields a view built on the caller's thread.
            return new JourneyView(activity);
        }
        finally {
            notify();
        }
    }
    
    public synchronized RideView obtainStyledView(Activity activity) {

        lastRequestTime = SystemClock.uptimeMillis();
        
        resetIfActivityChanged(activity);

        try {
            return (RideView) lightViews.pop();
        }
        catch (EmptyStackException e) {
            return new RideView(activity);
        }
        finally {
            notify();
        }
    }

    public synchronized void prepare(Activity activity) {
        
        resetIfActivityChanged(activity);
        
        // The 128 * 1024 * 1024 limit is 134217728 bytes; with fewer than two processors or a
        // smaller max heap, activity stays null and the preload thread keeps waiting.
        Runtime rt = Runtime.getRuntime();

        // Enable when we can use multiple threads and memory is enough.
        if (this.activity == null &&                        // Not set up yet.
            rt.availableProcessors() >= 2 &&                // Possible to use multiple cores.
            rt.maxMemory() >= 128 * 1024 * 1024) {          // Enough memory.
            this.activity = activity;
            this.activityChanged = JourneyFormatter.isDarkTheme(activity);
            notify();
        }
    }
}
