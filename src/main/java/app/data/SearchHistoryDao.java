/*
 * Records searched start and end pairs and, once loaded, serves them from a static in-memory list.
 * addEntry first writes the entry and trims the table. It then mirrors the entry at the front of
 * the list and drops the last element when the list grows past 100. getHistory reads the database
 * only while the list is still null.
 */
package app.data;

import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Place;

import java.util.List;

public abstract class SearchHistoryDao {

	/**
	 * Static, so it is shared by every instance. It stays null until getHistory first loads it.
	 */
	private static List<SearchHistoryEntry> cachedHistory;

	public static SearchHistoryDao get() {
		return AppDatabase.getInstance().searchDao();
	}


	public abstract void insert(SearchHistoryEntry entry);

	public abstract List<SearchHistoryEntry> loadAll();

	public abstract void trim();

	public void addEntry(Place start, Place end, long time) {
		SearchHistoryEntry searchHistoryEntry = new SearchHistoryEntry(start, end, time);
		insert(searchHistoryEntry);
		trim();
		// Before the first getHistory call there is no list to update, and the later load reads
		// the new row from the database.
		if (cachedHistory != null) {
			cachedHistory.add(0, searchHistoryEntry);
			// Example: at 100 entries, adding one gives 101, and the oldest entry at the end is
			// removed.
			if (cachedHistory.size() > 100) {
				cachedHistory.remove(cachedHistory.size() - 1);
			}
		}
	}

	public List<SearchHistoryEntry> getHistory() {
		if (cachedHistory == null) {
			cachedHistory = loadAll();
		}
		return cachedHistory;
	}

}
