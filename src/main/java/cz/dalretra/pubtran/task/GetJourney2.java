/*
 * AsyncTask that starts a journey search through ResultsLoader as soon as it is constructed, and
 * in the background waits on the returned Future and hands back its value. Because loading starts
 * in the constructor, the search runs even before execute is called. The wait is bracketed by
 * StopWatch calls.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.StopWatch;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class GetJourney2 extends AsyncTask {

    private Future future;
    private SearchOptions options;

    public GetJourney2(SearchOptions options) {
        this.options = options;
        future = ResultsLoader.instance.load(options, false);
    }

    /**
     * Rethrows an Exception result, and otherwise casts the value to a journey list.
     */
    public List<Journey> hackDoInBackground() throws Exception {
        Object result = doInBackground();

        if (result instanceof Exception) {
            throw (Exception) result;
        } else {
            //noinspection unchecked
            return (List<Journey>) result;
        }
    }

    @Override
    protected Object doInBackground(Object... nothing) {
        try {
			StopWatch.taskLaunched();
            // Blocks the current thread until the load completes. The value may itself be an
            // Exception, which is returned rather than thrown.
            Object result = future.get();
			StopWatch.taskFinished();
            return result;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }
}
