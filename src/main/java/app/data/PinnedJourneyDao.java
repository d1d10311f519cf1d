/*
 * Declares insert, list and delete operations for pinned journeys. get() returns the instance held
 * by the application database.
 */
package app.data;

import cz.dalretra.pubtran.db.AppDatabase;

import java.util.List;

public abstract class PinnedJourneyDao {

	public static PinnedJourneyDao get() {
		return AppDatabase.getInstance().pinnedDao();
	}


	public abstract long insert(PinnedJourney journey);

	public abstract List<PinnedJourney> getAll();

	public abstract void deleteById(long id);

}
