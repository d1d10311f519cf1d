package cz.obrirel.stats.wastatsclient.db;

import androidx.room.RoomDatabase;

/**
 * Room database "SznStatsWADatabase" (built by WARequestStorage): the hits not yet delivered.
 */
public abstract class WADatabase extends RoomDatabase {

	public abstract WARequestDao getRequestDao();

}
