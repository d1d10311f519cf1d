/*
 * Holds a list of journeys together with the search options that produced it, and extends the list
 * one page at a time in either direction. loadNextOrPrev copies the options and shifts the copy's
 * search index. It runs GetJourney on a new thread and posts the outcome through the Handler back
 * to the thread that created this object. There the success handlers merge the page and notify the
 * Listener, and the error handlers record the failure. A separate loading state per direction
 * allows at most one request in flight for each direction.
 */
package cz.dalretra.pubtran.utils;

import android.os.Bundle;
import android.os.Handler;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.task.GetJourney;

import java.util.ArrayList;

public class Results {
    private ArrayList<Journey> journeys;
    private SearchOptions options;

    private Listener listener;

    private LoadingState loadingPrev = LoadingState.DEFAULT;
    private LoadingState loadingNext = LoadingState.DEFAULT;

    /**
     * Created without a Looper argument, so it binds to the creating thread's Looper; all success
     * and error handlers, and so all changes to the journey list, run on that thread.
     */
    Handler handler = new Handler();

    public Results(ArrayList<Journey> journeys, SearchOptions options, Listener listener) {
        this.journeys = journeys;
        this.options = options;
        this.listener = listener;
    }

    public ArrayList<Journey> getJourneys() {
        return journeys;
    }

    public SearchOptions getOptions() {
        return options;
    }

    public void loadNextOrPrev(boolean next) {
        // Only LOADING blocks a request; after an ERROR the same direction can be retried.
        if (next && loadingNext == LoadingState.LOADING) return;
        if (!next && loadingPrev == LoadingState.LOADING) return;

        // The copy leaves the shared options untouched until a page arrives. Example: index 20
        // with 10 journeys loaded asks for "next" from 30, and asks for "previous" from 20 minus
        // DOWNLOAD_LIMIT.
        SearchOptions options = new SearchOptions(this.options);
        if (next) {
            options.setSearchIndex(this.options.getSearchIndex() + journeys.size());
        } else {
            options.setSearchIndex(this.options.getSearchIndex() - SearchOptions.DOWNLOAD_LIMIT);
        }

        if (next) {
            loadingNext = LoadingState.LOADING;
        } else {
            loadingPrev = LoadingState.LOADING;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The task result is either an Exception or the journey list; any other result is
                // cast to ArrayList in the success branch.
                Object result = new GetJourney(options).hackDoInBackground();
                if (result instanceof Exception) {
                    handler.post(() -> {
                        if (next) {
                            onLoadNextError();
                        } else {
                            onLoadPrevError();
                        }
                    });
                } else {
                    handler.post(() -> {
                        if (next) {
                            onLoadNextSuccess((ArrayList<Journey>) result);
                        } else {
                            onLoadPrevSuccess((ArrayList<Journey>) result);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    final void onLoadPrevSuccess(ArrayList<Journey> journeys) {
        loadingPrev = LoadingState.DEFAULT;
        this.journeys.addAll(0, journeys);
        // Keeps the search index pointing at the first journey in the list, so that index plus
        // size still addresses the next page. Example: index 20 with 10 prepended journeys becomes
        // 10.
        options.setSearchIndex(options.getSearchIndex() - journeys.size());
        listener.onPrevLoaded(journeys.size());
    }

    final void onLoadNextSuccess(ArrayList<Journey> journeys) {
        loadingNext = LoadingState.DEFAULT;
        // Appending leaves the start of the list unchanged, so the search index stays as it is.
        this.journeys.addAll(journeys);
        listener.onNextLoaded(journeys.size());
    }

    /**
     * Errors only change the state; the listener is not told.
     */
    final void onLoadPrevError() {
        loadingPrev = LoadingState.ERROR;
    }

    final void onLoadNextError() {
        loadingNext = LoadingState.ERROR;
    }

    public void saveToBundle(Bundle outState) {
        outState.putParcelableArrayList("journeys", journeys);
        outState.putParcelable("options", options);
    }

    public interface Listener {
        void onPathLoaded();
        /**
         * The count lets the listener shift positions that refer to the old list, since new items
         * are inserted at index 0.
         */
        void onPrevLoaded(int addedPrecedingJourneys);
        void onNextLoaded(int addedFollowingJourneys);
    }
}
