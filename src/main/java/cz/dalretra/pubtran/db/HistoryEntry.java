/*
 * Holds one search history record mapped to the history table: the search time, two integers
 * stored as first_visible_item and first_item_offset, the resulting journeys and the search
 * options. The DAO stores the two object fields as blobs. Plain getters and setters expose every
 * field, and the DAO builds instances through the six-argument constructor.
 */
package cz.dalretra.pubtran.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.List;

@Entity(tableName = "history")
public class HistoryEntry {
	/**
	 * The primary key is not generated, so the caller must choose the id; saving with an existing
	 * id replaces that row.
	 */
	@PrimaryKey
	private long id;

	@ColumnInfo(name = "search_time")
	private long searchTime;

	@ColumnInfo(name = "first_visible_item")
	private int firstVisibleItem;
	@ColumnInfo(name = "first_item_offset")
	private int firstItemOffset;

	/**
	 * May be null, as in entries read by getAllTrimmed, which skips this column.
	 */
	@ColumnInfo(name = "journeys")
	private List<Journey> journeys;

	@ColumnInfo(name = "search_options")
	private SearchOptions searchOptions;

	public HistoryEntry(final long id, final long searchTime, final int firstVisibleItem, final int firstItemOffset,
	                    final List<Journey> journeys, final SearchOptions searchOptions) {
		this.id = id;
		this.searchTime = searchTime;
		this.firstVisibleItem = firstVisibleItem;
		this.firstItemOffset = firstItemOffset;
		this.journeys = journeys;
		this.searchOptions = searchOptions;
	}

	public long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getSearchTime() {
		return this.searchTime;
	}

	public void setSearchTime(final long searchTime) {
		this.searchTime = searchTime;
	}

	public int getFirstVisibleItem() {
		return this.firstVisibleItem;
	}

	public void setFirstVisibleItem(final int firstVisibleItem) {
		this.firstVisibleItem = firstVisibleItem;
	}

	public int getFirstItemOffset() {
		return this.firstItemOffset;
	}

	public void setFirstItemOffset(final int firstItemOffset) {
		this.firstItemOffset = firstItemOffset;
	}

	public List<Journey> getJourneys() {
		return this.journeys;
	}

	public void setJourneys(final List<Journey> journeys) {
		this.journeys = journeys;
	}

	public SearchOptions getSearchOptions() {
		return this.searchOptions;
	}

	public void setSearchOptions(final SearchOptions searchOptions) {
		this.searchOptions = searchOptions;
	}
}
