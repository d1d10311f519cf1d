/*
 * Upgrades the app's SQLite schema step by step from version 28 to 32, with each Migration object
 * delegating to one static method that runs plain SQL on the database it is handed. The public
 * array lists the four steps in version order. When the array is given to Room, Room chains the
 * steps, so a database at 28 runs all four in turn and one at 30 runs only the last two.
 */
package cz.dalretra.pubtran.db;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class Migrations {
	private static final Migration MIGRATION_28_29 = new Migration(28, 29) {
		@Override
		public void migrate(@NonNull final SupportSQLiteDatabase database) {
			migrate28To29(database);
		}
	};

	private static final Migration MIGRATION_29_30 = new Migration(29, 30) {
		@Override
		public void migrate(@NonNull final SupportSQLiteDatabase database) {
			migrate29To30(database);
		}
	};

	private static final Migration MIGRATION_30_31 = new Migration(30, 31) {
		@Override
		public void migrate(@NonNull final SupportSQLiteDatabase database) {
			migrate30To31(database);
		}
	};

	private static final Migration MIGRATION_31_32 = new Migration(31, 32) {
		@Override
		public void migrate(@NonNull final SupportSQLiteDatabase database) {
			migrate31To32(database);
		}
	};

	public static final Migration[] MIGRATIONS = new Migration[]{MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31,
			MIGRATION_31_32};

	/**
	 * Empties history and watched_journey, so all their earlier rows are lost, and creates
	 * result_cache with an integer options_hash.
	 */
	private static void migrate28To29(@NonNull final SupportSQLiteDatabase database) {
		database.execSQL("DELETE FROM history");
		database.execSQL("DELETE FROM watched_journey");
		database.execSQL("CREATE TABLE result_cache (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, options_hash INTEGER NOT NULL," +
				" search_time INTEGER NOT NULL, start_time INTEGER NOT NULL," +
				" end_time INTEGER NOT NULL, bytes BLOB NOT NULL)");
	}

	/**
	 * Recreates result_cache with options_hash as TEXT instead of INTEGER. Dropping the table
	 * discards any rows cached under version 29, and IF EXISTS lets the step run when the table is
	 * absent.
	 */
	private static void migrate29To30(@NonNull final SupportSQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS result_cache;");
		database.execSQL("CREATE TABLE result_cache (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT, options_hash TEXT NOT NULL," +
				" search_time INTEGER NOT NULL, start_time INTEGER NOT NULL," +
				" end_time INTEGER NOT NULL, bytes BLOB NOT NULL)");
	}

	/**
	 * Replaces watched_journey with the new watched_journeys table without copying any rows, so
	 * earlier watched entries are dropped.
	 */
	private static void migrate30To31(@NonNull final SupportSQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS watched_journey;");
		database.execSQL("CREATE TABLE watched_journeys (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"search_options BLOB," +
				"journey BLOB," +
				"notify_before_departure INTEGER," +
				"notify_before_arrival INTEGER)");
	}

	/**
	 * SQLite cannot change column constraints in place, so each of the five tables is rebuilt the
	 * same way: create a new table with the wanted constraints, copy the rows over, drop the old
	 * table, then rename the new one. The copy must come before the drop, or the rows would be
	 * lost.
	 */
	private static void migrate31To32(@NonNull final SupportSQLiteDatabase database) {
		database.execSQL("CREATE TABLE favourites_new (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, hash TEXT NOT NULL, options BLOB NOT NULL)");
		database.execSQL("INSERT INTO favourites_new (id, hash, options) SELECT id, hash, options FROM favourites");
		database.execSQL("DROP TABLE favourites");
		database.execSQL("ALTER TABLE favourites_new RENAME TO favourites");

		// History ids carry no AUTOINCREMENT here, which matches an entity whose primary key is
		// set by the caller.
		database.execSQL("CREATE TABLE history_new (" +
				"id INTEGER NOT NULL, search_time INTEGER NOT NULL, first_visible_item INTEGER NOT NULL," +
				" first_item_offset INTEGER NOT NULL, journeys BLOB, search_options BLOB, PRIMARY KEY(id))");
		database.execSQL("INSERT INTO history_new (id, search_time, first_visible_item, first_item_offset, journeys," +
				" search_options) SELECT id, search_time, first_visible_item, first_item_offset," +
				" journeys, search_options FROM history");
		database.execSQL("DROP TABLE history");
		database.execSQL("ALTER TABLE history_new RENAME TO history");

		// Moves watched_journeys rows into the new pinned table under the same ids. The notify
		// columns become NOT NULL, so the copy succeeds only when every source row has both
		// values.
		database.execSQL("CREATE TABLE pinned (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				" search_options BLOB, journey BLOB," +
				" notify_before_departure INTEGER NOT NULL, notify_before_arrival INTEGER NOT NULL)");
		database.execSQL("INSERT INTO pinned (" +
				"id, search_options, journey, notify_before_departure, notify_before_arrival" +
				") SELECT id, search_options, journey, notify_before_departure, notify_before_arrival" +
				" FROM watched_journeys");
		database.execSQL("DROP TABLE watched_journeys");

		// In the rebuilt cache table, options_hash and bytes lose their NOT NULL constraint.
		database.execSQL("CREATE TABLE result_cache_new (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, options_hash TEXT, search_time INTEGER NOT NULL," +
				" start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, bytes BLOB)");
		database.execSQL("INSERT INTO result_cache_new (" +
				"id, options_hash, search_time, start_time, end_time, bytes" +
				") SELECT id, options_hash, search_time, start_time, end_time, bytes FROM result_cache");
		database.execSQL("DROP TABLE result_cache");
		database.execSQL("ALTER TABLE result_cache_new RENAME TO result_cache");

		// end is quoted with backticks because it is an SQL keyword.
		database.execSQL("CREATE TABLE searches_new (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
				" start BLOB, `end` BLOB, time INTEGER NOT NULL)");
		database.execSQL("INSERT INTO searches_new (" +
				"id, start, `end`, time" +
				") SELECT id, start, `end`, time" +
				" FROM searches");
		database.execSQL("DROP TABLE searches");
		database.execSQL("ALTER TABLE searches_new RENAME TO searches");

		database.execSQL("CREATE TABLE search_options_new (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, search_options BLOB)");
		database.execSQL("INSERT INTO search_options_new (id, search_options) SELECT id, search_options" +
				" FROM search_options");
		database.execSQL("DROP TABLE search_options");
		database.execSQL("ALTER TABLE search_options_new RENAME TO search_options");
	}
}
