/*
 * Defines the Room schema migrations from version 28 through 33 and collects them in the public
 * migrations array. Each Migration object carries only its from and to versions and delegates to a
 * static step method, which calls a private helper holding the SQL. Room runs the steps in version
 * order, so an install at version 29 gets 29→30, then 30→31, and so on. Each helper assumes the
 * tables left by the previous step. Several steps discard rows instead of converting them:
 * history, the result cache, the old watched journeys and, at the last step, history again.
 */
package app.data;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class DatabaseMigrations {

	/**
	 * The SQL is not in the anonymous Migration bodies but in the package-visible static methods
	 * below, which can also be called directly with a database.
	 */
	private final static Migration migration28To29 = new Migration(28, 29) {
		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			migrate28To29(database);
		}
	};

	private final static Migration migration29To30 = new Migration(29, 30) {
		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			migrate29To30(database);
		}
	};

	private final static Migration migration30To31 = new Migration(30, 31) {
		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			migrate30To31(database);
		}
	};

	private final static Migration migration31To32 = new Migration(31, 32) {
		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			migrate31To32(database);
		}
	};

	private final static Migration migration32To33 = new Migration(32, 33) {
		@Override
		public void migrate(@NonNull SupportSQLiteDatabase database) {
			migrate32To33(database);
		}
	};

	/**
	 * Room chooses migrations by their start and end versions, so this chain covers every upgrade
	 * from 28 to 33. Removing a link would leave that upgrade with no path.
	 */
	public final static Migration[] migrations = { migration28To29, migration29To30, migration30To31, migration31To32, migration32To33 };


	static void migrate28To29(SupportSQLiteDatabase database) {
		resetHistoryAndResultCache(database);
	}

	static void migrate29To30(SupportSQLiteDatabase database) {
		recreateResultCacheWithTextHash(database);
	}

	static void migrate30To31(SupportSQLiteDatabase database) {
		createWatchedJourneys(database);
	}

	static void migrate31To32(SupportSQLiteDatabase database) {
		rebuildTablesFor33(database);
	}

	static void migrate32To33(SupportSQLiteDatabase database) {
		recreateHistoryTable(database);
	}

	/**
	 * Clears all history rows and all watched_journey rows, then creates result_cache with an
	 * integer options_hash. The CREATE has no IF NOT EXISTS, so it expects the table to be absent
	 * at version 28.
	 */
	private static void resetHistoryAndResultCache(SupportSQLiteDatabase database) {
		database.execSQL("DELETE FROM history");
		database.execSQL("DELETE FROM watched_journey");

		database.execSQL("CREATE TABLE result_cache (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "options_hash INTEGER NOT NULL, "
			+ "search_time INTEGER NOT NULL, "
			+ "start_time INTEGER NOT NULL, "
			+ "end_time INTEGER NOT NULL, "
			+ "bytes BLOB NOT NULL)");
	}

	/**
	 * Drops any existing cache and recreates it with options_hash as TEXT, matching the string
	 * keys built by ResultCacheDao. Cached rows are discarded, not converted.
	 */
	private static void recreateResultCacheWithTextHash(SupportSQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS result_cache;");
		database.execSQL("CREATE TABLE result_cache (id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "options_hash TEXT NOT NULL, "
			+ "search_time INTEGER NOT NULL, "
			+ "start_time INTEGER NOT NULL, "
			+ "end_time INTEGER NOT NULL, "
			+ "bytes BLOB NOT NULL)");
	}

	/**
	 * Removes the singular watched_journey table and creates watched_journeys with nullable blob
	 * and notify columns. Rows from the old table are not carried over.
	 */
	private static void createWatchedJourneys(SupportSQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS watched_journey;");
		database.execSQL("CREATE TABLE watched_journeys (id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "search_options BLOB,"
			+ "journey BLOB,"
			+ "notify_before_departure INTEGER,"
			+ "notify_before_arrival INTEGER)");
	}

	/**
	 * SQLite cannot change column constraints in place, so each table is rebuilt in four steps:
	 * create a _new table with the target definition, copy the rows by explicit column list, drop
	 * the old table, then rename the new one. The order matters. Dropping before copying would
	 * lose the data, and renaming before dropping would clash with the existing name.
	 */
	private static void rebuildTablesFor33(SupportSQLiteDatabase database) {
		database.execSQL("CREATE TABLE favourites_new (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash TEXT NOT NULL, options BLOB NOT NULL)");
		database.execSQL("INSERT INTO favourites_new (id, hash, options) SELECT id, hash, options FROM favourites");
		database.execSQL("DROP TABLE favourites");
		database.execSQL("ALTER TABLE favourites_new RENAME TO favourites");

		database.execSQL("CREATE TABLE history_new (id INTEGER NOT NULL, search_time INTEGER NOT NULL, first_visible_item INTEGER NOT NULL, first_item_offset INTEGER NOT NULL, journeys BLOB, search_options BLOB, PRIMARY KEY(id))");
		database.execSQL("INSERT INTO history_new (id, search_time, first_visible_item, first_item_offset, journeys, search_options) SELECT id, search_time, first_visible_item, first_item_offset, journeys, search_options FROM history");
		database.execSQL("DROP TABLE history");
		database.execSQL("ALTER TABLE history_new RENAME TO history");

		// Rows from watched_journeys are copied into a table already named pinned, so no rename is
		// needed. The notify columns become NOT NULL here.
		database.execSQL("CREATE TABLE pinned (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, search_options BLOB, journey BLOB, notify_before_departure INTEGER NOT NULL, notify_before_arrival INTEGER NOT NULL)");
		database.execSQL("INSERT INTO pinned (id, search_options, journey, notify_before_departure, notify_before_arrival) SELECT id, search_options, journey, notify_before_departure, notify_before_arrival FROM watched_journeys");
		database.execSQL("DROP TABLE watched_journeys");

		database.execSQL("CREATE TABLE result_cache_new (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, options_hash TEXT, search_time INTEGER NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, bytes BLOB)");
		database.execSQL("INSERT INTO result_cache_new (id, options_hash, search_time, start_time, end_time, bytes) SELECT id, options_hash, search_time, start_time, end_time, bytes FROM result_cache");
		database.execSQL("DROP TABLE result_cache");
		database.execSQL("ALTER TABLE result_cache_new RENAME TO result_cache");

		// end is quoted with backticks because END is an SQL keyword.
		database.execSQL("CREATE TABLE searches_new (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, start BLOB, `end` BLOB, time INTEGER NOT NULL)");
		database.execSQL("INSERT INTO searches_new (id, start, `end`, time) SELECT id, start, `end`, time FROM searches");
		database.execSQL("DROP TABLE searches");
		database.execSQL("ALTER TABLE searches_new RENAME TO searches");

		database.execSQL("CREATE TABLE search_options_new (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, search_options BLOB)");
		database.execSQL("INSERT INTO search_options_new (id, search_options) SELECT id, search_options FROM search_options");
		database.execSQL("DROP TABLE search_options");
		database.execSQL("ALTER TABLE search_options_new RENAME TO search_options");
	}

	/**
	 * Drops history together with its rows and recreates it with a results blob in place of
	 * journeys. Saved history does not survive this step.
	 */
	private static void recreateHistoryTable(SupportSQLiteDatabase database) {
		database.execSQL("DROP TABLE history");
		database.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER NOT NULL, search_time INTEGER NOT NULL, first_visible_item INTEGER NOT NULL, first_item_offset INTEGER NOT NULL, search_options BLOB, results BLOB, PRIMARY KEY(id))");
	}

}
