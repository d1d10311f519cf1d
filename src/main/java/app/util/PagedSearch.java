/*
 * Grows a journey result list in both directions: load(true) fetches the page after the held
 * results and appends it, while load(false) fetches the page before and prepends it. The search
 * runs on a new thread. The outcome is posted back through a Handler bound to the creating
 * thread's looper, so list changes and listener calls happen there. options.searchIndex marks the
 * position of the first held result. Each direction has its own LoadState, so one load per
 * direction can be in flight.
 */
package app.util;

import android.os.Handler;

import app.exceptions.JourneySearchTask;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;

public class PagedSearch {

    public interface ResultsListener {
        void onAppended(int count);
        void onPrepended(int count);
    }

    private SearchOptions options;
    /**
     * This list is shared with the caller and changed in place; the listener is told only how many
     * items were added.
     */
    private ArrayList results;

    private LoadState nextState = LoadState.DEFAULT;
    private LoadState previousState = LoadState.DEFAULT;

    private Handler handler = new Handler();
    private ResultsListener listener;

    public PagedSearch(ArrayList results, SearchOptions options, ResultsListener listener) {
        this.results = results;
        this.options = options;
        this.listener = listener;
    }

    /**
     * ERROR does not block later loads, because load refuses only while the same direction is
     * LOADING.
     */
    private void markNextFailed() {
        this.nextState = LoadState.ERROR;
    }

    private void appendResults(ArrayList newResults) {
        nextState = LoadState.DEFAULT;
        results.addAll(newResults);
        listener.onAppended(newResults.size());
    }

    private void markPreviousFailed() {
        this.previousState = LoadState.ERROR;
    }

    private void prependResults(ArrayList newResults) {
        previousState = LoadState.DEFAULT;
        results.addAll(0, newResults);
        // Keeps searchIndex pointing at the first held result, e.g. index 20 with 10 prepended
        // becomes 10.
        options.setSearchIndex(options.getSearchIndex() - newResults.size());
        listener.onPrepended(newResults.size());
    }

    public ArrayList getResults() {
        return results;
    }

    public void load(boolean next) {
        // Repeated calls while a load is running start only one search per direction.
        if (next && this.nextState == LoadState.LOADING) return;
        if (!next && previousState == LoadState.LOADING) return;
        if (next) {
            nextState = LoadState.LOADING;
        } else {
            previousState = LoadState.LOADING;
        }
        // The query is a copy, so its page index can change without touching the stored options.
        SearchOptions query = new SearchOptions(options);
        if (next) {
            // The next page starts right after what is held, e.g. index 10 with 25 results asks
            // from 35. The previous page asks from DOWNLOAD_LIMIT before the first result.
            query.setSearchIndex(options.getSearchIndex() + results.size());
        } else {
            query.setSearchIndex(options.getSearchIndex() - SearchOptions.DOWNLOAD_LIMIT);
        }
        new Thread() {
            private void onFailed(boolean next) {
                if (next) {
                    markNextFailed();
                } else {
                    markPreviousFailed();
                }
            }

            private void onLoaded(boolean next, Object results) {
                if (next) {
                    appendResults((ArrayList) results);
                } else {
                    prependResults((ArrayList) results);
                }
            }

            @Override
            public void run() {
                // The search runs synchronously on this thread, and an Exception response means
                // failure.
                Object response = new JourneySearchTask(query).doInBackground();
                if (response instanceof Exception) {
                    // Posting through the handler means the states, the results list and the
                    // listener are touched only on the handler's thread.
                    handler.post(() -> onFailed(next));
                } else {
                    handler.post(() -> onLoaded(next, response));
                }
            }
        }.start();
    }
}
