/*
 * Caches journey search results in result_cache under a string key built from the search options.
 * put stores one entry whose window runs from the requested time to the last journey's departure,
 * then trims the table to the 20 newest searches. getCompatibleEntry returns the newest entry with
 * the same key that was searched under 1800 seconds ago and whose window holds the requested time.
 * Stored times are whole seconds.
 */
package cz.dalretra.pubtran.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;

@Dao
abstract public class ResultCacheDao {
    /**
     * Max age of cached search results in seconds.
     */
    private static final int MAX_AGE_SECONDS = 1800;

    @Insert
    public abstract void add(ResultCacheEntry resultCacheEntry);

    @Transaction
    public ResultCacheEntry getCompatibleEntry(SearchOptions options) {
        String optionsHash = optionsCacheKey(options);
        long time = options.getTimeMillis() / 1000;
        long nowSeconds = System.currentTimeMillis() / 1000;
        // Example: at 10000 s, minSearchTime is 8200, and an entry searched at exactly 8200 s is
        // already too old because the query compares strictly.
        long minSearchTime = nowSeconds - MAX_AGE_SECONDS;

        return getCompatibleEntry(optionsHash, minSearchTime, time);
    }

    @Query(
            "SELECT * FROM result_cache WHERE options_hash = :optionsHash " +
            "AND search_time > :minSearchTime " +
            "AND start_time <= :departureTime AND :departureTime <= end_time " +
            "ORDER BY search_time DESC LIMIT 1")
    public abstract ResultCacheEntry getCompatibleEntry(String optionsHash, long minSearchTime, long departureTime);

    @Query("DELETE FROM result_cache WHERE id NOT IN (SELECT id FROM result_cache " +
            "ORDER BY search_time DESC LIMIT 20)")
    public abstract void ensureCapacity();

    @Transaction
    public void put(ArrayList<Journey> journeys, SearchOptions options) {
        String optionsHash = optionsCacheKey(options);
        long nowSeconds = System.currentTimeMillis() / 1000;
        long startSeconds = options.getTimeMillis() / 1000;
        // journeys must be non-empty, or get(-1) throws; the last element's departure is taken as
        // the window end.
        long endSeconds = journeys.get(journeys.size()-1).getDepartureTime() / 1000;

        ResultCacheEntry resultCacheEntry =
                new ResultCacheEntry(optionsHash, nowSeconds, startSeconds, endSeconds, journeys);
        add(resultCacheEntry);
        // The trim runs after the insert in the same transaction, so the new entry counts towards
        // the 20.
        ensureCapacity();
    }

    private static String optionsCacheKey(SearchOptions options) {
        StringBuilder builder = new StringBuilder();

        builder.append(options.isDeparture() ? "1" : "0").append(";");
        builder.append(options.onlyAccessible() ? "1" : "0").append(";");
        builder.append(options.onlyDirect() ? "1" : "0").append(";");
        builder.append(options.onlyBabyCarriage() ? "1" : "0").append(";");
        builder.append(options.getSearchIndex()).append(";");

        builder.append(placeCacheKey(options.getStart())).append(";");
        builder.append(placeCacheKey(options.getEnd())).append(";");
        builder.append(placeCacheKey(options.getVia())).append(";");

        // Sorting gives the same key whatever order the disabled modes are in; each mode is
        // written by ordinal, and the trailing ';' ends the list even when it is empty.
        Collections.sort(options.getDisabledTransportModes());
        for (SearchOptions.TransportMode mode : options.getDisabledTransportModes())
            builder.append(mode.ordinal()).append(";");
        builder.append(";");

        return builder.toString();
    }

    private static String placeCacheKey(Place via) {
        if (via == null)
            return "";
        // Example: id 7 at 50.08, 14.42 gives "7,50.08,14.42"; a missing place gives an empty
        // field.
        return "" + via.getId() + "," + via.getLat() + "," + via.getLon();
    }

    public static ResultCacheDao get() {
        return AppDatabase.get().resultCacheDao();
    }
}
