/*
 * Deduplicates and caches journey searches. A request is answered from a recent result, joined to
 * a matching search that is still running, or started on a new thread whose result is posted back
 * to the main looper. The pending set, the last 20 results and the last failed search are plain
 * unsynchronized collections and fields shared by search and by the completion path, which runs on
 * the main thread. Only one prefetch runs at a time. A later prefetch request is parked and
 * started when the running prefetch finishes.
 */
package app.exceptions;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.util.BlockingFuture;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class JourneySearchCache {
	public static final JourneySearchCache INSTANCE = new JourneySearchCache();

	private JourneySearchCache() {
		// Every completion is posted through this main-looper handler, so onSearchDone and the
		// collections it changes are touched on the main thread.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * An in-flight search. Its future is returned to every caller whose request matches it and is
	 * completed once, with the journey list or with the failure object.
	 */
	private static class PendingSearch {
		private BlockingFuture future;
		private SearchOptions options;
		private String key;
		/**
		 * Start time of the search. A cached result inherits it, so the 15-minute reuse window
		 * counts from when the search began, not from when it finished.
		 */
		private long time;
		private boolean prefetch;

		public PendingSearch(SearchOptions options, String key, long time, boolean prefetch) {
			this.options = options;
			this.key = key;
			this.time = time;
			this.prefetch = prefetch;
			future = new BlockingFuture();
		}
	}

	private static class CachedResult {
		private long time;
		private SearchOptions options;
		private String key;
		private List<Journey> journeys;

		public CachedResult(SearchOptions options, String key, long time, List<Journey> journeys) {
			this.time = time;
			this.options = options;
			this.key = key;
			this.journeys = journeys;
		}
	}

	private Handler handler;
	private Set<PendingSearch> pendingSearches = new HashSet<>();
	private List<CachedResult> recentResults = new ArrayList<>();
	/**
	 * Only the most recent failure is kept. It stops an identical prefetch but not an explicit
	 * search.
	 */
	private PendingSearch lastFailed;
	/**
	 * Holds at most one entry, because search clears the list before it may add one.
	 */
	private List<SearchOptions> deferredOptions = new ArrayList<>();

	/**
	 * Returns null when a prefetch is skipped or deferred. Otherwise it returns a future
	 * completing with a List of journeys or with whatever non-list object the task produced. The
	 * lookup order is cache first, then a matching pending search, then a new search.
	 */
	public Future search(SearchOptions options, boolean prefetch) {
		String key = buildKey(options);
		// Any new request, prefetch or not, drops a prefetch that was waiting.
		deferredOptions.clear();

		if (prefetch && shouldSkipPrefetch(options, key))
			return null;

		List<Journey> journeys = findRecent(options, key);
		if (journeys != null) {
			// A cache hit gets an already completed future holding a trimmed copy of the cached
			// journeys.
			BlockingFuture future = new BlockingFuture();
			future.setResult(journeys);
			return future;
		}

		PendingSearch pending = findPending(options, key);
		if (pending != null)
			return pending.future;

		// Only one prefetch runs at a time, the latest request waits for it
		if (prefetch && countPrefetches() >= 1) {
			deferredOptions.add(options);
			return null;
		}

		pending = new PendingSearch(options, key, SystemClock.elapsedRealtime(), prefetch);
		pendingSearches.add(pending);
		startSearch(pending);
		return pending.future;
	}

	private void startSearch(final PendingSearch pending) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JourneySearchTask task = new JourneySearchTask(pending.options);
				// Runs the task's background work directly on this new thread, not through any
				// executor.
				Object result = task.doInBackground();
				deliver(pending, result);
			}
		}).start();
	}

	private void deliver(final PendingSearch pending, final Object result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSearchDone(pending, result);
			}
		});
	}

	private void onSearchDone(PendingSearch pending, Object result) {
		// Any non-list result counts as a failure and is remembered so that shouldSkipPrefetch can
		// refuse the same prefetch.
		if (result instanceof List)
			cacheResult(pending, (List<Journey>) result);
		else
			lastFailed = pending;

		pendingSearches.remove(pending);
		pending.future.setResult(result);

		// The deferred element is read as the argument before search clears the list, so the
		// waiting prefetch is started and not lost.
		if (pending.prefetch && deferredOptions.size() > 0)
			search(deferredOptions.get(0), true);
	}

	private int countPrefetches() {
		int result = 0;

		for (PendingSearch pending : pendingSearches)
			if (pending.prefetch)
				result++;

		return result;
	}

	private void cacheResult(PendingSearch pending, List<Journey> journeys) {
		CachedResult cached = new CachedResult(pending.options, pending.key, pending.time, journeys);
		recentResults.add(cached);
		// Keeps at most the 20 newest results by dropping the oldest entry.
		if (recentResults.size() > 20)
			recentResults.remove(0);
	}

	/**
	 * Arrival searches reuse only an exact time match. A departure request is served if it is no
	 * earlier than the cached search and no later than the delayed departure of the cached second
	 * journey. Journeys leaving before the request are then dropped. Example: cached at 10:00 with
	 * departures 10:05, 10:20 and 10:40; a request for 10:15 returns 10:20 and 10:40, while 10:25
	 * misses.
	 */
	private List<Journey> findRecent(SearchOptions options, String key) {
		for (CachedResult cached : recentResults) {
			// Results older than 15 minutes are not reused
			if (SystemClock.elapsedRealtime() - cached.time > 15 * 60 * 1000)
				continue;

			if (!cached.key.equals(key))
				continue;

			if (!cached.options.isDeparture()) {
				if (cached.options.time.equals(options.time))
					return copyJourneys(cached.journeys);

				continue;
			}

			// With fewer than two journeys there is no second departure to bound the reusable
			// window.
			if (cached.journeys.size() <= 1)
				continue;

			if (options.time < cached.options.time)
				continue;

			if (options.time > cached.journeys.get(1).getDelayedDepartureTime())
				continue;

			return copyJourneys(skipBefore(cached.journeys, options.time));
		}

		return null;
	}

	/**
	 * Returns the tail starting at the first journey departing at or after time. If none does, i
	 * ends equal to size and the result is empty. The new list leaves the cached list unchanged.
	 */
	private static List<Journey> skipBefore(List<Journey> src, long time) {
		int i;
		for (i = 0; i < src.size(); i++) {
			if (src.get(i).getDelayedDepartureTime() >= time)
				break;
		}

		return new ArrayList<>(src.subList(i, src.size()));
	}

	private PendingSearch findPending(SearchOptions options, String key) {
		for (PendingSearch pending : pendingSearches)
			if (matchesPending(pending, options, key))
				return pending;

		return null;
	}

	// Incomplete or location based searches and a repeat of the last failed search are not prefetched
	private boolean shouldSkipPrefetch(SearchOptions options, String key) {
		if (options.start == null || options.end == null)
			return true;

		Place[] places = { options.start, options.end, options.via };

		for (int i = 0; i < places.length; i++)
			if (places[i] != null && places[i].getType() == Place.Type.MY_LOCATION)
				return true;

		// The failed search is compared with the same one-minute departure window used for pending
		// searches.
		return lastFailed != null && matchesPending(lastFailed, options, key);
	}

	/**
	 * Example for a departure request: a pending search for time 600000 matches requests from
	 * 600000 to 660000 inclusive. A request for 670000 does not match, and neither does one for
	 * 590000.
	 */
	private boolean matchesPending(PendingSearch pending, SearchOptions options, String key) {
		if (!pending.key.equals(key))
			return false;

		Long pendingTime = pending.options.time;
		Long ourTime = options.time;

		// A departure search matches a search for up to one minute earlier
		if (options.isDeparture())
			return ourTime >= pendingTime && ourTime <= pendingTime + 60000;
		else
			return pendingTime.equals(ourTime);
	}

	/**
	 * Builds a new list from Journey.trimmed of each cached journey, so the cached list itself is
	 * never handed to callers.
	 */
	private static List<Journey> copyJourneys(List<Journey> src) {
		List<Journey> result = new ArrayList<Journey>();

		for (Journey journey : src)
			result.add(Journey.trimmed(journey, false, false));

		return result;
	}

	/**
	 * The key covers direction, the four filter flags, start, end and via places, and the disabled
	 * transport modes, but not the time. Searches differing only in time therefore share a key,
	 * and time is compared separately. A nonzero searchIndex is rejected with an AssertionError.
	 */
	private static String buildKey(SearchOptions options) {
		if (options.searchIndex != 0)
			throw new AssertionError("options.searchIndex is " + options.searchIndex);

		StringBuilder builder = new StringBuilder();
		builder.append(options.isDeparture ? "1" : "0");
		builder.append(";");
		builder.append(options.onlyAccessible ? "1" : "0");
		builder.append(";");
		builder.append(options.onlyDirect ? "1" : "0");
		builder.append(";");
		builder.append(options.onlyBabyCarriage ? "1" : "0");
		builder.append(";");
		builder.append(options.onlyBike ? "1" : "0");
		builder.append(";");

		builder.append(placeKey(options.getStart()));
		builder.append(";");
		builder.append(placeKey(options.getEnd()));
		builder.append(";");
		builder.append(placeKey(options.getVia()));
		builder.append(";");

		// Sorting the caller's list in place makes the key independent of insertion order. For
		// example, modes with ordinals 3 and 1 always give "1;3;" followed by the closing ";".
		Collections.sort(options.getDisabledTransportModes());

		for (SearchOptions.TransportMode transportMode : options.getDisabledTransportModes()) {
			builder.append(transportMode.ordinal());
			builder.append(";");
		}

		builder.append(";");
		return builder.toString();
	}

	/**
	 * A missing place yields an empty segment, so a search without a via place still has its own
	 * distinct key.
	 */
	private static String placeKey(Place place) {
		if (place == null)
			return "";

		return new StringBuilder().append(place.getId()).append(",")
				.append(place.getLat()).append(",")
				.append(place.getLon()).toString();
	}
}
