/*
 * Implements the result cache DAO on a RoomDatabase. Inserts go through an insertion adapter that
 * binds an entry's fields and serialised journeys, the trim runs a reusable DELETE statement, and
 * the lookup binds its four arguments and maps at most one row back into a ResultCacheEntry. Each
 * write and each composite method runs inside a database transaction. When put calls add and
 * ensureCapacity, their transactions nest inside put's, so the insert and the trim commit or roll
 * back together.
 */
package cz.dalretra.pubtran.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public final class ResultCacheDao_Impl extends ResultCacheDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfResultCacheEntry;

  private final SharedSQLiteStatement __preparedStmtOfEnsureCapacity;

  public ResultCacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfResultCacheEntry = new EntityInsertionAdapter<ResultCacheEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an entry whose id was never set gets a key
        // assigned by SQLite rather than 0; OR ABORT makes a clashing row throw instead of
        // replacing it.
        return "INSERT OR ABORT INTO `result_cache`(`id`,`options_hash`,`search_time`,`start_time`,`end_time`,`bytes`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ResultCacheEntry value) {
        stmt.bindLong(1, value.getId());
        if (value.getOptionsHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOptionsHash());
        }
        stmt.bindLong(3, value.getSearchTime());
        stmt.bindLong(4, value.getStartTime());
        stmt.bindLong(5, value.getEndTime());
        final byte[] _tmp;
        // The whole journeys list is stored as one blob; a null result from the converter is
        // stored as SQL NULL.
        _tmp = Converters.journeysToBytes(value.getJourneys());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, _tmp);
        }
      }
    };
    // The DELETE is compiled once and shared; every acquire must be paired with a release, which
    // the finally block in ensureCapacity keeps.
    this.__preparedStmtOfEnsureCapacity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM result_cache WHERE id NOT IN (SELECT id FROM result_cache ORDER BY search_time DESC LIMIT 20)";
        return _query;
      }
    };
  }

  @Override
  public void add(ResultCacheEntry resultCacheEntry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfResultCacheEntry.insert(resultCacheEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ResultCacheEntry getCompatibleEntry(final SearchOptions options) {
    // The base method computes the key and the time bounds and calls the four-argument query,
    // which runs inside this transaction.
    __db.beginTransaction();
    try {
      ResultCacheEntry _result = super.getCompatibleEntry(options);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void put(final ArrayList<Journey> journeys, final SearchOptions options) {
    __db.beginTransaction();
    try {
      // If add or ensureCapacity throws, setTransactionSuccessful is skipped and endTransaction
      // rolls back the whole put, so an insert is never kept without its trim.
      super.put(journeys, options);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void ensureCapacity() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfEnsureCapacity.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfEnsureCapacity.release(_stmt);
    }
  }

  @Override
  public ResultCacheEntry getCompatibleEntry(final String optionsHash, final long minSearchTime,
      final long departureTime) {
    final String _sql = "SELECT * FROM result_cache WHERE options_hash = ? AND search_time > ? AND start_time <= ? AND ? <= end_time ORDER BY search_time DESC LIMIT 1";
    // The query is taken from a pool sized for four arguments and handed back by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (optionsHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, optionsHash);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, minSearchTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, departureTime);
    _argIndex = 4;
    // The departure time feeds both the start_time and the end_time comparison, so it is bound
    // twice.
    _statement.bindLong(_argIndex, departureTime);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfOptionsHash = _cursor.getColumnIndexOrThrow("options_hash");
      final int _cursorIndexOfSearchTime = _cursor.getColumnIndexOrThrow("search_time");
      final int _cursorIndexOfStartTime = _cursor.getColumnIndexOrThrow("start_time");
      final int _cursorIndexOfEndTime = _cursor.getColumnIndexOrThrow("end_time");
      final int _cursorIndexOfJourneys = _cursor.getColumnIndexOrThrow("bytes");
      final ResultCacheEntry _result;
      // LIMIT 1 means only the first row is read; no matching row gives null.
      if(_cursor.moveToFirst()) {
        _result = new ResultCacheEntry();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpOptionsHash;
        _tmpOptionsHash = _cursor.getString(_cursorIndexOfOptionsHash);
        _result.setOptionsHash(_tmpOptionsHash);
        final long _tmpSearchTime;
        _tmpSearchTime = _cursor.getLong(_cursorIndexOfSearchTime);
        _result.setSearchTime(_tmpSearchTime);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        _result.setStartTime(_tmpStartTime);
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        _result.setEndTime(_tmpEndTime);
        final ArrayList<Journey> _tmpJourneys;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfJourneys);
        _tmpJourneys = Converters.bytesToJourneys(_tmp);
        _result.setJourneys(_tmpJourneys);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement frees both whether the mapping
      // succeeded or threw.
      _cursor.close();
      _statement.release();
    }
  }
}
