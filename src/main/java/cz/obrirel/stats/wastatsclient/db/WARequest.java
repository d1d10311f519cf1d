package cz.obrirel.stats.wastatsclient.db;

/**
 * One stored hit: the header JSON it is batched under and its single action JSON.
 */
public class WARequest {

	private long id;

	private String header;

	private String action;


	/**
	 * Id 0 marks a row not yet stored. The insert maps 0 to NULL so SQLite assigns a new id.
	 */
	public WARequest(String header, String action) {
		this(0, header, action);
	}

	public WARequest(long id, String header, String action) {
		this.id = id;
		this.header = header;
		this.action = action;
	}

	public long getId() {
		return this.id;
	}

	public String getHeader() {
		return this.header;
	}

	public String getAction() {
		return this.action;
	}

}
