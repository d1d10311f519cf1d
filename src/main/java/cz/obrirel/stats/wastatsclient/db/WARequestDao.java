package cz.obrirel.stats.wastatsclient.db;

import java.util.List;

/**
 * Access to the WARequest table. Rows are taken and removed oldest first (by id).
 */
public abstract class WARequestDao {

	public abstract void addRequest(WARequest request);

	public abstract int getRequestCount();

	public abstract void deleteAllRequests();

	/**
	 * Deletes the count oldest rows and returns how many were deleted.
	 */
	public abstract int deleteRequests(int count);

	/**
	 * At most limit rows, oldest first.
	 */
	public abstract List<WARequest> listRequests(int limit);

	public abstract void deleteRequests(List<Long> ids);

}
