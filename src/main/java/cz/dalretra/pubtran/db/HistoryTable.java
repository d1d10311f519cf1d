/*
 * Keeps a history of past journey searches, each row holding the search time, two list-position
 * integers, the found journeys and the search options. saveOrUpdate replaces any row with the same
 * id and then trims the table to the 15 newest rows by search_time. getAll returns rows newest
 * first without their journeys, and getById loads one full row with its journeys decoded. Ride
 * geometry is removed from journeys before storing. HistoryTableRow is also Parcelable, so a row
 * can be passed through a Parcel.
 */
package cz.dalretra.pubtran.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.ParcelableSerializer;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.List;

public class HistoryTable
{
    /**
     * The id is a plain INTEGER PRIMARY KEY, so callers supply it and saveOrUpdate replaces rows
     * by it.
     */
    public static final String CREATE = "CREATE TABLE history (" +
            "id INTEGER PRIMARY KEY, " +
            "search_time INTEGER NOT NULL, " +
            "first_visible_item INTEGER NOT NULL, " +
            "first_item_offset INTEGER NOT_NULL, " +
            "journeys BLOB NOT NULL, " +
            "search_options BLOB NOT NULL)";

    public static class HistoryTableRow implements Parcelable
    {
        private final long id;
        /**
         * The table stores this value and the next one as they are and gives them no meaning of
         * its own.
         */
        private final int firstVisibleItem;
        private final int firstItemOffset;
        private final long searchTime;
        /**
         * Null in rows returned by getAll, which skips the journeys column.
         */
        private final List<Journey> journeys;
        private final SearchOptions searchOptions;

        public HistoryTableRow(long id, int firstVisibleItem, int firstItemOffset, long searchTime, List<Journey> journeys, SearchOptions searchOptions)
        {
            this.id = id;
            this.firstVisibleItem = firstVisibleItem;
            this.firstItemOffset = firstItemOffset;
            this.searchTime = searchTime;
            this.journeys = journeys;
            this.searchOptions = searchOptions;
        }

        public long getId()
        {
            return id;
        }

        public int getFirstVisibleItem()
        {
            return firstVisibleItem;
        }

        public int getFirstItemOffset()
        {
            return firstItemOffset;
        }

        public long getSearchTime()
        {
            return searchTime;
        }

        public List<Journey> getJourneys()
        {
            return journeys;
        }

        public SearchOptions getSearchOptions()
        {
            return searchOptions;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // Parcel reads are positional, so this write order must match the Parcel constructor
            // exactly.
            dest.writeInt(this.firstVisibleItem);
            dest.writeInt(this.firstItemOffset);
            dest.writeLong(this.searchTime);
            // Written as a boxed Long with writeValue; the constructor reads it back with
            // readValue and unboxes it.
            dest.writeValue(this.id);
            dest.writeTypedList(journeys);
            dest.writeParcelable(searchOptions, 0);
        }

        public static final Parcelable.Creator<HistoryTableRow> CREATOR = new Parcelable.Creator<HistoryTableRow>()
        {
            @Override
            public HistoryTableRow createFromParcel(Parcel source)
            {
                return new HistoryTableRow(source);
            }

            @Override
            public HistoryTableRow[] newArray(int size)
            {
                return new HistoryTableRow[size];
            }
        };

        protected HistoryTableRow(Parcel in)
        {
            this.firstVisibleItem = in.readInt();
            this.firstItemOffset = in.readInt();
            this.searchTime = in.readLong();
            // The cast to Long is unboxed into the primitive id field.
            this.id = (Long) in.readValue(Long.class.getClassLoader());
            journeys = in.createTypedArrayList(Journey.CREATOR);
            searchOptions = in.readParcelable(SearchOptions.class.getClassLoader());
        }
    }

    /**
     * Maximum number of rows kept after each save.
     */
    private static final int CAPACITY = 15;

    public static void saveOrUpdate(HistoryTableRow row) {
        // serialize byte arrays
        final byte[] journeys = serializeJourneys(row.journeys);
        final byte[] searchOptions = ParcelableSerializer.serialize(row.searchOptions);

        ContentValues values = new ContentValues();
        values.put("id", row.id);
        values.put("first_visible_item", row.firstVisibleItem);
        values.put("first_item_offset", row.firstItemOffset);
        values.put("search_time", row.searchTime);
        values.put("journeys", journeys);
        values.put("search_options", searchOptions);

        // CONFLICT_REPLACE turns a save under an existing id into an update of that row.
        Db.db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        
        // Trimming after every save keeps the table at no more than CAPACITY rows.
        deleteOldIfCapacityExceeded();
    }

    /**
     * Changes the caller's journeys for the duration of the call: every JourneyPartRide loses its
     * geometry while the list is serialized and then gets it back. The stored blob therefore holds
     * no ride geometry, but the journeys the caller holds are left as they were.
     */
    private static byte[] serializeJourneys(List<Journey> journeys)
    {
        // strip geometry from ride parts while serializing
        List<List<Point>> geometries = new ArrayList<>();
        for (Journey journey : journeys) {
            for (JourneyPart part : journey.getParts()) {
                if (part instanceof JourneyPartRide) {
                    // Geometries are collected in traversal order, and the restore loop below
                    // walks the parts in the same order.
                    geometries.add(part.getGeometry());
                    part.setGeometry(null);
                }
            }
        }

        // serialize
        byte[] serialized = ParcelableSerializer.serializeList(journeys);

        // reinsert geometry
        for (Journey journey : journeys) {
            for (JourneyPart part : journey.getParts()) {
                if (part instanceof JourneyPartRide) {
                    // Taking from the head of the list matches the collection order. Example:
                    // rides A, B, C collect [gA, gB, gC], and each geometry is taken from the
                    // front and removed as it is put back.
                    part.setGeometry(geometries.get(0));
                    geometries.remove(0);
                }
            }
        }

        return serialized;
    }

    public static void deleteAll() {
        Db.db.delete("history", null, null);
    }

    private static void deleteOldIfCapacityExceeded()
    {
        // delete all but newest CAPACITY records
        Db.db.delete("history", "id NOT IN (SELECT id FROM history ORDER BY search_time DESC LIMIT " + CAPACITY + ")", null);
    }

    /**
     * Leaves out the journeys blob so listing does not decode journeys; use getById to get a row
     * with its journeys.
     */
    public static List<HistoryTableRow> getAll() {
        List<HistoryTableRow> result = new ArrayList<>();
        Cursor cursor = Db.db.query("history", new String[] {
                "id",
                "first_visible_item",
                "first_item_offset",
                "search_time",
                "search_options"}, null, null, null, null, "search_time DESC");
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            int firstVisibleItem = cursor.getInt(cursor.getColumnIndexOrThrow("first_visible_item"));
            int firstItemOffset = cursor.getInt(cursor.getColumnIndexOrThrow("first_item_offset"));
            long searchTime = cursor.getLong(cursor.getColumnIndexOrThrow("search_time"));
            byte[] searchOptionsBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("search_options"));
            SearchOptions searchOptions = ParcelableSerializer.deserialize(searchOptionsBytes, SearchOptions.CREATOR);
            result.add(new HistoryTableRow(id, firstVisibleItem, firstItemOffset, searchTime, null, searchOptions));
        }
        cursor.close();
        return result;
    }

    public static HistoryTableRow getById(long id) {
        HistoryTableRow result = null;
        Cursor cursor = Db.db.query("history", new String[] {
                "id",
                "first_visible_item",
                "first_item_offset",
                "search_time",
                "search_options",
                "journeys"}, "id = " + id, null, null, null, null);
        // id is the primary key, so at most one row matches; when none does, null is returned.
        if (cursor.moveToNext()) {
            int firstVisibleItem = cursor.getInt(cursor.getColumnIndexOrThrow("first_visible_item"));
            int firstItemOffset = cursor.getInt(cursor.getColumnIndexOrThrow("first_item_offset"));
            long searchTime = cursor.getLong(cursor.getColumnIndexOrThrow("search_time"));
            byte[] journeysBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("journeys"));
            byte[] searchOptionsBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("search_options"));
            ArrayList<Journey> journeys = ParcelableSerializer.deserializeList(journeysBytes, Journey.CREATOR);
            SearchOptions searchOptions = ParcelableSerializer.deserialize(searchOptionsBytes, SearchOptions.CREATOR);
            // Uses the id argument rather than the id column from the cursor.
            result = new HistoryTableRow(id, firstVisibleItem, firstItemOffset, searchTime, journeys, searchOptions);
        }
        cursor.close();
        return result;
    }
}
