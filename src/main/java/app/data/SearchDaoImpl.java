package app.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchDaoImpl extends SearchHistoryDao {

	private final RoomDatabase database;

	private final EntityInsertionAdapter insertionAdapter;

	private final SharedSQLiteStatement trimStatement;


	public SearchDaoImpl(RoomDatabase database) {
		this.database = database;

		this.insertionAdapter = new EntityInsertionAdapter<SearchHistoryEntry>(database) {
			public String createQuery() {
				// An id of 0 is bound as NULL, so SQLite assigns a new rowid.
				return "INSERT OR ABORT INTO `searches` (`id`,`start`,`end`,`time`) VALUES (nullif(?, 0),?,?,?)";
			}

			public void bind(SupportSQLiteStatement stmt, SearchHistoryEntry value) {
				stmt.bindLong(1, value.getId());
				byte[] _tmp = ByteCodec.placeToBytes(value.getStart());
				if (_tmp == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindBlob(2, _tmp);
				}
				byte[] _tmp_1 = ByteCodec.placeToBytes(value.getEnd());
				if (_tmp_1 == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindBlob(3, _tmp_1);
				}
				stmt.bindLong(4, value.getTime());
			}
		};
		this.trimStatement = new SharedSQLiteStatement(database) {
			public String createQuery() {
				return "DELETE FROM searches WHERE id NOT IN (SELECT id FROM searches ORDER BY id DESC LIMIT 100)";
			}
		};
	}

	// Type converters this DAO requires
	public static List getRequiredConverters() {
		return Collections.emptyList();
	}

	public void insert(SearchHistoryEntry entry) {
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(entry);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	public void trim() {
		this.database.assertNotSuspendingTransaction();
		final SupportSQLiteStatement _stmt = this.trimStatement.acquire();
		this.database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.trimStatement.release(_stmt);
		}
	}

	public List<SearchHistoryEntry> loadAll() {
		// Newest first, the order in which addEntry puts new entries into the cached copy.
		final String _sql = "SELECT * FROM searches ORDER BY id DESC";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.database.assertNotSuspendingTransaction();
		Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
			final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
			final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
			final List<SearchHistoryEntry> _result = new ArrayList<SearchHistoryEntry>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final SearchHistoryEntry _item = new SearchHistoryEntry();
				_item.setId(_cursor.getLong(_cursorIndexOfId));
				_item.setStart(ByteCodec.placeFromBytes(_cursor.isNull(_cursorIndexOfStart) ? null : _cursor.getBlob(_cursorIndexOfStart)));
				_item.setEnd(ByteCodec.placeFromBytes(_cursor.isNull(_cursorIndexOfEnd) ? null : _cursor.getBlob(_cursorIndexOfEnd)));
				_item.setTime(_cursor.getLong(_cursorIndexOfTime));
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

}
