/*
 * Keeps one registered runnable per work id. schedule unschedules any runnable already held for
 * that id, then registers a new one with alarmScheduler.a along with the computed delay. When it
 * runs, it logs and passes the work spec to the launcher. cancel removes the runnable and
 * unschedules it.
 */
package app.work;

import java.util.HashMap;
import java.util.Map;

import v0.j_2;
import v0.p_2;

public class DelayedWorkTracker {
    static final String TAG = j_2.f("DelayedWorkTracker");
    final Launcher launcher;

    private final p_2 alarmScheduler;
    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(Launcher launcher, p_2 alarmScheduler) {
        this.launcher = launcher;
        this.alarmScheduler = alarmScheduler;
        pendingRunnables = new HashMap<>();
    }

    public void schedule(final d1.p_2 workSpec) {
        Runnable previous = pendingRunnables.remove(workSpec.a);
        if (previous != null) {
            alarmScheduler.b(previous);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                j_2.c().a(TAG, String.format("Scheduling work %s", workSpec.a));
                launcher.enqueue(workSpec);
            }
        };

        pendingRunnables.put(workSpec.a, r);
        long now = System.currentTimeMillis();
        // The delay is the spec's time from a() minus now, so a time already past gives a negative
        // delay, which is passed on as is.
        long delay = workSpec.a() - now;
        alarmScheduler.a(delay, r);
    }

    public void cancel(String workSpecId) {
        Runnable r = pendingRunnables.remove(workSpecId);
        if (r != null) {
            alarmScheduler.b(r);
        }
    }
}
