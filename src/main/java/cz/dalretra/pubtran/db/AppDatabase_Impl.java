/*
 * Implements AppDatabase on Room's open-helper machinery for six tables: favourites, history,
 * pinned, result_cache, searches and search_options. createOpenHelper wraps a delegate whose
 * callbacks create, drop and validate those tables, and Room calls them when the file is created,
 * migrated or opened. The invalidation tracker watches the same six names, and clearAllTables
 * empties them. Each DAO getter lazily builds one implementation object bound to this database and
 * reuses it afterwards. The table lists in the create, drop, validate, track and clear steps must
 * stay in step whenever a table changes.
 */
package cz.dalretra.pubtran.db;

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

import app.data.FavouriteDao;
import app.data.FavouriteDaoImpl;
import app.data.HistoryDao;
import app.data.HistoryDaoImpl;
import app.data.PinnedJourneyDao;
import app.data.PinnedJourneyDaoImpl;
import app.data.ResultCacheDao;
import app.data.ResultCacheDaoImpl;
import app.data.SearchOptionsDao;
import app.data.SearchOptionsDaoImpl;
import app.data.SearchHistoryDao;
import app.data.SearchDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is set once by its getter; volatile lets the getter's lock-free
   * first read see an object that another thread built.
   */
  private volatile HistoryDao _historyDao;

  private volatile ResultCacheDao _resultCacheDao;

  private volatile FavouriteDao _favouriteDao;

  private volatile SearchOptionsDao _searchOptionsDao;

  private volatile PinnedJourneyDao _pinnedDao;

  private volatile SearchHistoryDao _searchDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate gets schema version 33. The first hash string after it equals the value
    // createAllTables writes, and Room compares it with the stored hash when it opens the file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(33) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // IF NOT EXISTS leaves a table that is already present alone. Column types and NOT NULL
        // flags here must match the expected TableInfo in onValidateSchema, or opening fails
        // validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favourites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hash` TEXT NOT NULL, `options` BLOB NOT NULL)");
        // Unlike favourites, pinned, result_cache and searches, the id here is a plain primary key
        // without AUTOINCREMENT; search_options is the same.
        db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`id` INTEGER NOT NULL, `search_time` INTEGER NOT NULL, `first_visible_item` INTEGER NOT NULL, `first_item_offset` INTEGER NOT NULL, `search_options` BLOB, `results` BLOB, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pinned` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `search_options` BLOB, `journey` BLOB, `notify_before_departure` INTEGER NOT NULL, `notify_before_arrival` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `result_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `options_hash` TEXT, `search_time` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `bytes` BLOB)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `searches` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start` BLOB, `end` BLOB, `time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_options` (`id` INTEGER NOT NULL, `search_options` BLOB, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE overwrites the stored hash row, so running this again still leaves one
        // row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dabb398361f809c1d47c1c28cb1da421')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Runs when Room falls back to a destructive migration, which AppDatabase's builder
        // enables. The six tables are dropped and the registered callbacks are told, and then
        // createAllTables rebuilds the tables empty.
        db.execSQL("DROP TABLE IF EXISTS `favourites`");
        db.execSQL("DROP TABLE IF EXISTS `history`");
        db.execSQL("DROP TABLE IF EXISTS `pinned`");
        db.execSQL("DROP TABLE IF EXISTS `result_cache`");
        db.execSQL("DROP TABLE IF EXISTS `searches`");
        db.execSQL("DROP TABLE IF EXISTS `search_options`");
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Callbacks hear about creation only after createAllTables has run.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The database is recorded and the invalidation tracker is set up before the callbacks
        // run, so their queries and observers work on an initialized database.
        AppDatabase_Impl.this.mDatabase = db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Room's FTS sync triggers are dropped before migrations; none of the six tables is
        // declared as an FTS table.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Each block builds one table's expected shape, reads the live shape and returns failure
        // at the first mismatch, naming the table, its entity class and both shapes. Column
        // arguments are name, type, not-null, primary-key position and default. For example, id is
        // NOT NULL with position 1, and history's search_options is nullable, matching the CREATE
        // statements.
        final HashMap<String, TableInfo.Column> _columnsFavourites = new HashMap<String, TableInfo.Column>(3);
        _columnsFavourites.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsFavourites.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, 1));
        _columnsFavourites.put("options", new TableInfo.Column("options", "BLOB", true, 0, null, 1));
        final HashSet _foreignKeysFavourites = new HashSet(0);
        final HashSet _indicesFavourites = new HashSet(0);
        final TableInfo _infoFavourites = new TableInfo("favourites", _columnsFavourites, _foreignKeysFavourites, _indicesFavourites);
        // A missing table or an extra column left by a migration makes this comparison fail.
        final TableInfo _existingFavourites = TableInfo.read(db, "favourites");
        if (!_infoFavourites.equals(_existingFavourites)) {
          return new RoomOpenHelper.ValidationResult(false, "favourites(cz.dalretra.pubtran.db.FavouriteEntry).\n"
                  + " Expected:\n" + _infoFavourites + "\n"
                  + " Found:\n" + _existingFavourites);
        }
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(6);
        _columnsHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsHistory.put("search_time", new TableInfo.Column("search_time", "INTEGER", true, 0, null, 1));
        _columnsHistory.put("first_visible_item", new TableInfo.Column("first_visible_item", "INTEGER", true, 0, null, 1));
        _columnsHistory.put("first_item_offset", new TableInfo.Column("first_item_offset", "INTEGER", true, 0, null, 1));
        _columnsHistory.put("search_options", new TableInfo.Column("search_options", "BLOB", false, 0, null, 1));
        _columnsHistory.put("results", new TableInfo.Column("results", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysHistory = new HashSet(0);
        final HashSet _indicesHistory = new HashSet(0);
        final TableInfo _infoHistory = new TableInfo("history", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(db, "history");
        if (!_infoHistory.equals(_existingHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "history(cz.dalretra.pubtran.db.HistoryEntry).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsPinned = new HashMap<String, TableInfo.Column>(5);
        _columnsPinned.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPinned.put("search_options", new TableInfo.Column("search_options", "BLOB", false, 0, null, 1));
        _columnsPinned.put("journey", new TableInfo.Column("journey", "BLOB", false, 0, null, 1));
        _columnsPinned.put("notify_before_departure", new TableInfo.Column("notify_before_departure", "INTEGER", true, 0, null, 1));
        _columnsPinned.put("notify_before_arrival", new TableInfo.Column("notify_before_arrival", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPinned = new HashSet(0);
        final HashSet _indicesPinned = new HashSet(0);
        final TableInfo _infoPinned = new TableInfo("pinned", _columnsPinned, _foreignKeysPinned, _indicesPinned);
        final TableInfo _existingPinned = TableInfo.read(db, "pinned");
        if (!_infoPinned.equals(_existingPinned)) {
          return new RoomOpenHelper.ValidationResult(false, "pinned(cz.dalretra.pubtran.db.PinnedJourneyEntry).\n"
                  + " Expected:\n" + _infoPinned + "\n"
                  + " Found:\n" + _existingPinned);
        }
        final HashMap<String, TableInfo.Column> _columnsResultCache = new HashMap<String, TableInfo.Column>(6);
        _columnsResultCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsResultCache.put("options_hash", new TableInfo.Column("options_hash", "TEXT", false, 0, null, 1));
        _columnsResultCache.put("search_time", new TableInfo.Column("search_time", "INTEGER", true, 0, null, 1));
        _columnsResultCache.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
        _columnsResultCache.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0, null, 1));
        _columnsResultCache.put("bytes", new TableInfo.Column("bytes", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysResultCache = new HashSet(0);
        final HashSet _indicesResultCache = new HashSet(0);
        final TableInfo _infoResultCache = new TableInfo("result_cache", _columnsResultCache, _foreignKeysResultCache, _indicesResultCache);
        final TableInfo _existingResultCache = TableInfo.read(db, "result_cache");
        if (!_infoResultCache.equals(_existingResultCache)) {
          return new RoomOpenHelper.ValidationResult(false, "result_cache(cz.dalretra.pubtran.db.ResultCacheEntry).\n"
                  + " Expected:\n" + _infoResultCache + "\n"
                  + " Found:\n" + _existingResultCache);
        }
        final HashMap<String, TableInfo.Column> _columnsSearches = new HashMap<String, TableInfo.Column>(4);
        _columnsSearches.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSearches.put("start", new TableInfo.Column("start", "BLOB", false, 0, null, 1));
        _columnsSearches.put("end", new TableInfo.Column("end", "BLOB", false, 0, null, 1));
        _columnsSearches.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysSearches = new HashSet(0);
        final HashSet _indicesSearches = new HashSet(0);
        final TableInfo _infoSearches = new TableInfo("searches", _columnsSearches, _foreignKeysSearches, _indicesSearches);
        final TableInfo _existingSearches = TableInfo.read(db, "searches");
        if (!_infoSearches.equals(_existingSearches)) {
          return new RoomOpenHelper.ValidationResult(false, "searches(cz.dalretra.pubtran.db.SearchEntry).\n"
                  + " Expected:\n" + _infoSearches + "\n"
                  + " Found:\n" + _existingSearches);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchOptions = new HashMap<String, TableInfo.Column>(2);
        _columnsSearchOptions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSearchOptions.put("search_options", new TableInfo.Column("search_options", "BLOB", false, 0, null, 1));
        final HashSet _foreignKeysSearchOptions = new HashSet(0);
        final HashSet _indicesSearchOptions = new HashSet(0);
        final TableInfo _infoSearchOptions = new TableInfo("search_options", _columnsSearchOptions, _foreignKeysSearchOptions, _indicesSearchOptions);
        final TableInfo _existingSearchOptions = TableInfo.read(db, "search_options");
        if (!_infoSearchOptions.equals(_existingSearchOptions)) {
          return new RoomOpenHelper.ValidationResult(false, "search_options(cz.dalretra.pubtran.db.SearchOptionsEntry).\n"
                  + " Expected:\n" + _infoSearchOptions + "\n"
                  + " Found:\n" + _existingSearchOptions);
        }
        // Reached only when all six tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dabb398361f809c1d47c1c28cb1da421", "28409998d26824b58ac1f5a36f96ca67");
    // SQLite is reached through a helper made by whichever factory the configuration holds, under
    // the configured file name.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps are empty and observers are tied directly to
    // the six table names.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favourites","history","pinned","result_cache","searches","search_options");
  }

  @Override
  public void clearAllTables() {
    // Room skips this check when main-thread queries are allowed, as AppDatabase's builder sets,
    // so this call also works from the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction, so either every table is emptied or, if one fails,
      // endTransaction rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `favourites`");
      _db.execSQL("DELETE FROM `history`");
      _db.execSQL("DELETE FROM `pinned`");
      _db.execSQL("DELETE FROM `result_cache`");
      _db.execSQL("DELETE FROM `searches`");
      _db.execSQL("DELETE FROM `search_options`");
      super.setTransactionSuccessful();
    } finally {
      // The cleanup sits in finally, so it runs whether or not the deletes succeeded.
      super.endTransaction();
      // A full WAL checkpoint moves pending pages into the main file before VACUUM rebuilds it to
      // release the freed space. VACUUM is skipped while an outer transaction is open, since
      // SQLite refuses to vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that those converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(HistoryDao.class, HistoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ResultCacheDao.class, ResultCacheDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FavouriteDao.class, FavouriteDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SearchOptionsDao.class, SearchOptionsDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(PinnedJourneyDao.class, PinnedJourneyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SearchHistoryDao.class, SearchDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are empty, and every
    // migration comes from those added to the builder.
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map autoMigrationSpecs) {
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public HistoryDao historyDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock. On a miss the
    // field is checked again under this database's monitor, so two threads never build two
    // HistoryDaoImpl objects.
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDaoImpl(this);
        }
        return _historyDao;
      }
    }
  }

  @Override
  public ResultCacheDao resultCacheDao() {
    // Same lazy pattern as historyDao, giving one ResultCacheDaoImpl per database instance.
    if (_resultCacheDao != null) {
      return _resultCacheDao;
    } else {
      synchronized(this) {
        if(_resultCacheDao == null) {
          _resultCacheDao = new ResultCacheDaoImpl(this);
        }
        return _resultCacheDao;
      }
    }
  }

  @Override
  public FavouriteDao favouriteDao() {
    // Same pattern, giving one FavouriteDaoImpl per database instance.
    if (_favouriteDao != null) {
      return _favouriteDao;
    } else {
      synchronized(this) {
        if(_favouriteDao == null) {
          _favouriteDao = new FavouriteDaoImpl(this);
        }
        return _favouriteDao;
      }
    }
  }

  @Override
  public SearchOptionsDao searchOptionsDao() {
    // Same pattern, giving one SearchOptionsDaoImpl per database instance.
    if (_searchOptionsDao != null) {
      return _searchOptionsDao;
    } else {
      synchronized(this) {
        if(_searchOptionsDao == null) {
          _searchOptionsDao = new SearchOptionsDaoImpl(this);
        }
        return _searchOptionsDao;
      }
    }
  }

  @Override
  public PinnedJourneyDao pinnedDao() {
    // Same pattern, giving one PinnedJourneyDaoImpl per database instance.
    if (_pinnedDao != null) {
      return _pinnedDao;
    } else {
      synchronized(this) {
        if(_pinnedDao == null) {
          _pinnedDao = new PinnedJourneyDaoImpl(this);
        }
        return _pinnedDao;
      }
    }
  }

  @Override
  public SearchHistoryDao searchDao() {
    // Same pattern; here the SearchHistoryDao interface is backed by SearchDaoImpl.
    if (_searchDao != null) {
      return _searchDao;
    } else {
      synchronized(this) {
        if(_searchDao == null) {
          _searchDao = new SearchDaoImpl(this);
        }
        return _searchDao;
      }
    }
  }
}
