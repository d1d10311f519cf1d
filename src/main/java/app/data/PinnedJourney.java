/*
 * Holds one pinned journey, the search options that found it and two notification values, as
 * written to and read from the pinned table. A new entry has id 0, which the DAO's insert turns
 * into a fresh database id.
 */
package app.data;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.SearchOptions;

public class PinnedJourney {

	private long id;

	private SearchOptions searchOptions;

	private Journey journey;

	private int notifyBeforeDeparture;

	private int notifyBeforeArrival;


	/**
	 * Used for new entries. Id 0 makes the insert's nullif(?, 0) bind NULL, so the database
	 * assigns the id.
	 */
	public PinnedJourney(SearchOptions searchOptions, Journey journey, int notifyBeforeDeparture, int notifyBeforeArrival) {
		this(0, searchOptions, journey, notifyBeforeDeparture, notifyBeforeArrival);
	}

	public PinnedJourney(long id, SearchOptions searchOptions, Journey journey, int notifyBeforeDeparture, int notifyBeforeArrival) {
		// The stored journey is the result of Journey.trimmed, not the object passed in. This
		// happens both on creation and when the DAO rebuilds rows it has read.
		Journey trimmedJourney = Journey.trimmed(journey, false, false);

		this.id = id;
		this.searchOptions = searchOptions;
		this.journey = trimmedJourney;
		this.notifyBeforeDeparture = notifyBeforeDeparture;
		this.notifyBeforeArrival = notifyBeforeArrival;
	}

	public long getId() {
		return this.id;
	}

	public Journey getJourney() {
		return this.journey;
	}

	public int getNotifyBeforeArrival() {
		return this.notifyBeforeArrival;
	}

	public int getNotifyBeforeDeparture() {
		return this.notifyBeforeDeparture;
	}

	public SearchOptions getSearchOptions() {
		return this.searchOptions;
	}

}
