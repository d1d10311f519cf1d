/*
 * Implements search-options storage on Room against the search_options table, encoding the options
 * to a blob through ByteCodec. save wraps insert in a transaction, and loadLatestOptions does the
 * same for loadLatest. insert opens its own nested transaction, while loadLatest runs a plain
 * query.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchOptionsDaoImpl extends SearchOptionsDao {

	private final RoomDatabase database;

	private final EntityInsertionAdapter insertionAdapter;


	public SearchOptionsDaoImpl(RoomDatabase database) {
		this.database = database;

		this.insertionAdapter = new EntityInsertionAdapter<SearchOptionsEntry>(database) {
			public String createQuery() {
				// INSERT OR REPLACE binds the id directly, with no nullif. Id 1 from save
				// therefore replaces the existing row with that id instead of adding a new one.
				return "INSERT OR REPLACE INTO `search_options` (`id`,`search_options`) VALUES (?,?)";
			}

			// A null encoding is stored as SQL NULL, which loadLatest later passes back to
			// ByteCodec as null.
			public void bind(SupportSQLiteStatement stmt, SearchOptionsEntry value) {
				stmt.bindLong(1, value.getId());
				byte[] _tmp = ByteCodec.searchOptionsToBytes(value.getSearchOptions());
				if (_tmp == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindBlob(2, _tmp);
				}
			}
		};
	}

	// Type converters this DAO requires
	public static List getRequiredConverters() {
		return Collections.emptyList();
	}

	public void save(SearchOptions options) {
		this.database.beginTransaction();
		try {
			super.save(options);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	public void insert(SearchOptionsEntry optionsEntry) {
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(optionsEntry);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	public SearchOptionsEntry loadLatest() {
		// There is no ORDER BY, so the result is whichever row SQLite returns first. That is the
		// single row when only save writes to this table.
		final String _sql = "SELECT * FROM search_options LIMIT 1";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.database.assertNotSuspendingTransaction();
		Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfSearchOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "search_options");
			final SearchOptionsEntry _result;
			// An empty table gives null, and loadLatestOptions then returns null as well.
			if (_cursor.moveToFirst()) {
				final long _tmpId;
				_tmpId = _cursor.getLong(_cursorIndexOfId);
				final SearchOptions _tmpSearchOptions;
				final byte[] _tmp;
				if (_cursor.isNull(_cursorIndexOfSearchOptions)) {
					_tmp = null;
				} else {
					_tmp = _cursor.getBlob(_cursorIndexOfSearchOptions);
				}
				_tmpSearchOptions = ByteCodec.searchOptionsFromBytes(_tmp);
				_result = new SearchOptionsEntry(_tmpId, _tmpSearchOptions);
			} else {
				_result = null;
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	// Reads inside a transaction, while the base method unwraps the options from the entry.
	public SearchOptions loadLatestOptions() {
		this.database.beginTransaction();
		try {
			SearchOptions options = super.loadLatestOptions();
			this.database.setTransactionSuccessful();
			return options;
		} finally {
			this.database.endTransaction();
		}
	}

}
