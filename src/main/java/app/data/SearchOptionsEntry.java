/*
 * Pairs a row id with a set of search options for the search_options table. save always uses id 1.
 */
package app.data;

import cz.dalretra.pubtran.domain.SearchOptions;

public class SearchOptionsEntry {

	private long id;

	private SearchOptions searchOptions;


	public SearchOptionsEntry(long id, SearchOptions searchOptions) {
		this.id = id;
		this.searchOptions = searchOptions;
	}

	public long getId() {
		return this.id;
	}

	public SearchOptions getSearchOptions() {
		return this.searchOptions;
	}

}
