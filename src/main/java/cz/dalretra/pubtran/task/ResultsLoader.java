/*
 * A single shared instance runs journey searches, merges duplicate searches and caches their
 * results. load first answers from a short-lived cache, then joins a compatible search already
 * running, and otherwise starts GetJourney on a new thread whose result is posted back to the main
 * looper. onLoadCompleted caches a success or records a failure, completes the future, and lets a
 * finished prefetch start the waiting one. At most one prefetch runs at a time. The shared
 * collections have no locking, and completions are applied on the main thread.
 */
package cz.dalretra.pubtran.task;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ResultsLoader {
    // Max difference between the requested departure time and the time of an
    // ongoing load for that load to be reused, in seconds
    private final static int MAX_TIME_DIFF = 60;

    // Allowed age of a cache entry, in seconds
    private static final int MAX_CACHE_ENTRY_AGE = 60 * 15;

    private static final int CACHE_CAPACITY = 20;

    private static final int MAX_PREFETCH_THREADS = 1;

    /**
     * Holds at most one entry, because every load call clears the queue before it may add to it.
     */
    private List<SearchOptions> prefetchQueue = new ArrayList<>();

    public static final ResultsLoader instance = new ResultsLoader();

    /**
     * Holds searches that have started but not completed; onLoadCompleted removes each one.
     */
    private Set<Load> ongoingLoads = new HashSet<>();

    /**
     * Ordered oldest first; cachePut evicts from index 0.
     */
    private List<CacheEntry> cache = new ArrayList<>();

    /**
     * Only the latest failure is kept. It stops prefetching of a search compatible with it.
     */
    private Load lastFailedLoad;

    private Handler handler;

    private ResultsLoader() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param prefetch marks this load as prefetch, which has to wait for more important queries
     * @return the Future with the result, or null if the prefetch is skipped or queued
     */
    public Future load(SearchOptions options, boolean prefetch) {
        String optionsHash = optionsHash(options);
        // Clearing here means a waiting prefetch is dropped as soon as any other request arrives.
        this.prefetchQueue.clear();
        if (prefetch && this.shouldSkipPrefetch(options, optionsHash))
            return null;

        List<Journey> cachedJourneys = this.cacheGet(options, optionsHash);
        if (cachedJourneys != null) {
            // A cache hit is returned as an already completed future, so get returns at once.
            MyCompletableFuture<List<Journey>> future = new MyCompletableFuture<>();
            future.complete(cachedJourneys);
            return future;
        }

        Load existingEntry = this.findCompatibleLoad(options, optionsHash);
        if (existingEntry != null)
            return existingEntry.future;

        // With the limit of one, a prefetch made while another prefetch is running is parked and
        // null is returned.
        if (prefetch && this.numOngoingPrefetches() >= MAX_PREFETCH_THREADS) {
            this.prefetchQueue.add(options);
            return null;
        }

        Load newEntry = new Load(options, optionsHash, SystemClock.elapsedRealtime(), prefetch);
        this.ongoingLoads.add(newEntry);
        this.startLoad(newEntry);
        return newEntry.future;
    }

    private void startLoad(final Load load) {

        final ResultsLoader loader = this;
        // GetJourney runs synchronously on the new thread, and only the completion is posted to
        // the main looper, so the bookkeeping changes on one thread.
        Runnable task = () -> {
            GetJourney getJourney = new GetJourney(load.options);
            final Object result = getJourney.hackDoInBackground();
            loader.handler.post(() -> loader.onLoadCompleted(load, result));
        };
        new Thread(task).start();
    }

    private void onLoadCompleted(Load load, Object loadResult) {
        if (loadResult instanceof List)
            this.cachePut(load, (List<Journey>)loadResult);
        else
            this.lastFailedLoad = load;
        this.ongoingLoads.remove(load);

        // Completing wakes every thread blocked in get. The result is either the journey list or
        // whatever failure object GetJourney returned.
        load.future.complete(loadResult);

        // Only a finished prefetch starts the queued one. Re-entering load clears the queue and
        // checks the cache and running loads again first.
        if (load.isPrefetch && this.prefetchQueue.size() > 0)
            this.load(this.prefetchQueue.get(0), true);
    }

    private int numOngoingPrefetches() {
        int count = 0;
        for (Load load : this.ongoingLoads)
            count += load.isPrefetch ? 1 : 0;
        return count;
    }

    private boolean shouldSkipPrefetch(SearchOptions options, String optionsHash) {
        // A prefetch needs both a start and an end.
        if (options.start == null || options.end == null)
            return true;

        Place[] places = {options.start, options.end, options.via};
        for (Place place : places) {
            // A search that involves the current location at any place is never prefetched.
            if (place != null && place.getType() == Place.Type.MY_LOCATION) {
                return true;
            }
        }

        if (this.lastFailedLoad != null && this.isLoadCompatible(this.lastFailedLoad, options, optionsHash))
            return true;

        return false;
    }

    private Load findCompatibleLoad(SearchOptions options, String optionsHash) {
        for (Load entry : this.ongoingLoads)
            if (this.isLoadCompatible(entry, options, optionsHash))
                return entry;
        return null;
    }

    /**
     * Requires the same options hash. requestedTime holds the running load's time and
     * entryRequestedTime holds the new request's time. For departures the new time may fall up to
     * 60 s later: a load at 1,000,000 ms accepts 1,000,000 to 1,060,000 ms. Arrivals need the
     * exact time. Because the hash includes the departure flag, checking the new options' flag is
     * enough.
     */
    private boolean isLoadCompatible(Load load, SearchOptions options, String optionsHash) {
        if (!load.optionsHash.equals(optionsHash))
            return false;

        Long requestedTime = load.options.time;
        Long entryRequestedTime = options.time;

        if (options.isDeparture()) {
            return entryRequestedTime >= requestedTime && entryRequestedTime <= requestedTime + 1000 * MAX_TIME_DIFF;
        } else {
            return requestedTime.equals(entryRequestedTime);
        }
    }

    private List<Journey> cacheGet(SearchOptions options, String optionsHash) {
        for (CacheEntry entry : this.cache) {
            // Entries older than 15 minutes (900,000 ms of elapsed realtime) are skipped but stay
            // in the list until they are evicted.
            if (SystemClock.elapsedRealtime() - entry.loadTime > 1000 * MAX_CACHE_ENTRY_AGE)
                continue;

            if (!entry.optionsHash.equals(optionsHash))
                continue;

            // Cached arrival searches are reused only for exactly the same time.
            if (!entry.options.isDeparture()) {
                if (entry.options.time.equals(options.time))
                    return journeysCopy(entry.results);
                continue;
            }

            // Departure result
            if (entry.results.size() <= 1)
                continue;

            // A cached departure search with at least two journeys serves requests from its own
            // time up to the delayed departure of its second journey. Example: searched at 8:00
            // with the second journey leaving at 8:12 delayed, a request at 8:05 hits, while 7:59
            // or 8:13 misses.
            if (options.time < entry.options.time)
                continue;

            long nextJourneyTimePlusDelay = entry.results.get(1).getDelayedDepartureTime();
            if (options.time > nextJourneyTimePlusDelay)
                continue;

            // Drops the leading journeys that depart before the requested time.
            List<Journey> trimmed = trimCachedJourneys(entry.results, options.time);

            // Every journey is passed through Journey.trimmed into a new list; the cached list
            // itself is never handed out.
            return journeysCopy(trimmed);
        }
        return null;
    }

    private void cachePut(Load load, List<Journey> journeys) {
        this.cache.add(new CacheEntry(load.options, load.optionsHash, load.loadTime, journeys));
        // Eviction goes by insertion order, not by age, once there are more than 20 entries.
        if (this.cache.size() > CACHE_CAPACITY)
            this.cache.remove(0);
    }

    private static List<Journey> journeysCopy(List<Journey> journeys) {
        List<Journey> out = new ArrayList<>();
        for (Journey journey : journeys)
            out.add(Journey.trimmed(journey, false, false));
        return out;
    }

    private static List<Journey> trimCachedJourneys(List<Journey> cached, long time) {
        int trimPos = 0;
        // Stops at the first journey not earlier than time, so only a leading run is removed; if
        // every journey is earlier, the result is empty.
        while (trimPos < cached.size() && cached.get(trimPos).getDelayedDepartureTime() < time)
            trimPos++;

        return new ArrayList<Journey>(cached.subList(trimPos, cached.size()));
    }

    private static String optionsHash(SearchOptions options) {
        // Only searches with searchIndex 0 can be hashed; any other value raises AssertionError.
        if (options.searchIndex != 0)
            throw new AssertionError("options.searchIndex is " + options.searchIndex);

        StringBuilder b = new StringBuilder();
        // The key joins with ';' the four flags, the three places (id,lat,lon, or empty) and the
        // ordinals of the disabled modes, then adds a final ';'. Time is left out; callers compare
        // it separately.
        b.append(options.isDeparture ? "1" : "0").append(";");
        b.append(options.onlyAccessible ? "1" : "0").append(";");
        b.append(options.onlyDirect ? "1" : "0").append(";");
        b.append(options.onlyBabyCarriage ? "1" : "0").append(";");

        b.append(placeHash(options.getStart())).append(";");
        b.append(placeHash(options.getEnd())).append(";");
        b.append(placeHash(options.getVia())).append(";");

        // Sorting makes the same set of disabled modes always produce the same string.
        Collections.sort(options.getDisabledTransportModes());
        for (SearchOptions.TransportMode tm : options.getDisabledTransportModes()) {
            b.append(tm.ordinal());
            b.append(";");
        }
        b.append(";");
        return b.toString();
    }

    private static String placeHash(Place place) {
        if (place == null)
            return "";
        return place.getId() + "," + place.getLat() + "," + place.getLon();
    }

    /**
     * One running search. Its future is shared by every caller that joins it through
     * findCompatibleLoad.
     */
    private static class Load {
        private boolean isPrefetch;
        private SearchOptions options;
        private String optionsHash;
        private long loadTime;
        private MyCompletableFuture future;

        public Load(SearchOptions options, String optionsHash, long loadTime, boolean isPrefetch) {
            this.options = options;
            this.optionsHash = optionsHash;
            this.loadTime = loadTime;
            this.isPrefetch = isPrefetch;
            this.future = new MyCompletableFuture();
        }
    }

    /**
     * A successful search. loadTime is the elapsed realtime at which the load started, and
     * cacheGet measures age from it.
     */
    private static class CacheEntry {
        private SearchOptions options;
        private String optionsHash;
        private long loadTime;
        private List<Journey> results;

        public CacheEntry(SearchOptions options, String optionsHash, long loadTime, List<Journey> results) {
            this.options = options;
            this.optionsHash = optionsHash;
            this.loadTime = loadTime;
            this.results = results;
        }
    }

    /**
     * A minimal future on which only get() and complete work; every other Future method throws
     * UnsupportedOperationException.
     */
    private static class MyCompletableFuture<V> implements Future<V> {
        private V result;

        @Override
        public synchronized boolean cancel(boolean b) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized boolean isCancelled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized boolean isDone() {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized V get() throws InterruptedException {
            // A null result counts as not yet completed, so waiting continues until complete
            // stores a non-null value.
            while (this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            return this.result;
        }

        @Override
        public V get(long l, @NonNull TimeUnit timeUnit) {
            throw new UnsupportedOperationException();
        }

        public synchronized void complete(V result) {
            this.result = result;
            this.notifyAll();
        }
    }
}
