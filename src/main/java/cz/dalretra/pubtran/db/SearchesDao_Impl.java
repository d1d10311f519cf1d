/*
 * Backs the search history DAO with a RoomDatabase. The insertion adapter serialises the start and
 * end places into blobs, the trim reuses one compiled DELETE, and getAll maps every row, ordered
 * by time, into SearchEntry objects. addEnsuringCapacity and getAllUsingCache wrap their base
 * methods in a transaction, so the insert and the trim called from addEnsuringCapacity nest inside
 * it and commit together.
 */
package cz.dalretra.pubtran.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.Place;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class SearchesDao_Impl extends SearchesDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfSearchEntry;

    private final SharedSQLiteStatement __preparedStmtOfEnsureCapacity;

    public SearchesDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSearchEntry = new EntityInsertionAdapter<SearchEntry>(__db) {
            @Override
            public String createQuery() {
                // An unset id of 0 becomes NULL so SQLite assigns the key; OR ABORT makes a
                // conflicting insert throw.
                return "INSERT OR ABORT INTO `searches`(`id`,`start`,`end`,`time`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SearchEntry value) {
                stmt.bindLong(1, value.getId());
                final byte[] _tmp;
                // Each place is converted separately, and a null blob from the converter becomes
                // SQL NULL in its column.
                _tmp = Converters.placeToBytes(value.getStart());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindBlob(2, _tmp);
                }
                final byte[] _tmp_1;
                _tmp_1 = Converters.placeToBytes(value.getEnd());
                if (_tmp_1 == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindBlob(3, _tmp_1);
                }
                stmt.bindLong(4, value.getTime());
            }
        };
        this.__preparedStmtOfEnsureCapacity = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Keeps the 100 rows with the highest id and deletes the rest. This trims by id
                // while getAll orders by time, so the rows kept are the ones inserted last, not
                // necessarily the ones with the latest times.
                final String _query = "DELETE FROM searches WHERE id NOT IN (SELECT id FROM searches ORDER BY id DESC LIMIT 100)";
                return _query;
            }
        };
    }

    @Override
    public void add(SearchEntry entry) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfSearchEntry.insert(entry);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void addEnsuringCapacity(final Place start, final Place end, final long timeMillis) {
        __db.beginTransaction();
        try {
            // If the insert or the trim throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back both.
            super.addEnsuringCapacity(start, end, timeMillis);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SearchEntry> getAllUsingCache() {
        __db.beginTransaction();
        try {
            // The base method queries only on its first call; later calls return the list it kept,
            // so the transaction then does no database work.
            List<SearchEntry> _result = super.getAllUsingCache();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void ensureCapacity() {
        // The shared statement is acquired before the transaction and released after it ends, in
        // finally, so it goes back even if the delete throws.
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
    public List<SearchEntry> getAll() {
        final String _sql = "SELECT * FROM searches ORDER BY time";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("start");
            final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("end");
            final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            // The list is sized to the row count up front, and an empty table gives an empty list,
            // never null.
            final List<SearchEntry> _result = new ArrayList<SearchEntry>(_cursor.getCount());
            // moveToNext starts before the first row, so the loop visits each row exactly once.
            while (_cursor.moveToNext()) {
                final SearchEntry _item;
                _item = new SearchEntry();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item.setId(_tmpId);
                final Place _tmpStart;
                final byte[] _tmp;
                _tmp = _cursor.getBlob(_cursorIndexOfStart);
                _tmpStart = Converters.bytesToPlace(_tmp);
                _item.setStart(_tmpStart);
                final Place _tmpEnd;
                final byte[] _tmp_1;
                _tmp_1 = _cursor.getBlob(_cursorIndexOfEnd);
                _tmpEnd = Converters.bytesToPlace(_tmp_1);
                _item.setEnd(_tmpEnd);
                final long _tmpTime;
                _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                _item.setTime(_tmpTime);
                _result.add(_item);
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
