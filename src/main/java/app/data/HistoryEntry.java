/*
 * Holds one history entry: when the search ran, its options and results, and two ints for the
 * first visible item and its offset. The DAO fills it through the no-argument constructor and
 * setters.
 */
package app.data;

import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.SearchOptions;

public class HistoryEntry
{

	private long id;
	private long searchTime;

	private int firstVisibleItem;
	private int firstItemOffset;
	private SearchOptions searchOptions;
	private Results results;

	/**
	 * Used by the DAO, which fills every field through the setters.
	 */
	public HistoryEntry()
	{
	}

	public HistoryEntry(final long id, final long searchTime, final int firstVisibleItem, final int firstItemOffset,
			final Results results)
	{
		this.id = id;
		this.searchTime = searchTime;
		this.firstVisibleItem = firstVisibleItem;
		this.firstItemOffset = firstItemOffset;
		this.results = results;
		// Options are taken from the results, so results must not be null; passing null throws
		// NullPointerException here.
		this.searchOptions = this.results.getOptions();
	}

	public int getFirstItemOffset()
	{
		return this.firstItemOffset;
	}


	public int getFirstVisibleItem()
	{
		return this.firstVisibleItem;
	}


	public long getId()
	{
		return this.id;
	}


	public Results getResults()
	{
		return this.results;
	}


	public SearchOptions getSearchOptions()
	{
		return this.searchOptions;
	}


	public long getSearchTime()
	{
		return this.searchTime;
	}


	public void setFirstItemOffset(int firstItemOffset)
	{
		this.firstItemOffset = firstItemOffset;
	}


	public void setFirstVisibleItem(int firstVisibleItem)
	{
		this.firstVisibleItem = firstVisibleItem;
	}


	public void setId(long id)
	{
		this.id = id;
	}


	/**
	 * This setter does not update searchOptions; only the five-argument constructor derives
	 * options from results.
	 */
	public void setResults(Results results)
	{
		this.results = results;
	}


	public void setSearchOptions(SearchOptions options)
	{
		this.searchOptions = options;
	}


	public void setSearchTime(long searchTime)
	{
		this.searchTime = searchTime;
	}
}
