/*
 * Implements the result cache on Room against the result_cache table. options_hash holds the key
 * string and bytes holds the journeys encoded by ByteCodec. store and findCached wrap the
 * base-class logic in a transaction, so the insert and the prune in store commit or roll back
 * together. insert and deleteOld open nested transactions inside it. queryCached returns at most
 * one row, the newest match, or null.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ResultCacheDaoImpl extends ResultCacheDao {

	private final RoomDatabase database;

	private final EntityInsertionAdapter insertionAdapter;

	private final SharedSQLiteStatement deleteStatement;


	public ResultCacheDaoImpl(RoomDatabase database) {
		this.database = database;

		this.insertionAdapter = new EntityInsertionAdapter<ResultCacheEntry>(database) {
			public String createQuery() {
				// INSERT OR ABORT. nullif turns id 0 into NULL, so each stored entry gets a new
				// id. A clash on an explicit id aborts instead of replacing the row.
				return "INSERT OR ABORT INTO `result_cache` (`id`,`options_hash`,`search_time`,`start_time`,`end_time`,`bytes`) VALUES (nullif(?, 0),?,?,?,?,?)";
			}

			public void bind(SupportSQLiteStatement stmt, ResultCacheEntry value) {
				stmt.bindLong(1, value.getId());
				if (value.getKey() == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindString(2, value.getKey());
				}
				stmt.bindLong(3, value.getSearchTime());
				stmt.bindLong(4, value.getStartTime());
				stmt.bindLong(5, value.getEndTime());
				byte[] _tmp = ByteCodec.journeysToBytes(value.getJourneys());
				if (_tmp == null) {
					stmt.bindNull(6);
				} else {
					stmt.bindBlob(6, _tmp);
				}
			}
		};
		// Built once here and reused through acquire and release in deleteOld.
		this.deleteStatement = new SharedSQLiteStatement(database) {
			public String createQuery() {
				// Keeps only the 20 cache rows with the latest search_time.
				return "DELETE FROM result_cache WHERE id NOT IN (SELECT id FROM result_cache ORDER BY search_time DESC LIMIT 20)";
			}
		};
	}

	// Type converters this DAO requires
	public static List getRequiredConverters() {
		return Collections.emptyList();
	}

	// Opens its own transaction, which nests inside the one started by store.
	public void insert(ResultCacheEntry resultCacheEntry) {
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(resultCacheEntry);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	public void deleteOld() {
		this.database.assertNotSuspendingTransaction();
		final SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
		this.database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.deleteStatement.release(_stmt);
		}
	}

	// Runs the key building and the query in one transaction, while the base class does the work.
	public ResultCacheEntry findCached(SearchOptions options) {
		this.database.beginTransaction();
		try {
			ResultCacheEntry entry = super.findCached(options);
			this.database.setTransactionSuccessful();
			return entry;
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public ResultCacheEntry queryCached(String key, long minSearchTime, long time) {
		// A row matches when its key is equal, it was stored after minSearchTime, and start_time
		// <= time <= end_time. The newest match wins. Example: rows covering 100–500 stored at
		// 9,000 and 9,500 both match a request for 300, and the row from 9,500 is returned.
		final String _sql = "SELECT * FROM result_cache WHERE options_hash = ? AND search_time > ? AND start_time <= ? AND ? <= end_time ORDER BY search_time DESC LIMIT 1";
		// The pooled query is acquired for four arguments and released in the finally block.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
		int _argIndex = 1;
		if (key == null) {
			_statement.bindNull(_argIndex);
		} else {
			_statement.bindString(_argIndex, key);
		}
		_argIndex = 2;
		_statement.bindLong(_argIndex, minSearchTime);
		_argIndex = 3;
		// time is bound twice, once for each side of the range check.
		_statement.bindLong(_argIndex, time);
		_argIndex = 4;
		_statement.bindLong(_argIndex, time);
		this.database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "options_hash");
			final int _cursorIndexOfSearchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "search_time");
			final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
			final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
			final int _cursorIndexOfJourneys = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes");
			final ResultCacheEntry _result;
			// No matching row gives null, which findCached passes on as a cache miss.
			if (_cursor.moveToFirst()) {
				_result = new ResultCacheEntry();
				_result.setId(_cursor.getLong(_cursorIndexOfId));
				_result.setKey(_cursor.isNull(_cursorIndexOfKey) ? null : _cursor.getString(_cursorIndexOfKey));
				_result.setSearchTime(_cursor.getLong(_cursorIndexOfSearchTime));
				_result.setStartTime(_cursor.getLong(_cursorIndexOfStartTime));
				_result.setEndTime(_cursor.getLong(_cursorIndexOfEndTime));
				List _tmpJourneys;
				final byte[] _tmp;
				if (_cursor.isNull(_cursorIndexOfJourneys)) {
					_tmp = null;
				} else {
					_tmp = _cursor.getBlob(_cursorIndexOfJourneys);
				}
				_tmpJourneys = ByteCodec.journeysFromBytes(_tmp);
				_result.setJourneys(_tmpJourneys);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	// Encloses both insert and deleteOld. An exception in either leaves this transaction unmarked,
	// so both are rolled back.
	public void store(ArrayList journeys, SearchOptions options) {
		this.database.beginTransaction();
		try {
			super.store(journeys, options);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

}
