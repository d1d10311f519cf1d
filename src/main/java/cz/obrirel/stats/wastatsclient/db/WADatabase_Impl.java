/*
 * Backs WADatabase with a single WARequest table at schema version 1. createOpenHelper wires a
 * RoomOpenHelper delegate that creates the table, stamps the identity hash, and checks the real
 * schema on each open. onOpen hands the opened database to the base class and starts the
 * invalidation tracker on it. getRequestDao builds one WARequestDaoImpl lazily, and every query
 * then runs against the database this helper opened.
 */
package cz.obrirel.stats.wastatsclient.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of WADatabase: one table, WARequest. The SQL, the identity hash and the
 * expected TableInfo below must describe the same table, or opening fails validation.
 */
public final class WADatabase_Impl extends WADatabase {
  /**
   * Volatile so the double-checked locking in getRequestDao never hands another thread a
   * half-built DAO.
   */
  private volatile WARequestDao _requestDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Version 1: a stored file of any other version needs a migration or a destructive fallback
    // configured on the builder.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // AUTOINCREMENT never reuses ids, so ordering by id follows insertion order, which the
        // oldest-first queries of the DAO depend on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `WARequest` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `header` TEXT NOT NULL, `action` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room stores this hash and compares it on open with the two hash strings passed after the
        // delegate. All three must match the schema, or the file is treated as another schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '011139ddf05701414b6b339c127ea601')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used for destructive migration: the table goes away and each registered callback is told
        // before the tables are created again.
        db.execSQL("DROP TABLE IF EXISTS `WARequest`");
        if (WADatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WADatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            WADatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs only when the database file is created, not on every open.
        if (WADatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WADatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            WADatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database must be set before the tracker is initialised, because the tracker installs
        // its state on this same connection.
        WADatabase_Impl.this.mDatabase = db;
        WADatabase_Impl.this.internalInitInvalidationTracker(db);
        if (WADatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = WADatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            WADatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Runs before any migration step.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsWARequest = new HashMap<String, TableInfo.Column>(3);
        // Arguments: name, declared type, NOT NULL, primary key position (1 for id, 0 for the
        // others), default value, and where the column came from. These must agree with the CREATE
        // TABLE above.
        _columnsWARequest.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsWARequest.put("header", new TableInfo.Column("header", "TEXT", true, 0, null, 1));
        _columnsWARequest.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysWARequest = new HashSet(0);
        final HashSet _indicesWARequest = new HashSet(0);
        final TableInfo _infoWARequest = new TableInfo("WARequest", _columnsWARequest, _foreignKeysWARequest, _indicesWARequest);
        // Reads the table's actual columns, keys and indices from the opened file.
        final TableInfo _existingWARequest = TableInfo.read(db, "WARequest");
        if (!_infoWARequest.equals(_existingWARequest)) {
          // A false result makes Room refuse to open the database. The message shows both schemas
          // side by side to locate the difference.
          return new RoomOpenHelper.ValidationResult(false, "WARequest(cz.obrirel.stats.wastatsclient.db.WARequest).\n"
                  + " Expected:\n" + _infoWARequest + "\n"
                  + " Found:\n" + _existingWARequest);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "011139ddf05701414b6b339c127ea601", "011139ddf05701414b6b339c127ea601");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The file name comes from config.name, that is, the name given to the database builder.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches only WARequest.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WARequest");
  }

  @Override
  public void clearAllTables() {
    // Clearing on the main thread throws here, before any work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WARequest`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full WAL checkpoint writes the deletion into the main file, and VACUUM then shrinks
      // it. VACUUM cannot run inside a transaction, so it is skipped if one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO declares no type converters, so its list is empty.
    _typeConvertersMap.put(WARequestDao.class, WARequestDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map autoMigrationSpecs) {
    // No auto-migrations exist for this schema.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public WARequestDao getRequestDao() {
    // The fast path needs no lock once the DAO exists. The second null check inside the lock stops
    // two threads from each building one.
    if (_requestDao != null) {
      return _requestDao;
    } else {
      synchronized(this) {
        if(_requestDao == null) {
          _requestDao = new WARequestDaoImpl(this);
        }
        return _requestDao;
      }
    }
  }
}
