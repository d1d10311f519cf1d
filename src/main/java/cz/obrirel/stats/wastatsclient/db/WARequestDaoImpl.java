/*
 * Runs the SQL behind WARequestDao against the Room database it is given. Each write takes place
 * inside a database transaction. Fixed statements are compiled once and shared through
 * SharedSQLiteStatement, which is acquired before and released after each use. Reads acquire a
 * pooled RoomSQLiteQuery and close the cursor and release the query in finally blocks. The
 * ascending id order in the queries gives the oldest-first behaviour that callers rely on.
 */
package cz.obrirel.stats.wastatsclient.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-style DAO of the WARequest table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WARequestDaoImpl extends WARequestDao {

	private final RoomDatabase database;

	// Compiles the insert once and binds each entity into it through bind.
	private final EntityInsertionAdapter insertionAdapter;

	private final SharedSQLiteStatement deleteAllStatement;

	private final SharedSQLiteStatement deleteOldestStatement;


	public WARequestDaoImpl(RoomDatabase database) {
		this.database = database;

		this.insertionAdapter = new EntityInsertionAdapter<WARequest>(database) {
			public String createQuery() {
				// nullif turns the placeholder id 0 of a new WARequest into NULL, so SQLite
				// assigns the next id. With INSERT OR ABORT, a duplicate id throws instead of
				// replacing a row.
				return "INSERT OR ABORT INTO `WARequest` (`id`,`header`,`action`) VALUES (nullif(?, 0),?,?)";
			}

			public void bind(SupportSQLiteStatement stmt, WARequest value) {
				stmt.bindLong(1, value.getId());
				stmt.bindString(2, value.getHeader());
				stmt.bindString(3, value.getAction());
			}
		};
		this.deleteAllStatement = new SharedSQLiteStatement(database) {
			public String createQuery() {
				return "DELETE FROM WARequest";
			}
		};
		this.deleteOldestStatement = new SharedSQLiteStatement(database) {
			public String createQuery() {
				// The subquery picks the oldest ids. Example: with ids 5, 6 and 9 and count 2,
				// rows 5 and 6 go. SQLite treats a negative LIMIT as no limit, so a negative count
				// deletes every row.
				return "DELETE FROM WARequest WHERE id IN (SELECT id FROM WARequest ORDER BY id ASC LIMIT ?)";
			}
		};
	}

	// Type converters this DAO requires
	public static List getRequiredConverters() {
		// The static list is read by WADatabase_Impl.getRequiredTypeConverters.
		return Collections.emptyList();
	}

	@Override
	public void addRequest(WARequest request) {
		// Blocking calls are rejected inside a suspending transaction.
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			this.insertionAdapter.insert(request);
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public int getRequestCount() {
		final String _sql = "SELECT COUNT(*) FROM WARequest";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			// COUNT(*) always returns one row, even for an empty table. The 0 fallback covers a
			// cursor with no row.
			return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void deleteAllRequests() {
		this.database.assertNotSuspendingTransaction();
		SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
		this.database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// The statement is released only after the transaction ends, so another caller cannot
			// take it while it is still running.
			this.deleteAllStatement.release(_stmt);
		}
	}

	@Override
	public int deleteRequests(int count) {
		this.database.assertNotSuspendingTransaction();
		SupportSQLiteStatement _stmt = this.deleteOldestStatement.acquire();
		_stmt.bindLong(1, count);
		this.database.beginTransaction();
		try {
			// The number of rows actually deleted, which is less than count when the table holds
			// fewer rows.
			final int _result = _stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
			return _result;
		} finally {
			this.database.endTransaction();
			this.deleteOldestStatement.release(_stmt);
		}
	}

	@Override
	public List<WARequest> listRequests(int limit) {
		final String _sql = "SELECT * FROM WARequest ORDER BY id ASC LIMIT ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		// The limit is bound, not concatenated, and a negative value returns all rows.
		_statement.bindLong(1, limit);
		this.database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			// The indices are looked up once by name. A column missing from the result throws
			// instead of reading the wrong field.
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "header");
			final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
			final List<WARequest> _result = new ArrayList<WARequest>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				_result.add(new WARequest(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfHeader), _cursor.getString(_cursorIndexOfAction)));
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	// Deletes exactly the given rows, typically ones read earlier by listRequests.
	@Override
	public void deleteRequests(List<Long> ids) {
		this.database.assertNotSuspendingTransaction();
		final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
		_stringBuilder.append("DELETE FROM WARequest WHERE id IN (");
		// One placeholder per id. Example: three ids build IN (?,?,?), bound in list order
		// starting at index 1.
		StringUtil.appendPlaceholders(_stringBuilder, ids.size());
		_stringBuilder.append(")");
		// Compiled on every call, because the number of placeholders depends on the list size.
		final SupportSQLiteStatement _stmt = this.database.compileStatement(_stringBuilder.toString());
		int _argIndex = 1;
		for (Long _item : ids) {
			_stmt.bindLong(_argIndex, _item);
			_argIndex++;
		}
		this.database.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

}
