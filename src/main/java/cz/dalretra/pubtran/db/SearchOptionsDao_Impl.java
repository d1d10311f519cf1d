/*
 * Backs the search options DAO with a RoomDatabase. The insertion adapter serialises the options
 * into a blob and writes it with INSERT OR REPLACE, and getOne reads the first row back through a
 * pooled query. The two SearchOptions-level methods wrap their base versions in a transaction,
 * which the inner insert or read joins.
 */
package cz.dalretra.pubtran.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.SearchOptions;

@SuppressWarnings("unchecked")
public final class SearchOptionsDao_Impl extends SearchOptionsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSearchOptionsEntry;

  public SearchOptionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchOptionsEntry = new EntityInsertionAdapter<SearchOptionsEntry>(__db) {
      @Override
      public String createQuery() {
        // Because the save path fixes the id at 1, OR REPLACE overwrites the stored options
        // instead of failing on the duplicate key.
        return "INSERT OR REPLACE INTO `search_options`(`id`,`search_options`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchOptionsEntry value) {
        stmt.bindLong(1, value.getId());
        final byte[] _tmp;
        // A null blob from the converter is stored as SQL NULL.
        _tmp = Converters.searchOptionsToBytes(value.getSearchOptions());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, _tmp);
        }
      }
    };
  }

  @Override
  public void addOrUpdate(SearchOptionsEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSearchOptionsEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addOrUpdate(final SearchOptions options) {
    __db.beginTransaction();
    try {
      super.addOrUpdate(options);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SearchOptions getSearchOptions() {
    __db.beginTransaction();
    try {
      SearchOptions _result = super.getSearchOptions();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SearchOptionsEntry getOne() {
    final String _sql = "SELECT * FROM search_options LIMIT 1";
    // There are no arguments to bind, so the pooled query is taken with a count of zero and given
    // back in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSearchOptions = _cursor.getColumnIndexOrThrow("search_options");
      final SearchOptionsEntry _result;
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final SearchOptions _tmpSearchOptions;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfSearchOptions);
        _tmpSearchOptions = Converters.bytesToSearchOptions(_tmp);
        // The entry is built through its constructor with both fields; an empty table yields null,
        // which getSearchOptions passes on.
        _result = new SearchOptionsEntry(_tmpId,_tmpSearchOptions);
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
