/*
 * Stores journeys the user watches, each with a notification time, keyed by the journey's
 * hashCode. watchJourney inserts or replaces a row and then broadcasts to JourneyWatchReceiver.
 * unwatchJourney deletes the row and starts JourneyNotificationService with the id as a cancel
 * extra. getWatchedJourneys and getWatchedTimes read all rows in no defined order.
 */
package cz.dalretra.pubtran.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.notification.JourneyNotificationService;
import cz.dalretra.pubtran.notification.JourneyWatchReceiver;
import cz.dalretra.pubtran.utils.ParcelableSerializer;

import java.util.ArrayList;

/**
 * Implementing BaseColumns provides the _ID column name used as the key.
 */
public class WatchedJourneysTable implements BaseColumns
{
    public static final String TABLE_NAME = "watched_journey";
    public static final String COLUMN_NAME_NOTIFY_TIME = "notify";
    public static final String COLUMN_NAME_JOURNEY = "journey";

    public static final String CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY,"
            + COLUMN_NAME_NOTIFY_TIME + " INTEGER,"
            + COLUMN_NAME_JOURNEY + " BLOB "
            + ")";

    public static ArrayList<Journey> getWatchedJourneys()	{
        ArrayList<Journey> journeyList = new ArrayList<Journey>();

        String[] projection = {COLUMN_NAME_JOURNEY};

        Cursor cursor = Db.db.query(TABLE_NAME, projection, null, null, null , null, null);

        // On an empty result isAfterLast is true at once, so the loop adds nothing.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            byte[] serObj = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_JOURNEY));

            Journey j = ParcelableSerializer.deserialize(serObj, Journey.CREATOR);

            journeyList.add(j);
            cursor.moveToNext();
        }
        cursor.close();
        return journeyList;
    }

    /**
     * Takes an int because rows are keyed by Journey.hashCode.
     */
    public static boolean isJourneyWatched(int journeyID)	{

        long count = DatabaseUtils.longForQuery(Db.db, "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE "
                + _ID + "=?", new String[] {String.valueOf(journeyID)});

        return count != 0;
    }

    public static boolean watchJourney(long whenNotify, Journey j) {

        ContentValues values = new ContentValues();

        // Journeys with equal hashCode share one row, so watching the same journey again replaces
        // its notification time.
        values.put(_ID, j.hashCode());
        values.put(COLUMN_NAME_NOTIFY_TIME, whenNotify);
        values.put(COLUMN_NAME_JOURNEY, ParcelableSerializer.serialize(j));
        // insertWithOnConflict returns -1 on failure, and that result becomes this method's return
        // value.
        long newRowId = Db.db.insertWithOnConflict(TABLE_NAME,_ID, values, SQLiteDatabase.CONFLICT_REPLACE);

        // The broadcast is sent whether or not the insert succeeded.
        Intent timeUpdated = new Intent(App.get(), JourneyWatchReceiver.class);
        App.get().sendBroadcast(timeUpdated);

        return newRowId != -1;
    }

    public static boolean unwatchJourney(int journeyID) {
        // journeyID is an int, so only digits and a minus sign can enter the where clause.
        int deleted = Db.db.delete(TABLE_NAME, _ID + "=" + journeyID, null);

        // The cancel request is sent even when no row was deleted.
        Intent service = new Intent(App.get(), JourneyNotificationService.class);
        service.putExtra(JourneyNotificationService.EXTRA_CANCEL, journeyID);
        App.get().startService(service);
        return deleted > 0;
    }

    public static ArrayList<Long> getWatchedTimes()	{
        ArrayList<Long> timesList = new ArrayList<Long>();

        String[] projection = {COLUMN_NAME_NOTIFY_TIME};

        Cursor cursor = Db.db.query(TABLE_NAME, projection, null, null, null , null, null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            // Unboxed from getLong into a Long; the times come back in the cursor's row order,
            // which no ORDER BY sets.
            Long  t = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_NOTIFY_TIME));
            timesList.add(t);
            cursor.moveToNext();
        }
        cursor.close();
        return timesList;
    }
}
