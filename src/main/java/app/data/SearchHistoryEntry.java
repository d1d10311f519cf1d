/*
 * Holds one search-history row: start and end places, a time value, and an id that stays 0 until
 * set. The no-argument constructor with setters fills it when rows are read. The three-argument
 * constructor builds new entries for addEntry.
 */
package app.data;

import cz.dalretra.pubtran.domain.Place;

public class SearchHistoryEntry {

	private long id = 0;

	private Place start;

	private Place end;

	private long time;


	public SearchHistoryEntry() {
	}

	public SearchHistoryEntry(Place start, Place end, long time) {
		this.start = start;
		this.end = end;
		this.time = time;
	}

	public Place getEnd() {
		return this.end;
	}

	public long getId() {
		return this.id;
	}

	public Place getStart() {
		return this.start;
	}

	public long getTime() {
		return this.time;
	}

	public void setEnd(Place end) {
		this.end = end;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setStart(Place start) {
		this.start = start;
	}

	public void setTime(long time) {
		this.time = time;
	}

}
