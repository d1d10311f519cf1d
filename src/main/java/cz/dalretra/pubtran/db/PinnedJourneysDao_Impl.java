/*
 * Implements the pinned journey queries over the pinned table. Entries are written with their
 * search options and journey turned into blobs by Converters, and read back through a cursor into
 * PinnedJourneyEntry objects. Writes run inside a transaction on the shared RoomDatabase that is
 * marked successful only after the statement completes, so a thrown exception leaves the table
 * unchanged. The delete statement is built once and reused across calls.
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
public final class PinnedJourneysDao_Impl extends PinnedJourneysDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPinnedJourneyEntry;

  private final SharedSQLiteStatement __preparedStmtOfRemoveById;

  public PinnedJourneysDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPinnedJourneyEntry = new EntityInsertionAdapter<PinnedJourneyEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next id. Any other id
        // replaces the row already holding it, or inserts a row with that id if none does.
        return "INSERT OR REPLACE INTO `pinned`(`id`,`search_options`,`journey`,`notify_before_departure`,`notify_before_arrival`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PinnedJourneyEntry value) {
        stmt.bindLong(1, value.getId());
        final byte[] _tmp;
        _tmp = Converters.searchOptionsToBytes(value.getSearchOptions());
        // A null blob is stored as SQL NULL, which both blob columns of pinned allow.
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, _tmp);
        }
        final byte[] _tmp_1;
        _tmp_1 = Converters.journeyToBytes(value.getJourney());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, _tmp_1);
        }
        stmt.bindLong(4, value.getNotifyBeforeDeparture());
        stmt.bindLong(5, value.getNotifyBeforeArrival());
      }
    };
    this.__preparedStmtOfRemoveById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM pinned WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long addOrUpdate(final PinnedJourneyEntry entry) {
    __db.beginTransaction();
    try {
      // Returns the row id of the written row, so a new entry saved with id 0 learns the id the
      // database chose.
      long _result = __insertionAdapterOfPinnedJourneyEntry.insertAndReturnId(entry);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeById(final long id) {
    // The shared statement is acquired before the transaction and released in finally after it
    // ends. An id with no row deletes nothing and raises no error.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveById.release(_stmt);
    }
  }

  @Override
  public List<PinnedJourneyEntry> getAll() {
    // There is no ORDER BY, so rows come back in whatever order SQLite returns them; an empty
    // table gives an empty list.
    final String _sql = "SELECT * FROM pinned";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSearchOptions = _cursor.getColumnIndexOrThrow("search_options");
      final int _cursorIndexOfJourney = _cursor.getColumnIndexOrThrow("journey");
      final int _cursorIndexOfNotifyBeforeDeparture = _cursor.getColumnIndexOrThrow("notify_before_departure");
      final int _cursorIndexOfNotifyBeforeArrival = _cursor.getColumnIndexOrThrow("notify_before_arrival");
      final List<PinnedJourneyEntry> _result = new ArrayList<PinnedJourneyEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PinnedJourneyEntry _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final SearchOptions _tmpSearchOptions;
        final byte[] _tmp;
        _tmp = _cursor.getBlob(_cursorIndexOfSearchOptions);
        _tmpSearchOptions = Converters.bytesToSearchOptions(_tmp);
        final Journey _tmpJourney;
        final byte[] _tmp_1;
        _tmp_1 = _cursor.getBlob(_cursorIndexOfJourney);
        _tmpJourney = Converters.bytesToJourney(_tmp_1);
        final int _tmpNotifyBeforeDeparture;
        _tmpNotifyBeforeDeparture = _cursor.getInt(_cursorIndexOfNotifyBeforeDeparture);
        final int _tmpNotifyBeforeArrival;
        _tmpNotifyBeforeArrival = _cursor.getInt(_cursorIndexOfNotifyBeforeArrival);
        // Going through the full constructor runs Journey.trimmed on the loaded journey before it
        // is returned.
        _item = new PinnedJourneyEntry(_tmpId,_tmpSearchOptions,_tmpJourney,_tmpNotifyBeforeDeparture,_tmpNotifyBeforeArrival);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query are closed in finally, even when a column lookup or a conversion
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
