/*
 * Room's concrete FavouritesDao. It binds values into prepared SQLite statements, and it wraps
 * each write and each @Transaction method in begin, setTransactionSuccessful and end. The
 * insertion adapter and the shared delete statement are created once per instance and reused. The
 * two read queries acquire and release a RoomSQLiteQuery on every call. The options blob is
 * converted through Converters in both directions.
 */
package cz.dalretra.pubtran.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouritesDao_Impl extends FavouritesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFavouriteEntry;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public FavouritesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavouriteEntry = new EntityInsertionAdapter<FavouriteEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an unset id of 0 as NULL. OR ABORT makes a constraint clash fail the
        // statement.
        return "INSERT OR ABORT INTO `favourites`(`id`,`hash`,`options`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavouriteEntry value) {
        // The bind indices follow the column list in createQuery: 1 is id, 2 is hash, 3 is
        // options.
        stmt.bindLong(1, value.getId());
        if (value.getHash() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHash());
        }
        final byte[] _tmp;
        _tmp = Converters.searchOptionsToBytes(value.getOptions());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, _tmp);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favourites WHERE hash = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(FavouriteEntry entry) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavouriteEntry.insert(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void toggle(SearchOptions options) {
    __db.beginTransaction();
    try {
      // The base logic runs inside this transaction, so its contains check and its add or delete
      // commit together. If an exception skips setTransactionSuccessful, endTransaction in the
      // finally block rolls back both.
      super.toggle(options);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public boolean contains(SearchOptions options) {
    __db.beginTransaction();
    try {
      boolean _result = super.contains(options);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String hash) {
    // The shared statement is acquired before the transaction and released only after the
    // transaction ends, in finally. That way it is returned even when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null hash binds NULL, and "hash = NULL" matches no rows in SQL, so nothing is deleted.
      if (hash == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, hash);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<FavouriteEntry> getAll() {
    final String _sql = "SELECT * FROM favourites ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfOptions = _cursor.getColumnIndexOrThrow("options");
      // The list is presized to the row count.
      final List<FavouriteEntry> _result = new ArrayList<FavouriteEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavouriteEntry _item;
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        final cz.dalretra.pubtran.domain.SearchOptions _tmpOptions;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfOptions);
        _tmpOptions = Converters.bytesToSearchOptions(_tmp);
        // The id is set after construction because the constructor takes only hash and options.
        _item = new FavouriteEntry(_tmpHash,_tmpOptions);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean contains(String hash) {
    final String _sql = "SELECT COUNT(*) FROM favourites WHERE hash = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in delete, a null hash compares as unknown, so the count is 0 and the result is false.
    if (hash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hash);
    }
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final boolean _result;
      // COUNT(*) returns one row, so the false branch only covers a cursor with no rows.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
