/*
 * Room DAO for recent searches. addOrUpdateEnsuringCapacity saves an entry and then trims the
 * table to the 15 most recent rows by search_time.
 */
package cz.dalretra.pubtran.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;
import java.util.Random;

@Dao
public abstract class HistoryDao {

    private static final Random random = new Random();

    /**
     * Only the five listed columns are selected, so other fields of these entries are left
     * unfilled. getById loads a full row.
     */
    @Query("SELECT id, first_visible_item, first_item_offset, search_time, search_options"
            + " FROM history ORDER BY search_time DESC")
    public abstract List<HistoryEntry> getAllTrimmed();

    @Query("SELECT * FROM history WHERE id = :id")
    public abstract HistoryEntry getById(long id);

    /**
     * REPLACE means an entry whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addOrUpdate(HistoryEntry entry);

    @Query("DELETE FROM history")
    public abstract void deleteAll();

    /**
     * Deletes every row outside the 15 with the latest search_time.
     */
    @Query("DELETE FROM history WHERE id NOT IN (SELECT id FROM history ORDER BY search_time DESC LIMIT 15)")
    public abstract void ensureCapacity();

    @Transaction
    public void addOrUpdateEnsuringCapacity(HistoryEntry entry) {
        addOrUpdate(entry);
        ensureCapacity();
    }

    public static HistoryDao get() {
        return AppDatabase.get().historyDao();
    }

    /**
     * @return a random long to be used as the id of a new {@link HistoryEntry}
     */
    public static long randomRowId() {
        return random.nextLong();
    }

}
