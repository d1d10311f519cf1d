/*
 * Holds one pinned journey mapped to the pinned table: the search options it came from, the
 * journey itself and two integer notify settings. Both constructors store what Journey.trimmed
 * returns rather than the journey passed in. Since the DAO reads rows back through the
 * five-argument constructor, a loaded journey passes through trimming again.
 */
package cz.dalretra.pubtran.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;

@Entity(tableName = "pinned")
public class PinnedJourneyEntry {
	/**
	 * An id of 0 means the entry is not yet stored: the DAO's insert turns 0 into NULL, so SQLite
	 * assigns a new id.
	 */
	@PrimaryKey(autoGenerate = true)
	private long id;

	@ColumnInfo(name = "search_options")
	private SearchOptions searchOptions;

	@ColumnInfo(name = "journey")
	private Journey journey;

	@ColumnInfo(name = "notify_before_departure")
	private int notifyBeforeDeparture;
	@ColumnInfo(name = "notify_before_arrival")
	private int notifyBeforeArrival;

	public PinnedJourneyEntry(final long id, final SearchOptions searchOptions, final Journey journey,
	                          final int notifyBeforeDeparture, final int notifyBeforeArrival) {
		// trim the journey
		final Journey trimmedJourney = Journey.trimmed(journey, false, false);

		this.id = id;
		this.searchOptions = searchOptions;
		this.journey = trimmedJourney;
		this.notifyBeforeDeparture = notifyBeforeDeparture;
		this.notifyBeforeArrival = notifyBeforeArrival;
	}

	/**
	 * Used for new pins; passing id 0 lets the database pick an id on insert.
	 */
	@Ignore
	public PinnedJourneyEntry(final SearchOptions searchOptions, final Journey journey,
	                          final int notifyBeforeDeparture, final int notifyBeforeArrival) {
		this(0, searchOptions, journey, notifyBeforeDeparture, notifyBeforeArrival);
	}

	public long getId() {
		return this.id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public SearchOptions getSearchOptions() {
		return this.searchOptions;
	}

	public void setSearchOptions(final SearchOptions searchOptions) {
		this.searchOptions = searchOptions;
	}

	public Journey getJourney() {
		return this.journey;
	}

	/**
	 * Unlike the constructors, this setter stores the journey as given, without trimming it.
	 */
	public void setJourney(final Journey journey) {
		this.journey = journey;
	}

	public int getNotifyBeforeArrival() {
		return this.notifyBeforeArrival;
	}

	public void setNotifyBeforeArrival(final int notifyBeforeArrival) {
		this.notifyBeforeArrival = notifyBeforeArrival;
	}

	public int getNotifyBeforeDeparture() {
		return this.notifyBeforeDeparture;
	}

	public void setNotifyBeforeDeparture(final int notifyBeforeDeparture) {
		this.notifyBeforeDeparture = notifyBeforeDeparture;
	}
}
