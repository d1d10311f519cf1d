/*
 * Persists a single SearchOptions value in a one-row table. Saving overwrites the row with id 1,
 * and loading returns it, or null if nothing has been saved yet.
 */
package cz.dalretra.pubtran.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.ParcelableSerializer;

public class SearchOptionsTable
{
    public static final String CREATE = "CREATE TABLE search_options (" +
            "id INTEGER PRIMARY KEY, " +
            "search_options BLOB NOT NULL)";

    public static void saveSearchOptions(SearchOptions searchOptions)
    {
        byte[] searchOptionsBytes = ParcelableSerializer.serialize(searchOptions);

        ContentValues values = new ContentValues();
        // only one row in this table
        values.put("id", 1);
        values.put("search_options", searchOptionsBytes);

        // The fixed id 1 together with CONFLICT_REPLACE means each save replaces the previous one,
        // so the table never holds more than one row.
        Db.db.insertWithOnConflict("search_options", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static SearchOptions loadSearchOptions()
    {
        Cursor cursor = Db.db.query("search_options", new String[] { "search_options" }, "id = 1", null, null, null, null);
        // The finally block closes the cursor on both return paths and also when deserialization
        // throws.
        try {
            if (! cursor.moveToNext()) {
                // no rows
                return null;
            }
            byte[] searchOptionsBytes = cursor.getBlob(cursor.getColumnIndexOrThrow("search_options"));
            return ParcelableSerializer.deserialize(searchOptionsBytes, SearchOptions.CREATOR);
        }
        finally {
            cursor.close();
        }
    }
}
