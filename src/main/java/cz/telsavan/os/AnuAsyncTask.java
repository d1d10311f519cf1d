/*
 * Runs the task in parallel on the shared thread pool from Android 4.0 up, uses plain execute on
 * older versions, and returns the task so calls can be chained.
 */
package cz.telsavan.os;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class AnuAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SuppressLint("NewApi")
    public AnuAsyncTask<Params, Progress, Result> executeAnu(Params... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
        return this;
    }

}
