/*
 * Caches search results under a key derived from the search options, and returns them when a later
 * search asks for a time inside a cached range. The key string encodes the options that affect the
 * results. findCached looks for a row stored within the last 30 minutes whose start and end range
 * covers the requested time. store writes a new row and then prunes old ones. All times are kept
 * in whole seconds.
 */
package app.data;

import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ResultCacheDao {

	public static ResultCacheDao get() {
		return AppDatabase.getInstance().resultCacheDao();
	}

	/**
	 * Example: departure on, all four filters off, search index 0, no via and no disabled modes
	 * gives "1;0;0;0;0;0;S;E;;;", where S and E are the placeKey strings of start and end.
	 */
	private static String buildCacheKey(SearchOptions options) {
		StringBuilder sb = new StringBuilder();
		sb.append(options.isDeparture() ? "1" : "0");
		sb.append(";");
		sb.append(options.onlyAccessible() ? "1" : "0");
		sb.append(";");
		sb.append(options.onlyDirect() ? "1" : "0");
		sb.append(";");
		sb.append(options.onlyBabyCarriage() ? "1" : "0");
		sb.append(";");
		sb.append(options.onlyBike() ? "1" : "0");
		sb.append(";");
		sb.append(options.getSearchIndex());
		sb.append(";");
		sb.append(placeKey(options.getStart()));
		sb.append(";");
		sb.append(placeKey(options.getEnd()));
		sb.append(";");
		sb.append(placeKey(options.getVia()));
		sb.append(";");
		// Sort disabled transport modes before converting to string
		Collections.sort(options.getDisabledTransportModes());
		// Enums sort by ordinal, so disabled modes with ordinals 2 and 0 always append as "0;2;"
		// whatever their order in the list.
		for (SearchOptions.TransportMode mode : options.getDisabledTransportModes()) {
			sb.append(mode.ordinal());
			sb.append(";");
		}
		sb.append(";");
		return sb.toString();
	}

	private static String placeKey(Place place) {
		// A missing place adds an empty field, so a null via still keeps every separator in place.
		if (place == null) {
			return "";
		} else {
			return place.getId() + "," + place.getLat() + "," + place.getLon();
		}
	}


	public abstract void insert(ResultCacheEntry resultCacheEntry);

	public abstract ResultCacheEntry queryCached(String key, long minSearchTime, long time);

	// Searches for unexpired cached results whose time range covers the requested time.
	// Returns the latest one.
	public ResultCacheEntry findCached(SearchOptions options) {
		String key = buildCacheKey(options);
		// Converted to seconds, the unit of the start_time and end_time columns.
		long time = options.getTimeMillis() / 1000;
		// Example: at now = 10,000 s the bound is 8,200 s, so only rows stored after 8,200 are
		// accepted.
		long minSearchTime = (System.currentTimeMillis() / 1000) - (30 * 60); // Cached results are valid for some time
		return queryCached(key, minSearchTime, time);
	}

	public void store(ArrayList journeys, SearchOptions options) {
		String key = buildCacheKey(options);
		long searchStartTime = System.currentTimeMillis() / 1000;
		long journeysStartTime = options.getTimeMillis() / 1000;
		// The range ends at the departure time of the list's last journey. journeys must be
		// non-empty, because with an empty list get(-1) throws.
		long journeysEndTime = ((Journey)journeys.get(journeys.size() - 1)).getDepartureTime() / 1000;
		ResultCacheEntry resultCache = new ResultCacheEntry(key, searchStartTime, journeysStartTime, journeysEndTime, journeys);
		insert(resultCache);
		// Pruning runs after the insert. The new row has the newest search_time, so it survives
		// the prune.
		deleteOld();
	}

	public abstract void deleteOld();

}
