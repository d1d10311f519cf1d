/*
 * Caches journey search results for 30 minutes. Each entry is keyed by the hashCode of
 * SearchOptions taken with its time cleared, and it covers the span from the requested start time
 * to the last journey's departure. get returns the newest fresh entry whose span contains the
 * requested start time, so a search starting later within that span can reuse earlier results. The
 * table is trimmed only after it grows past one and a half times its capacity.
 */
package cz.dalretra.pubtran.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.ParcelableSerializer;

import java.util.ArrayList;
import java.util.List;

public class ResultCacheTable
{
    public static final String CREATE = "CREATE TABLE result_cache (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "options_hash INTEGER NOT NULL, " +
            "search_time INTEGER NOT NULL, " +
            "start_time INTEGER NOT NULL, " +
            "end_time INTEGER NOT NULL, " +
            "bytes BLOB NOT NULL)";

    /**
     * 1800 seconds; entries stored longer ago than this are ignored by get.
     */
    private static final int MAX_AGE_SECONDS = 30 * 60;
    private static final int CAPACITY = 20;

    /**
     * @param journeys Journeys. Must not be null or empty.
     */
    public static void put(ArrayList<Journey> journeys, SearchOptions options)
    {
        // compute hash without date and time
        Long time = options.getTimeMillis();
        // Clears the time so the hashCode does not depend on it, then restores the original value
        // right after.
        options.setTimeMillis(null);
        long hash = options.hashCode();
        options.setTimeMillis(time);

        long searchTime = System.currentTimeMillis() / 1000L;
        // options must carry a time here, because unboxing a null Long throws.
        long startTime = options.getTimeMillis() / 1000L;
        // The last journey's departure is taken as the end of the covered span, so an empty list
        // would throw IndexOutOfBoundsException.
        long endTime = journeys.get(journeys.size() - 1).getDepartureTime() / 1000L;
        byte[] bytes = ParcelableSerializer.serializeList(journeys);

        System.out.println("put: hash=" + hash + " search_time=" + searchTime + " start=" + startTime + " end=" + endTime);

        ContentValues values = new ContentValues();
        values.put("options_hash", hash);
        values.put("search_time", searchTime);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("bytes", bytes);

        Db.db.insert("result_cache", null, values);

        deleteOldIfCapacityExceeded();
    }

    private static void deleteOldIfCapacityExceeded()
    {
        long entries = DatabaseUtils.queryNumEntries(Db.db, "result_cache");
        // Trims only when there are more than 30 rows, then cuts back to the 20 newest. This way
        // the delete runs about once every 11 inserts rather than on each one.
        if (entries > CAPACITY * 1.5) {
            // delete all but newest CAPACITY records
            Db.db.delete("result_cache", "id NOT IN (SELECT id FROM result_cache ORDER BY search_time DESC LIMIT " + CAPACITY + ")", null);
        }
    }

    public static List<Journey> get(SearchOptions options)
    {
        long startTime = options.getTimeMillis() / 1000L;

        // compute hash without date and time
        Long time = options.getTimeMillis();
        options.setTimeMillis(null);
        long hash = options.hashCode();
        options.setTimeMillis(time);

        // Entries saved more than 1800 seconds ago fall outside the query.
        long searchTimeMin = (System.currentTimeMillis() / 1000L) - MAX_AGE_SECONDS;

        System.out.println("options_hash = " + hash + " AND search_time > " + searchTimeMin + " AND start_time <= " + startTime + " AND " + startTime + " <= end_time");

        Cursor cursor = Db.db.query("result_cache", new String[] {
                "options_hash",
                "search_time",
                "start_time",
                "end_time",
                "bytes"},
                "options_hash = " + hash + " AND search_time > " + searchTimeMin + " AND start_time <= " + startTime +
                        " AND " + startTime + " <= end_time",
                null, null, null, "search_time DESC", "1");

        byte[] bytes = null;
        if (cursor.moveToNext()) {
            bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("bytes"));
        }
        cursor.close();
        ArrayList<Journey> res = null;
        // Any exception thrown during deserialization is ignored, and the method returns null.
        try {
            res = ParcelableSerializer.deserializeList(bytes, Journey.CREATOR);
        } catch (Exception e) {
        }
        return res;
    }
}
