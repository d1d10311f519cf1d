/*
 * Stand-in for the BgTasks runner of the com.github.velnora backgroundTasks library (its callback
 * interfaces are in the tree, the runner is not, and no registry serves the library), with the one
 * member DeparturesView calls.
 */
package com.github.velnora.backgroundTasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;

/**
 * Runs an AsyncTask in the background and reports its result to the callbacks on the main thread,
 * with the tag given at the start. The tasks of this program return a failure as their result
 * (an Exception), which goes to onTaskFail; any other result goes to onTaskSuccess.
 */
public class BgTasks {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void startTask(final IBgTaskSimpleCallbacks callbacks, final Object tag, final AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = task.get();
                } catch (ExecutionException e) {
                    result = e.getCause() instanceof Exception ? e.getCause() : e;
                } catch (Exception e) {
                    result = e;
                }
                final Object finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult instanceof Exception) {
                            callbacks.onTaskFail(tag, (Exception) finalResult);
                        } else {
                            callbacks.onTaskSuccess(tag, finalResult);
                        }
                    }
                });
            }
        });
    }
}
