/*
 * Runs Updater.update as a Google Play services periodic task, and schedules that task so it runs
 * when the device is charging and online. A preference flag records that scheduling happened, so
 * scheduleIfNeeded adds the task only once. onInitializeTasks schedules again whenever the service
 * asks for its tasks to be set up again.
 */
package cz.dalretra.pubtran.autocomplete;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import cz.dalretra.pubtran.stats.Analytics;
import cz.dalretra.pubtran.utils.Preferences;

public class UpdaterService extends GcmTaskService {
    /**
     * The task runs about every 25 hours and may start up to 24 hours early, inside the flex
     * window.
     */
    private static final int FLEX_SECONDS = 24*60*60;
    private static final int INTERVAL_SECONDS = 25*60*60;
    private static final String TASK_TAG = "update";

    @Override
    public void onInitializeTasks() {
        schedule(this);
    }

    @Override
    public synchronized int onRunTask(TaskParams params) {
        // The success flag is logged and also decides the task result reported back to the
        // scheduler.
        boolean updated = Updater.update();
        Analytics.logDataUpdate(updated);
        return updated ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    public static void scheduleIfNeeded(Context context) {
        if (!Preferences.getBoolean("UPDATE_TASK_SCHEDULED")) {
            schedule(context);
        }
    }

    public static void schedule(Context context) {
        PeriodicTask.Builder builder = new PeriodicTask.Builder();
        builder.setService(UpdaterService.class);
        builder.setTag(TASK_TAG);
        builder.setPeriod(INTERVAL_SECONDS);
        builder.setFlex(FLEX_SECONDS);
        builder.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED);
        builder.setRequiresCharging(true);
        // Replaces any existing task with the same tag instead of adding a second one.
        builder.setUpdateCurrent(true);
        Task task = builder.build();

        GcmNetworkManager.getInstance(context).schedule(task);
        Preferences.setBoolean("UPDATE_TASK_SCHEDULED", true);
    }
}
