/*
 * Sends a feedback message on a background task and reports the outcome once through a LiveEvent:
 * true on success, false on failure. A counter stamps each send call so that only the latest send
 * can publish a result or clear the stored task. cancelSending stops the stored task through
 * AsyncTask.cancel.
 */
package cz.dalretra.pubtran.viewmodel;

import android.os.AsyncTask;

import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.task.SendFeedbackTask;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;
import cz.dalretra.pubtran.utils.LiveEvent;

public class FeedbackViewModel extends ViewModel {

    private AsyncTask task;
    private int sendGeneration;

    private LiveEvent<Boolean> sendResult = new LiveEvent<>();

    public void send(String mail, String name, String message, SearchOptions options) {
        // Example: two quick sends get generations 1 and 2; when the first one finishes, 1 != 2,
        // so its result is dropped and the task field is left alone.
        final int generation = ++sendGeneration;
        task = new AsyncTaskBuilder<Void>()
            .doInBackground(() -> {
                // Runs SendFeedbackTask's background step directly on this builder's worker,
                // passing null as its first argument.
                new SendFeedbackTask(null, mail, name, message, options).hackDoInBackground();
                return null;
            })
            .onSuccess(v -> {
                if (generation != sendGeneration) return;
                task = null;
                sendResult.setValue(true);
            })
            .onFailure(e -> {
                if (generation != sendGeneration) return;
                task = null;
                sendResult.setValue(false);
            })
            .execute();
    }

    public void cancelSending() {
        if (task == null) {
            return;
        }
        task.cancel(true);
        task = null;
    }

    public LiveEvent<Boolean> getSendResult() {
        return sendResult;
    }

}
