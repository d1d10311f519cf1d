/*
 * Implements pinned-journey storage on Room, using hand-written SQL against the pinned table. On
 * insert, ByteCodec turns search options and journeys into blobs, and on read it decodes them
 * again. A null result from the encoder is stored as SQL NULL. Each write runs in its own
 * transaction. The insert and delete statements are built once in the constructor and reused on
 * every call.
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

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PinnedJourneyDaoImpl extends PinnedJourneyDao {

	private final RoomDatabase database;

	private final EntityInsertionAdapter insertionAdapter;

	private final SharedSQLiteStatement deleteStatement;


	public PinnedJourneyDaoImpl(RoomDatabase database) {
		this.database = database;

		this.insertionAdapter = new EntityInsertionAdapter<PinnedJourney>(database) {
			public String createQuery() {
				// INSERT OR REPLACE with nullif(?, 0). An id of 0 becomes NULL, so a new
				// autoincrement id is assigned. A nonzero id overwrites the row that has that id.
				return "INSERT OR REPLACE INTO `pinned` (`id`,`search_options`,`journey`,`notify_before_departure`,`notify_before_arrival`) VALUES (nullif(?, 0),?,?,?,?)";
			}

			// The binding order must match the column list above: 1 is id, 2 the options blob, 3
			// the journey blob, 4 and 5 the departure and arrival notify values.
			public void bind(SupportSQLiteStatement stmt, PinnedJourney value) {
				stmt.bindLong(1, value.getId());
				byte[] tmp = ByteCodec.searchOptionsToBytes(value.getSearchOptions());
				if (tmp == null) {
					stmt.bindNull(2);
				} else {
					stmt.bindBlob(2, tmp);
				}
				tmp = ByteCodec.journeyToBytes(value.getJourney());
				if (tmp == null) {
					stmt.bindNull(3);
				} else {
					stmt.bindBlob(3, tmp);
				}

				stmt.bindLong(4, value.getNotifyBeforeDeparture());
				stmt.bindLong(5, value.getNotifyBeforeArrival());
			}
		};
		this.deleteStatement = new SharedSQLiteStatement(database) {
			public String createQuery() {
				return "DELETE FROM pinned WHERE id = ?";
			}
		};
	}

	// Type converters this DAO requires
	public static List getRequiredConverters() {
		return Collections.emptyList();
	}

	@Override
	public long insert(PinnedJourney journey) {
		this.database.assertNotSuspendingTransaction();
		this.database.beginTransaction();
		try {
			// Returns the row id of the inserted or replaced row. Callers can later pass that id
			// to deleteById.
			long _result = this.insertionAdapter.insertAndReturnId(journey);
			this.database.setTransactionSuccessful();
			return _result;
		} finally {
			this.database.endTransaction();
		}
	}

	@Override
	public List<PinnedJourney> getAll() {
		final String _sql = "SELECT * FROM pinned";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		this.database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
		try {
			// Column indexes are looked up by name once, before the loop. A missing column throws
			// instead of reading the wrong data.
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfSearchOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "search_options");
			final int _cursorIndexOfJourney = CursorUtil.getColumnIndexOrThrow(_cursor, "journey");
			final int _cursorIndexOfNotifyBeforeDeparture = CursorUtil.getColumnIndexOrThrow(_cursor, "notify_before_departure");
			final int _cursorIndexOfNotifyBeforeArrival = CursorUtil.getColumnIndexOrThrow(_cursor, "notify_before_arrival");
			// Sized from the row count. An empty table yields an empty list, not null.
			final List<PinnedJourney> _result = new ArrayList<PinnedJourney>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final PinnedJourney _item;
				final long _tmpId;
				_tmpId = _cursor.getLong(_cursorIndexOfId);
				final SearchOptions _tmpSearchOptions;
				final byte[] _tmp;
				// A NULL blob is handed to ByteCodec as null, so the decoder decides what the
				// field becomes.
				if (_cursor.isNull(_cursorIndexOfSearchOptions)) {
					_tmp = null;
				} else {
					_tmp = _cursor.getBlob(_cursorIndexOfSearchOptions);
				}
				_tmpSearchOptions = ByteCodec.searchOptionsFromBytes(_tmp);
				final Journey _tmpJourney;
				final byte[] _tmp_1;
				if (_cursor.isNull(_cursorIndexOfJourney)) {
					_tmp_1 = null;
				} else {
					_tmp_1 = _cursor.getBlob(_cursorIndexOfJourney);
				}
				_tmpJourney = ByteCodec.journeyFromBytes(_tmp_1);
				final int _tmpNotifyBeforeDeparture;
				_tmpNotifyBeforeDeparture = _cursor.getInt(_cursorIndexOfNotifyBeforeDeparture);
				final int _tmpNotifyBeforeArrival;
				_tmpNotifyBeforeArrival = _cursor.getInt(_cursorIndexOfNotifyBeforeArrival);
				// Using the full constructor means every loaded journey passes through
				// Journey.trimmed again.
				_item = new PinnedJourney(_tmpId, _tmpSearchOptions, _tmpJourney, _tmpNotifyBeforeDeparture, _tmpNotifyBeforeArrival);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void deleteById(long id) {
		this.database.assertNotSuspendingTransaction();
		// The shared statement is reused between calls and is released in the finally block, even
		// when the delete fails.
		SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
		int _argIndex = 1;
		_stmt.bindLong(_argIndex, id);
		this.database.beginTransaction();
		try {
			// Deleting an id that is not present changes no rows and raises no error.
			_stmt.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			this.deleteStatement.release(_stmt);
		}
	}

}
