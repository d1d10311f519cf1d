/*
 * Collects a background Callable and success and failure callbacks, then wraps them in an
 * AsyncTask. The Callable runs off the UI thread, and its value or thrown exception is handed to
 * the matching callback in onPostExecute.
 */
package cz.dalretra.pubtran.utils;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

public class AsyncTaskBuilder<T> {

    private Callable<T> doInBackground;
    private Consumer<T> onSuccess;
    private Consumer<Exception> onFailure;

    public AsyncTaskBuilder<T> doInBackground(Callable<T> doInBackground) {
        this.doInBackground = doInBackground;
        return this;
    }

    public AsyncTaskBuilder<T> onSuccess(Consumer<T> onSuccess) {
        this.onSuccess = onSuccess;
        return this;
    }

    public AsyncTaskBuilder<T> onFailure(Consumer<Exception> onFailure) {
        this.onFailure = onFailure;
        return this;
    }

    /**
     * The task reads the builder's fields when it runs, not when it is built, so setters called
     * later still take effect. An unset Callable throws NullPointerException, which is routed to
     * onFailure like any other exception.
     */
    public AsyncTask<Void, Void, Object> build() {
        return new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return AsyncTaskBuilder.this.doInBackground.call();
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                // Any Exception result goes to onFailure, including one the Callable returns
                // normally. Unset callbacks are skipped.
                if (result instanceof Exception) {
                    if (AsyncTaskBuilder.this.onFailure != null) {
                        AsyncTaskBuilder.this.onFailure.accept((Exception) result);
                    }
                }
                else {
                    if (AsyncTaskBuilder.this.onSuccess != null) {
                        AsyncTaskBuilder.this.onSuccess.accept((T) result);
                    }
                }
            }

        };
    }

    public AsyncTask<Void, Void, Object> execute() {
        AsyncTask<Void, Void, Object> task = build();
        task.execute();
        return task;
    }

}
