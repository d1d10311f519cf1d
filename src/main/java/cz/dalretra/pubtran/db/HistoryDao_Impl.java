/*
 * Implements the history data access object over SQLite. Each entry is written as one row of the
 * history table, with its journey list and search options turned into blobs by Converters, and
 * each row is read back through a cursor into a new HistoryEntry. Every write opens a transaction
 * on the shared RoomDatabase, marks it successful only after the statement ran, and ends it in a
 * finally block, so a thrown exception rolls the write back. The two fixed delete statements are
 * built once and reused: each call acquires one and releases it after the transaction ends.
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
import java.util.List;

@SuppressWarnings("unchecked")
public final class HistoryDao_Impl extends HistoryDao {
  /**
   * Database handle shared by all queries here; its transaction calls bracket every write below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfHistoryEntry;

  private final SharedSQLiteStatement __preparedStmtOfEnsureCapacity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The id is bound as given rather than generated. INSERT OR REPLACE makes a second write with
    // the same id replace the earlier row, which is how addOrUpdate updates an entry.
    this.__insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `history`(`id`,`search_time`,`first_visible_item`,`first_item_offset`,`journeys`,`search_options`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryEntry value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSearchTime());
        stmt.bindLong(3, value.getFirstVisibleItem());
        stmt.bindLong(4, value.getFirstItemOffset());
        final byte[] _tmp;
        _tmp = Converters.journeysToBytes(value.getJourneys());
        // A null blob from the converter is stored as SQL NULL, which the journeys and
        // search_options columns allow.
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, _tmp);
        }
        final byte[] _tmp_1;
        _tmp_1 = Converters.searchOptionsToBytes(value.getSearchOptions());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfEnsureCapacity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps only the 15 rows with the latest search_time and deletes the rest. For example,
        // with 17 rows the two oldest go, and with 15 or fewer nothing is deleted. Among rows that
        // share the same search_time at the cut, the query does not fix which ones survive.
        final String _query = "DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY search_time DESC LIMIT 15)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM history";
        return _query;
      }
    };
  }

  @Override
  public void addOrUpdate(final HistoryEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfHistoryEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the inherited implementation inside one transaction, so every database change it makes is
   * committed together only when it returns normally, and rolled back if it throws.
   */
  @Override
  public void addOrUpdateEnsuringCapacity(final HistoryEntry entry) {
    __db.beginTransaction();
    try {
      super.addOrUpdateEnsuringCapacity(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void ensureCapacity() {
    // The shared statement is acquired before the transaction starts and released only after it
    // ends, in the finally block, so it goes back for reuse even when the delete fails.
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
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<HistoryEntry> getAllTrimmed() {
    // Leaves out the journeys column, so each returned entry carries null journeys; a caller that
    // needs them must load the entry again with getById. Rows come newest search first, and an
    // empty table yields an empty list.
    final String _sql = "SELECT id, first_visible_item, first_item_offset, search_time, search_options FROM history ORDER BY search_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfFirstVisibleItem = _cursor.getColumnIndexOrThrow("first_visible_item");
      final int _cursorIndexOfFirstItemOffset = _cursor.getColumnIndexOrThrow("first_item_offset");
      final int _cursorIndexOfSearchTime = _cursor.getColumnIndexOrThrow("search_time");
      final int _cursorIndexOfSearchOptions = _cursor.getColumnIndexOrThrow("search_options");
      final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HistoryEntry _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final int _tmpFirstVisibleItem;
        _tmpFirstVisibleItem = _cursor.getInt(_cursorIndexOfFirstVisibleItem);
        final int _tmpFirstItemOffset;
        _tmpFirstItemOffset = _cursor.getInt(_cursorIndexOfFirstItemOffset);
        final long _tmpSearchTime;
        _tmpSearchTime = _cursor.getLong(_cursorIndexOfSearchTime);
        final SearchOptions _tmpSearchOptions;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfSearchOptions);
        _tmpSearchOptions = Converters.bytesToSearchOptions(_tmp);
        // The constructor takes id, search time, first visible item, offset, journeys and options
        // in that order, which differs from the column order selected above.
        _item = new HistoryEntry(_tmpId,_tmpSearchTime,_tmpFirstVisibleItem,_tmpFirstItemOffset,null,_tmpSearchOptions);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query are freed in finally, so they are released even when a column
      // lookup or a conversion throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HistoryEntry getById(final long id) {
    // Reads every column, including the journey blob; because id is the primary key, at most one
    // row matches.
    final String _sql = "SELECT * FROM history WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSearchTime = _cursor.getColumnIndexOrThrow("search_time");
      final int _cursorIndexOfFirstVisibleItem = _cursor.getColumnIndexOrThrow("first_visible_item");
      final int _cursorIndexOfFirstItemOffset = _cursor.getColumnIndexOrThrow("first_item_offset");
      final int _cursorIndexOfJourneys = _cursor.getColumnIndexOrThrow("journeys");
      final int _cursorIndexOfSearchOptions = _cursor.getColumnIndexOrThrow("search_options");
      final HistoryEntry _result;
      // When no row matches, the method returns null rather than throwing.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSearchTime;
        _tmpSearchTime = _cursor.getLong(_cursorIndexOfSearchTime);
        final int _tmpFirstVisibleItem;
        _tmpFirstVisibleItem = _cursor.getInt(_cursorIndexOfFirstVisibleItem);
        final int _tmpFirstItemOffset;
        _tmpFirstItemOffset = _cursor.getInt(_cursorIndexOfFirstItemOffset);
        final List<Journey> _tmpJourneys;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfJourneys);
        _tmpJourneys = Converters.bytesToJourneys(_tmp);
        final SearchOptions _tmpSearchOptions;
        final byte[] _tmp_1;
        _tmp_1 = _cursor.getBlob(_cursorIndexOfSearchOptions);
        _tmpSearchOptions = Converters.bytesToSearchOptions(_tmp_1);
        _result = new HistoryEntry(_tmpId,_tmpSearchTime,_tmpFirstVisibleItem,_tmpFirstItemOffset,_tmpJourneys,_tmpSearchOptions);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
