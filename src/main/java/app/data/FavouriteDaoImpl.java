/*
 * Room-backed storage of favourites in a favourites table, with the options kept as a blob through
 * ByteCodec. Each write runs in a transaction that rolls back if the work throws. toggle and
 * isFavourite run the base class's lookup-then-change logic inside one transaction. The insert and
 * delete statements are built once and reused.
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

@SuppressWarnings({ "unchecked", "deprecation" })
public final class FavouriteDaoImpl extends FavouriteDao
{
	private final RoomDatabase __db;


	private final EntityInsertionAdapter<Favourite> __insertionAdapterOfFavourite;

	private final SharedSQLiteStatement __preparedStmtOfDelete;


	public FavouriteDaoImpl(final RoomDatabase __db)
	{
		this.__db = __db;
		this.__insertionAdapterOfFavourite = new EntityInsertionAdapter<Favourite>(__db)
		{
			@Override
			public String createQuery()
			{
				// nullif turns an id of 0, the value of a Favourite that was never given an id,
				// into NULL. OR ABORT makes a constraint conflict fail the insert instead of
				// replacing the row.
				return "INSERT OR ABORT INTO `favourites` (`id`,`hash`,`options`) VALUES (nullif(?, 0),?,?)";
			}


			@Override
			public void bind(SupportSQLiteStatement statement, Favourite value)
			{
				bindValues(statement, value);
			}


			public void bindValues(final SupportSQLiteStatement stmt, final Favourite value)
			{
				// Values are bound by position, in the column order of the INSERT above; a null
				// hash or a null options blob is bound as SQL NULL.
				stmt.bindLong(1, value.getId());
				if (value.getHash() == null) {
					stmt.bindNull(2);
				}
				else {
					stmt.bindString(2, value.getHash());
				}
				final byte[] __tmp = ByteCodec.searchOptionsToBytes(value.getOptions());
				if (__tmp == null) {
					stmt.bindNull(3);
				}
				else {
					stmt.bindBlob(3, __tmp);
				}
			}
		};
		this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db)
		{
			@Override
			public String createQuery()
			{
				final String _query = "DELETE FROM favourites WHERE hash = ?";
				return _query;
			}
		};
	}


	public static List<Class<?>> getRequiredConverters()
	{
		return Collections.emptyList();
	}


	@Override
	public void insert(final Favourite favourite)
	{
		// setTransactionSuccessful is reached only if the insert does not throw; otherwise
		// endTransaction rolls the insert back.
		this.__db.assertNotSuspendingTransaction();
		this.__db.beginTransaction();
		try {
			this.__insertionAdapterOfFavourite.insert(favourite);
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
		}
	}


	@Override
	public boolean isFavourite(final SearchOptions options)
	{
		this.__db.beginTransaction();
		boolean _result;
		try {
			_result = super.isFavourite(options);
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
		}
		return _result;
	}


	@Override
	public List<Favourite> getAll()
	{
		// Rows come back in descending id order.
		final String _sql = "SELECT * FROM favourites ORDER BY id DESC";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
		try {
			// Columns are found by name, so SELECT * keeps working if the column order changes; a
			// missing column throws.
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
			final int _cursorIndexOfOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
			final List<Favourite> _result = new ArrayList<Favourite>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final Favourite _item;
				final String _tmpHash;
				if (_cursor.isNull(_cursorIndexOfHash)) {
					_tmpHash = null;
				}
				else {
					_tmpHash = _cursor.getString(_cursorIndexOfHash);
				}
				final SearchOptions _tmpOptions;
				final byte[] _tmp;
				if (_cursor.isNull(_cursorIndexOfOptions)) {
					_tmp = null;
				}
				else {
					_tmp = _cursor.getBlob(_cursorIndexOfOptions);
				}
				// A NULL options blob gives null options, since ByteCodec maps null to null.
				_tmpOptions = ByteCodec.searchOptionsFromBytes(_tmp);
				_item = new Favourite(_tmpHash, _tmpOptions);
				final long _tmpId;
				_tmpId = _cursor.getLong(_cursorIndexOfId);
				_item.setId(_tmpId);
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
	public boolean exists(final String hash)
	{
		// COUNT(*) always returns one row, so the else branch only guards an empty cursor; a count
		// of 2 still gives true.
		final String _sql = "SELECT COUNT(*) FROM favourites WHERE hash = ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		// With a null hash, hash = NULL is never true in SQL, so the count is 0 and the result is
		// false.
		if (hash == null) {
			_statement.bindNull(_argIndex);
		}
		else {
			_statement.bindString(_argIndex, hash);
		}
		this.__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
		try {
			final boolean _result;
			if (_cursor.moveToFirst()) {
				final int _tmp;
				_tmp = _cursor.getInt(0);
				_result = _tmp != 0;
			}
			else {
				_result = false;
			}
			return _result;
		}
		finally {
			_cursor.close();
			_statement.release();
		}
	}


	@Override
	public void delete(final String hash)
	{
		this.__db.assertNotSuspendingTransaction();
		final SupportSQLiteStatement _stmt = this.__preparedStmtOfDelete.acquire();
		int _argIndex = 1;
		if (hash == null) {
			_stmt.bindNull(_argIndex);
		}
		else {
			_stmt.bindString(_argIndex, hash);
		}
		// The statement is acquired and bound before the transaction starts. It is released in the
		// finally block so the shared statement can be reused even when the delete throws.
		this.__db.beginTransaction();
		try {
			_stmt.executeUpdateDelete();
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
			this.__preparedStmtOfDelete.release(_stmt);
		}
	}


	@Override
	public void toggle(final SearchOptions options)
	{
		// Wrapping super.toggle makes its exists check and the delete or insert that follows one
		// transaction; the nested transactions opened by those calls join it.
		this.__db.beginTransaction();
		try {
			super.toggle(options);
			this.__db.setTransactionSuccessful();
		}
		finally {
			this.__db.endTransaction();
		}
	}
}
