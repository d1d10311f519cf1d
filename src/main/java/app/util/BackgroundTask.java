/*
 * Runs a Callable off the main thread inside an AsyncTask and hands the outcome to a success or
 * error callback. Set the work and callbacks with the chained setters before execute or executeOn.
 * Each of those calls builds a fresh AsyncTask, which reads the fields when it runs. Exceptions
 * thrown by the work become the task result and are routed to onError in onPostExecute.
 */
package app.util;

import android.os.AsyncTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundTask {

    /**
     * Shared by every instance for execute(). A cached pool creates threads on demand, so tasks
     * run in parallel rather than in a queue.
     */
    private static final Executor executor = Executors.newCachedThreadPool();

    private Callable work;
    private ResultConsumer onSuccess;
    private ResultConsumer onError;

    public AsyncTask createTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    return work.call();
                } catch (Exception e) {
                    // The exception is returned rather than thrown so onPostExecute can tell
                    // failure from success by type. A Callable that returns an Exception object is
                    // therefore also routed to onError.
                    return e;
                }
            }
            @Override
            protected void onPostExecute(Object o) {
                if (o instanceof Exception) {
                    if (onError != null) {
                        onError.accept((Exception) o);
                    }
                } else {
                    if (onSuccess != null) {
                        onSuccess.accept(o);
                    }
                }
            }
        };
    }

    public BackgroundTask setWork(Callable work) {
        this.work = work;
        return this;
    }

    public AsyncTask execute() {
        AsyncTask task = createTask();
        task.executeOnExecutor(executor, new Void[0]);
        return task;
    }

    public AsyncTask executeOn(Executor executor) {
        AsyncTask task = createTask();
        task.executeOnExecutor(executor, new Void[0]);
        return task;
    }

    public BackgroundTask setOnSuccess(ResultConsumer onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public BackgroundTask setOnError(ResultConsumer onError) {
        this.onError = onError;
        return this;
    }
}
