/*
 * Runs a journey search synchronously for a worker thread by posting the search start to the main
 * looper and waiting on it.
 */
package app.exceptions;

import android.os.Handler;
import android.os.Looper;

import cz.dalretra.pubtran.domain.SearchOptions;

import app.util.Hooks;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class JourneyFetcher {
    public static List fetchJourneys(SearchOptions options) throws Exception {
        Hooks.release();


        Object result;
        try {
            // JourneySearchCache must be called on the main thread; this runs on a worker.
            FutureTask<Future> search = new FutureTask<>(() -> JourneySearchCache.INSTANCE.search(options, false));
            new Handler(Looper.getMainLooper()).post(search);
            // The outer get yields the Future returned by search, and the inner get yields its
            // result. On the main thread this would block the looper that the task is queued on.
            result = search.get().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            AssertionError assertionError = new AssertionError(e);
            throw assertionError;
        }

        Hooks.reset();

        if (result instanceof Exception) {
            // A search failure arrives as a returned Exception and is rethrown as is.
            throw (Exception) result;
        }

        return (List) result;
    }
}
