/*
 * Declares the queries for pinned journeys, and get() reaches the instance through AppDatabase.
 * addOrUpdate replaces any row with the same id and returns the row id.
 */
package cz.dalretra.pubtran.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class PinnedJourneysDao {
	public static PinnedJourneysDao get() {
		return AppDatabase.get().pinnedJourneysDao();
	}

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	public abstract long addOrUpdate(PinnedJourneyEntry entry);

	@Query("SELECT * FROM pinned")
	public abstract List<PinnedJourneyEntry> getAll();

	@Query("DELETE FROM pinned WHERE id = :id")
	public abstract void removeById(long id);
}
