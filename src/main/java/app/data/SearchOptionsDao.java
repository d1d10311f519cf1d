/*
 * Keeps the last used search options as one stored entry. save always writes id 1, and the
 * replacing insert makes each save overwrite the previous one. loadLatestOptions returns those
 * options, or null when nothing has been saved.
 */
package app.data;

import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.SearchOptions;

public abstract class SearchOptionsDao {

	public static SearchOptionsDao get() {
		return AppDatabase.getInstance().searchOptionsDao();
	}


	public void save(SearchOptions options) {
		SearchOptionsEntry optionsEntry = new SearchOptionsEntry(1, options);
		insert(optionsEntry);
	}

	public abstract void insert(SearchOptionsEntry optionsEntry);

	public abstract SearchOptionsEntry loadLatest();

	public SearchOptions loadLatestOptions() {
		SearchOptionsEntry optionsEntry = loadLatest();
		return optionsEntry == null ? null : optionsEntry.getSearchOptions();
	}

}
