package cz.dalretra.pubtran.offline;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.search.MapPackage;
import app.search.TimetableManager;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The daily timetable update enqueued by TimetableManager.scheduleUpdate. It fetches the available
 * version, downloads the package when a newer one exists, and schedules the next day's run.
 */
public class UpdateTimetableWorker extends Worker {

    /** Runs of one day's update, counting the first, before it gives up until the next day. */
    private static final int MAX_ATTEMPTS = 3;

    public UpdateTimetableWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        TimetableManager manager = TimetableManager.INSTANCE;
        // In a process started for this work the installed packages are still being listed.
        manager.awaitReady();
        Map<String, MapPackage> packages = manager.getTimetablesLiveData().getValue();
        MapPackage pid = packages == null ? null : packages.get("pid");
        if (pid == null || pid.getFile() == null) {
            // Removed since this run was scheduled: nothing to update and no next run.
            return Result.success();
        }

        boolean updated;
        try {
            updated = Boolean.TRUE.equals(manager.refreshAllAsync().get());
        } catch (ExecutionException e) {
            updated = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.retry();
        }

        // Without cancelling: this run carries the "update_timetable" tag too.
        manager.scheduleUpdate(false);
        if (updated) return Result.success();
        return getRunAttemptCount() + 1 < MAX_ATTEMPTS ? Result.retry() : Result.failure();
    }
}
