/*
 * Declares storage of search history entries that keeps only the newest ones, and hands out random
 * ids for new entries. insertAndTrim adds an entry and then trims.
 */
package app.data;

import cz.dalretra.pubtran.db.AppDatabase;

import java.util.List;
import java.util.Random;

public abstract class HistoryDao
{

	private static final Random random = new Random();

	public static HistoryDao getInstance()
	{
		return AppDatabase.getInstance().historyDao();
	}


	public static long nextId()
	{
		// Ids are random 64-bit values and are not checked against existing rows.
		return random.nextLong();
	}


	public abstract void insert(HistoryEntry entry);

	public abstract List<HistoryEntry> getAll();

	public abstract HistoryEntry getById(long id);

	public abstract void delete(HistoryEntry entry);

	// Keeps only the 15 most recent entries.
	public abstract void trim();

	public void insertAndTrim(HistoryEntry entry)
	{
		insert(entry);
		trim();
	}

	public abstract void deleteAll();
}
