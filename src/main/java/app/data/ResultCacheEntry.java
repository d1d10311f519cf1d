/*
 * Carries one cached search result: the key string, the time it was stored, the time range it
 * covers and the journeys, all times in seconds. The DAO uses the keyed constructor before an
 * insert. When reading a row back, it uses the empty constructor plus setters.
 */
package app.data;

import java.util.List;

public class ResultCacheEntry {

	/**
	 * Left at 0 for new entries, which the insert statement turns into a new database id.
	 */
	private long id = 0;

	private String key;

	private long searchTime;

	private long startTime;

	private long endTime;

	/**
	 * An untyped list. store casts its elements to Journey.
	 */
	private List journeys;


	public ResultCacheEntry() {
	}

	public ResultCacheEntry(String key, long searchTime, long startTime, long endTime, List journeys) {
		this.key = key;
		this.searchTime = searchTime;
		this.startTime = startTime;
		this.endTime = endTime;
		this.journeys = journeys;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public long getId() {
		return this.id;
	}

	public List getJourneys() {
		return this.journeys;
	}

	public String getKey() {
		return this.key;
	}

	public long getSearchTime() {
		return this.searchTime;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public void setEndTime(long time) {
		this.endTime = time;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setJourneys(List list) {
		this.journeys = list;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSearchTime(long time) {
		this.searchTime = time;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

}
