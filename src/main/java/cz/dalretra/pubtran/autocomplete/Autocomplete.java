/*
 * Drives place suggestions as the user types. Each request first answers at once with offline
 * matches. If fewer places were found than asked for, it schedules an online lookup after a
 * throttle delay. That lookup runs on a shared thread pool and posts its result back to the main
 * looper, where it is merged with the latest offline list and delivered through the same listener.
 * Only one online task is kept at a time: a new request or destroy removes any pending start and
 * cancels the running task, so its results are dropped.
 */
package cz.dalretra.pubtran.autocomplete;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;

import app.data.SearchHistoryDao;
import app.data.SearchHistoryEntry;
import app.suggest.SuggestClient;
import app.suggest.SuggestItem;
import app.suggest.SuggestUserData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Autocomplete {

    /**
     * Limit passed to the suggest service on every online lookup.
     */
    private static final int HOW_MANY_ONLINE_RESULTS = 10;
    /**
     * Minimum gap between the starts of two online lookups.
     */
    private static final int MIN_MILLIS_BETWEEN_REQUESTS = 300;

    public interface ResultListener {
        /**
         * Called once with online false and the offline list. If willQueryOnline was true and the
         * task is not canceled, it is called again with online true and the merged list.
         * onlineFailed is true only when the online lookup returned null.
         */
        void onResults(List<RankedPlace> results, boolean online, boolean willQueryOnline, boolean onlineFailed);
    }

    private final StartEndVia startEndVia;
    private final Place selectedStart;
    private final ResultListener listener;

    private final Handler handler;

    private List<RankedPlace> offlineResults;
    private String filter;
    private Location location;

    private OnlineTask onlineTask;
    private long lastRequestTime;
    private static final Executor onlineExecutor = Executors.newCachedThreadPool();
    /**
     * Reads filter and location when it runs, not when it is posted, so a delayed start uses the
     * latest request. It also records the start time that throttles the next request.
     */
    private final Runnable startOnlineTask = new Runnable() {
        @Override
        public void run() {
            onlineTask = new OnlineTask(filter, location);
            onlineTask.start();
            lastRequestTime = SystemClock.elapsedRealtime();
        }
    };

    public Autocomplete(StartEndVia startEndVia, Place selectedStart, ResultListener listener) {
        // Via points are searched the same way as destinations.
        this.startEndVia = startEndVia == StartEndVia.VIA ? StartEndVia.END : startEndVia;
        this.selectedStart = selectedStart;
        this.listener = listener;
        // Handler on the constructing thread's looper; it only schedules startOnlineTask.
        this.handler = new Handler();
        this.lastRequestTime = 0;
    }

    public void requestResults(String filter, Location location, int howMany) {
        this.filter = filter;
        this.location = location;

        // Drops a start still waiting from an earlier request, so at most one online lookup is
        // pending.
        handler.removeCallbacks(startOnlineTask);

        if (onlineTask != null) {
            onlineTask.cancel();
            onlineTask = null;
        }

        offlineResults = AutocompleteHelper.findPlaces(filter, startEndVia, selectedStart, location, howMany);
        // Online lookup is needed only when offline matching came up short, e.g. howMany 10 with 4
        // offline hits gives true, while 10 hits gives false.
        boolean willQueryOnline = howMany > offlineResults.size();
        listener.onResults(offlineResults, false, willQueryOnline, false);

        if (willQueryOnline) {
            long sinceLast = SystemClock.elapsedRealtime() - lastRequestTime;
            // Example: if the last lookup started 100 ms ago, the delay is 300 - 100 = 200 ms; if
            // it started 500 ms ago, the delay is max(0, -200) = 0. The first request has
            // lastRequestTime 0, so it starts at once.
            long delay = Math.max(0, MIN_MILLIS_BETWEEN_REQUESTS - sinceLast);
            handler.postDelayed(startOnlineTask, delay);
        }
    }

    private class OnlineTask {
        private final String filter;
        private final Location location;
        private boolean canceled = false;

        public OnlineTask(String filter, Location location) {
            this.filter = filter;
            this.location = location;
        }

        public void start() {
            onlineExecutor.execute(() -> {
                List<RankedPlace> result = doInBackground();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Checked on the main thread after the background work is done, so a task
                    // canceled by a newer request or by destroy never reaches the listener.
                    if (canceled) return;

                    onOnlineResults(result);
                });
            });
        }

        private List<RankedPlace> doInBackground() {
            try {
                List<RankedPlace> result = new ArrayList<>();
                // Without a current location, the start of the newest history entry is used as the
                // position hint; that hint may still be null.
                SuggestItem[] suggestions = SuggestClient.suggest(filter, location != null ? location : lastStartLocation(), HOW_MANY_ONLINE_RESULTS);
                for (int i = 0; i < suggestions.length; i++) {
                    SuggestUserData data = suggestions[i].userData;
                    Place.Type type = SuggestClient.toPlaceType(suggestions[i]);
                    Place place = new Place(null, data.latitude, data.longitude, data.id, data.suggestFirstRow, data.municipality, data.district, type, data.source);
                    place.setFromOnline(true);
                    place.setSubtitle(data.suggestSecondRow);
                    // Online places always get rank -1.
                    result.add(new RankedPlace(place, -1));
                }
                return result;
            } catch (IOException e) {
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(filter);
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

        public void cancel() {
            canceled = true;
        }
    }

    private void onOnlineResults(List<RankedPlace> onlineResult) {
        List<RankedPlace> allResults = new ArrayList<>();
        allResults.addAll(offlineResults);
        Set<Integer> existingIds = new HashSet<>();
        for (RankedPlace result : offlineResults) {
            if (result.getPlace().getId() != null) existingIds.add(result.getPlace().getId());
        }
        // Offline results keep their order and come first. Online places whose id is null are
        // never in existingIds, so they are always appended; an online place with an id already
        // offered offline is skipped.
        if (onlineResult != null)
        for (RankedPlace result : onlineResult) {
            if (!existingIds.contains(result.getPlace().getId())) allResults.add(result);
        }

        listener.onResults(allResults, true, false, onlineResult == null);
    }

    public void destroy() {
        handler.removeCallbacks(startOnlineTask);
        if (onlineTask != null) {
            onlineTask.cancel();
            onlineTask = null;
        }
    }

    /**
     * Called from doInBackground, so it runs on the executor thread. Returns null when the history
     * is empty or the newest start has no coordinates.
     */
    private static Location lastStartLocation() {
        List<SearchHistoryEntry> history = SearchHistoryDao.get().getHistory();
        if (history.size() == 0) return null;

        // The history is newest first.
        Place p = history.get(0).getStart();
        if (!p.hasLocation()) return null;

        Location l = new Location("");
        l.setLatitude(p.getLat());
        l.setLongitude(p.getLon());
        return l;
    }
}
