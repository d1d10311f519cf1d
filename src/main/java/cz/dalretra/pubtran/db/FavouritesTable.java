/*
 * Stores favourite searches as serialized SearchOptions blobs next to a text key built from their
 * start, end, via, direct-only flag and disabled transport modes. toggle checks that key with
 * contains and either deletes the matching rows or inserts a new one, so option sets that produce
 * the same key count as one favourite even if their other fields differ. getAll decodes every
 * stored row, newest id first. Every method except insert works on the shared Db.db connection;
 * insert takes the database as an argument.
 */
package cz.dalretra.pubtran.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.ParcelableSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavouritesTable
{
    /**
     * The hash column holds the searchOptionsHash text that contains and toggle look rows up by.
     */
    public static final String CREATE = "CREATE TABLE favourites (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "options BLOB NOT NULL, " +
            "hash TEXT NOT NULL)";

    public static class FavouritesTableRow
    {
        /**
         * Null for a row that has not been stored yet; insert then leaves the id out so
         * AUTOINCREMENT assigns one.
         */
        private final Long id;
        private final SearchOptions options;

        public FavouritesTableRow(Long id, SearchOptions options)
        {
            this.id = id;
            this.options = options;
        }

        public SearchOptions getSearchOptions()
        {
            return options;
        }
    }

    public static List<FavouritesTableRow> getAll()
    {
        List<FavouritesTableRow> rows = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so "id DESC" lists the most recently added favourites
        // first.
        Cursor cursor = Db.db.query("favourites", new String[] { "id", "options" }, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            rows.add(readRowFromCursor(cursor));
        }
        cursor.close();
        return rows;
    }

    private static FavouritesTableRow readRowFromCursor(Cursor cursor)
    {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));

        byte[] optionsBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("options"));
        SearchOptions options = ParcelableSerializer.deserialize(optionsBytes, SearchOptions.CREATOR);

        return new FavouritesTableRow(id, options);
    }

    public static void toggle(SearchOptions options)
    {
        if (contains(options)) {
            // Deletes every row carrying this key, not just one.
            Db.db.delete("favourites", "hash = ?", new String[] { searchOptionsHash(options) });
        }
        else {
            // A null id lets the database assign the next AUTOINCREMENT value.
            insert(new FavouritesTableRow(null, options), Db.db);
        }
    }

    /**
     * Writes to the database it is given rather than Db.db; an explicit id is stored only when the
     * row has one.
     */
    public static void insert(FavouritesTableRow row, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();

        if (row.id != null) {
            values.put("id", row.id);
        }

        values.put("options", ParcelableSerializer.serialize(row.options));

        values.put("hash", searchOptionsHash(row.options));

        db.insert("favourites", null, values);
    }

    public static boolean contains(SearchOptions options)
    {
        Cursor cursor = Db.db.rawQuery("SELECT COUNT(*) FROM favourites WHERE hash = ?", new String[] { searchOptionsHash(options) });
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        // True only when exactly one row carries the key.
        return count == 1;
    }

    private static String searchOptionsHash(SearchOptions options)
    {
        // transport modes have to be sorted so that hash is deterministic
        List<String> disabledModes = new ArrayList<>();
        for (SearchOptions.TransportMode mode : options.getDisabledTransportModes()) {
            disabledModes.add(mode.id);
        }
        Collections.sort(disabledModes);

        // Example: start with id 42, end at the user's location, no via, onlyDirect false and
        // disabled modes "tram" and "bus" gives "42|mylocation||false|bus,tram,".
        String hash = "";
        hash += placeHash(options.getStart()) + "|";
        hash += placeHash(options.getEnd()) + "|";
        hash += placeHash(options.getVia()) + "|";
        hash += options.onlyDirect() + "|";
        for (String mode : disabledModes) {
            hash += mode + ",";
        }
        return hash;
    }

    private static String placeHash(Place place)
    {
        // Checks run in order: null gives "", MY_LOCATION gives "mylocation" even when an id is
        // set, then the id, otherwise "lat,lon".
        return (place == null) ? "" : (place.getType() == Place.Type.MY_LOCATION) ? "mylocation" : (place.getId() != null) ? String.valueOf(place.getId()) : place.getLat() + "," + place.getLon();
    }
}
