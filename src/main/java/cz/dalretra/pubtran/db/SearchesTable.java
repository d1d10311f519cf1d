/*
 * Records the start and end places of recent searches with a timestamp, keeps at most 100 rows and
 * mirrors them in a static in-memory list. getSearches fills that list from the table, newest
 * first, on its first call and returns the same list after that. saveSearch writes the row and
 * trims the table. If the list is already loaded, it also puts the new row at the front and drops
 * the last entry so the list stays in step with the table.
 */
package cz.dalretra.pubtran.db;

import android.content.ContentValues;
import android.database.Cursor;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.utils.ParcelableSerializer;

import java.util.ArrayList;
import java.util.List;

public class SearchesTable
{
    private static String TABLE = "searches";

    public static final String CREATE = "CREATE TABLE " + TABLE + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "start BLOB NOT NULL," +
            "end BLOB NOT NULL," +
            "time INETEGER NOT NULL)";

    public static final int MAX_ROWS = 100;

    public static class SearchesTableRow
    {
        private final Place start;
        private final Place end;
        /**
         * Milliseconds from System.currentTimeMillis.
         */
        private final long time;

        public SearchesTableRow(Place start, Place end, long time)
        {
            this.start = start;
            this.end = end;
            this.time = time;
        }

        public Place getStart()
        {
            return start;
        }

        public Place getEnd()
        {
            return end;
        }

        public long getTime()
        {
            return time;
        }
    }

    public static void saveSearch(Place start, Place end)
    {
        SearchesTableRow row = new SearchesTableRow(start, end, System.currentTimeMillis());

        ContentValues values = new ContentValues();
        values.put("start", ParcelableSerializer.serialize(row.start));
        values.put("end", ParcelableSerializer.serialize(row.end));
        values.put("time", row.time);

        Db.db.insert(TABLE, null, values);

        // In SQLite, LIMIT -1 means no limit, so this selects every row after the 100 newest by
        // id. With 101 rows, only the row with the lowest id is deleted.
        String deleteQuery = "id IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT -1 OFFSET " + MAX_ROWS + ")";
        Db.db.delete(TABLE, deleteQuery, null);

        // When the list has not been loaded yet it is left alone, and a later getSearches reads
        // the new row from the table.
        if (searches != null) {
            searches.add(0, row);
            if (searches.size() > MAX_ROWS) {
                // One row is added per save, so removing a single entry keeps the list at 100, the
                // same as the table.
                searches.remove(searches.size() - 1);
            }
        }
    }

    /**
     * Null until the first getSearches call; callers receive this same mutable list.
     */
    private static List<SearchesTableRow> searches;

    public static List<SearchesTableRow> getSearches()
    {
        if (searches != null) {
            return searches;
        }

        Cursor cursor = Db.db.query(TABLE, new String[] { "start", "end", "time" }, null, null, null, null, "id DESC");

        // Sized up front to the number of rows returned.
        searches = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            byte[] startBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("start"));
            Place start = ParcelableSerializer.deserialize(startBytes, Place.CREATOR);

            byte[] endBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("end"));
            Place end = ParcelableSerializer.deserialize(endBytes, Place.CREATOR);

            long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));

            searches.add(new SearchesTableRow(start, end, time));
        }

        cursor.close();

        return searches;
    }
}
