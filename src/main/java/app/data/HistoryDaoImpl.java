/*
 * Room-backed storage of history entries in a history table, with search options and results kept
 * as blobs through ByteCodec. Each write runs in a transaction that rolls back if it throws, and
 * insertAndTrim wraps the insert and the trim in one outer transaction. getAll reads a light list
 * without the results blob, while getById loads a full row by id. The insert, delete, trim and
 * delete-all statements are built once in the constructor and reused.
 */
package app.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({ "unchecked", "deprecation" })
public final class HistoryDaoImpl extends HistoryDao
{
	private final RoomDatabase __db;


	private final EntityInsertionAdapter<HistoryEntry> __insertionAdapterOfHistoryEntry;

	private final EntityDeletionOrUpdateAdapter<HistoryEntry> __deletionAdapterOfHistoryEntry;

	private final SharedSQLiteStatement __preparedStmtOfTrim;

	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;


	public HistoryDaoImpl(final RoomDatabase __db)
	{
		this.__db = __db;
		this.__insertionAdapterOfHistoryEntry = new EntityInsertionAdapter<HistoryEntry>(__db)
		{
			@Override
			public String createQuery()
			{
				// OR REPLACE means that an insert with an id already in the table replaces that
				// row rather than failing.
				final String _query = "INSERT OR REPLACE INTO `history` (`id`,`search_time`,`first_visible_item`,`first_item_offset`,`search_options`,`results`) VALUES (?,?,?,?,?,?)";
				return _query;
			}


			@Override
			public void bind(SupportSQLiteStatement statement, HistoryEntry value)
			{
				bindValues(statement, value);
			}


			public void bindValues(final SupportSQLiteStatement stmt, final HistoryEntry value)
			{
				// Values are bound by position in the column order of the INSERT; null options or
				// null results become SQL NULL.
				stmt.bindLong(1, value.getId());
				stmt.bindLong(2, value.getSearchTime());
				stmt.bindLong(3, value.getFirstVisibleItem());
				stmt.bindLong(4, value.getFirstItemOffset());
				final byte[] __tmp = ByteCodec.searchOptionsToBytes(value.getSearchOptions());
				if (__tmp == null) {
					stmt.bindNull(5);
				}
				else {
					stmt.bindBlob(5, __tmp);
				}
				final byte[] __tmp_1 = ByteCodec.resultsToBytes(value.getResults());
				if (__tmp_1 == null) {
					stmt.bindNull(6);
				}
				else {
					stmt.bindBlob(6, __tmp_1);
				}
			}
		};
		this.__deletionAdapterOfHistoryEntry = new EntityDeletionOrUpdateAdapter<HistoryEntry>(__db)
		{
			@Override
			public String createQuery()
			{
				// Rows are deleted by id alone; the other fields of the entry passed in are not
				// read.
				final String _query = "DELETE FROM `history` WHERE `id` = ?";
				return _query;
			}


			@Override
			public void bind(SupportSQLiteStatement statement, HistoryEntry value)
			{
				bindValues(statement, value);
			}


			public void bindValues(SupportSQLiteStatement stmt, HistoryEntry value)
			{
				stmt.bindLong(1, value.getId());
			}
		};
		this.__preparedStmtOfTrim = new SharedSQLiteStatement(__db)
		{
			@Override
			public String createQuery()
			{
				// The subquery picks the 15 ids with the latest search_time, and every other row
				// is deleted. With 17 rows the 2 oldest go; with 15 or fewer nothing changes.
				final String _query = "DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY search_time DESC LIMIT 15)";
				return _query;
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db)
		{
			@Override
			public String createQuery()
			{
				final String _query = "DELETE FROM history";
				return _query;
			}
		};
	}


	public static List<Class<?>> getRequiredConverters()
	{
		return Collections.emptyList();
	}


	@Override
	public void insert(final HistoryEntry entry)
	{
		// The insert commits only if it does not throw; otherwise endTransaction rolls it back.
		this.__db.assertNotSuspendingTransaction();
		this.__db.beginTransaction();
		try {
			this.__insertionAdapterOfHistoryEntry.insert(entry);
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
		}
	}


	@Override
	public void insertAndTrim(final HistoryEntry entry)
	{
		// One outer transaction around insert and trim means the new row and the trim commit
		// together or not at all; the inner transactions opened by insert and trim join this one.
		this.__db.beginTransaction();
		try {
			super.insertAndTrim(entry);
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
		}
	}


	@Override
	public void delete(final HistoryEntry entry)
	{
		this.__db.assertNotSuspendingTransaction();
		this.__db.beginTransaction();
		try {
			// handle runs the delete statement bound with this entry's id.
			this.__deletionAdapterOfHistoryEntry.handle(entry);
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
		}
	}


	@Override
	public void trim()
	{
		this.__db.assertNotSuspendingTransaction();
		// The shared statement is acquired before the transaction and released in finally, so it
		// returns for reuse even when the delete throws.
		final SupportSQLiteStatement _stmt = this.__preparedStmtOfTrim.acquire();
		this.__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
			this.__preparedStmtOfTrim.release(_stmt);
		}
	}


	@Override
	public void deleteAll()
	{
		this.__db.assertNotSuspendingTransaction();
		// Removes every row, using the same acquire, transaction and release order as trim.
		final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
		this.__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
			this.__preparedStmtOfDeleteAll.release(_stmt);
		}
	}


	@Override
	public List<HistoryEntry> getAll()
	{
		// The results column is left out, so every listed entry has null results, and getById is
		// what loads them; entries come newest search_time first.
		final String _sql = "SELECT id, first_visible_item, first_item_offset, search_time, search_options FROM history ORDER BY search_time DESC";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
		try {
			final List<HistoryEntry> _result = new ArrayList<HistoryEntry>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final HistoryEntry _item;
				_item = new HistoryEntry();
				final long _tmpId;
				// Columns are read by position, 0 to 4 in the order of the SELECT list, so
				// changing that list means changing these indices too.
				_tmpId = _cursor.getLong(0);
				_item.setId(_tmpId);
				final int _tmpFirstVisibleItem;
				_tmpFirstVisibleItem = _cursor.getInt(1);
				_item.setFirstVisibleItem(_tmpFirstVisibleItem);
				final int _tmpFirstItemOffset;
				_tmpFirstItemOffset = _cursor.getInt(2);
				_item.setFirstItemOffset(_tmpFirstItemOffset);
				final long _tmpSearchTime;
				_tmpSearchTime = _cursor.getLong(3);
				_item.setSearchTime(_tmpSearchTime);
				final SearchOptions _tmpSearchOptions;
				final byte[] _tmp;
				// A NULL options blob gives null options, as ByteCodec maps null to null.
				if (_cursor.isNull(4)) {
					_tmp = null;
				}
				else {
					_tmp = _cursor.getBlob(4);
				}
				_tmpSearchOptions = ByteCodec.searchOptionsFromBytes(_tmp);
				_item.setSearchOptions(_tmpSearchOptions);
				_result.add(_item);
			}
			return _result;
		}
		finally {
			_cursor.close();
			_statement.release();
		}
	}


	@Override
	public HistoryEntry getById(final long id)
	{
		// Columns are looked up by name here, since SELECT * fixes no order; a missing column
		// throws.
		final String _sql = "SELECT * FROM history WHERE id = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, id);
		this.__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfSearchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "search_time");
			final int _cursorIndexOfFirstVisibleItem = CursorUtil.getColumnIndexOrThrow(_cursor, "first_visible_item");
			final int _cursorIndexOfFirstItemOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "first_item_offset");
			final int _cursorIndexOfSearchOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "search_options");
			final int _cursorIndexOfResults = CursorUtil.getColumnIndexOrThrow(_cursor, "results");
			final HistoryEntry _result;
			// Only the first matching row is read; with no match the result is null.
			if (_cursor.moveToFirst()) {
				_result = new HistoryEntry();
				final long _tmpId;
				_tmpId = _cursor.getLong(_cursorIndexOfId);
				_result.setId(_tmpId);
				final long _tmpSearchTime;
				// Fields are set through setters after the no-argument constructor, because the
				// other constructor derives options from results.
				_tmpSearchTime = _cursor.getLong(_cursorIndexOfSearchTime);
				_result.setSearchTime(_tmpSearchTime);
				final int _tmpFirstVisibleItem;
				_tmpFirstVisibleItem = _cursor.getInt(_cursorIndexOfFirstVisibleItem);
				_result.setFirstVisibleItem(_tmpFirstVisibleItem);
				final int _tmpFirstItemOffset;
				_tmpFirstItemOffset = _cursor.getInt(_cursorIndexOfFirstItemOffset);
				_result.setFirstItemOffset(_tmpFirstItemOffset);
				final SearchOptions _tmpSearchOptions;
				final byte[] _tmp;
				if (_cursor.isNull(_cursorIndexOfSearchOptions)) {
					_tmp = null;
				}
				else {
					_tmp = _cursor.getBlob(_cursorIndexOfSearchOptions);
				}
				_tmpSearchOptions = ByteCodec.searchOptionsFromBytes(_tmp);
				_result.setSearchOptions(_tmpSearchOptions);
				final Results _tmpResults;
				final byte[] _tmp_1;
				if (_cursor.isNull(_cursorIndexOfResults)) {
					_tmp_1 = null;
				}
				else {
					_tmp_1 = _cursor.getBlob(_cursorIndexOfResults);
				}
				// Results are decoded only here; getAll skips them.
				_tmpResults = ByteCodec.resultsFromBytes(_tmp_1);
				_result.setResults(_tmpResults);
			}
			else {
				_result = null;
			}
			return _result;
		}
		finally {
			// The cursor and query are released even if decoding a blob throws.
			_cursor.close();
			_statement.release();
		}
	}
}
