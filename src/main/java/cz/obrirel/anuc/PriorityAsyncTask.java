package cz.obrirel.anuc;

import android.os.AsyncTask;

/**
 * AsyncTask that carries a priority. The priority is only stored; execution order is the one of
 * the executor the task is started on.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final int mPriority;

    public PriorityAsyncTask() {
        this(0);
    }

    public PriorityAsyncTask(int priority) {
        mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }
}
