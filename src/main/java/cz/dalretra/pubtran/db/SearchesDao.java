package cz.dalretra.pubtran.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import cz.dalretra.pubtran.domain.Place;

import java.util.List;

@Dao
abstract public class SearchesDao {
    @Insert
    public abstract void add(SearchEntry entry);

    @Query("SELECT * FROM searches ORDER BY time")
    public abstract List<SearchEntry> getAll();

    /**
     * Must stay in step with the LIMIT in `ensureCapacity`, which builds its SQL from this value.
     */
    private static final int CAPACITY = 100;
    /**
     * Static, so it is shared by every DAO instance. It stays null until `getAllUsingCache` first
     * loads it.
     */
    private static List<SearchEntry> searches;

    @Transaction
    public void addEnsuringCapacity(Place start, Place end, long timeMillis) {
        SearchEntry entry = new SearchEntry(start, end, timeMillis);
        add(entry);
        ensureCapacity();

        // The in-memory list is updated only once it has been loaded. The new entry goes to the
        // end (the list is oldest-first), and the list is trimmed from the front back to 100.
        if (searches != null) {
            searches.add(entry);
            if (searches.size() > CAPACITY)
                searches.remove(0);
        }
    }

    /**
     * Keeps the 100 rows with the highest ids and deletes the rest.
     */
    @Query("DELETE FROM searches WHERE id NOT IN " +
            "(SELECT id FROM searches ORDER BY id DESC LIMIT " + CAPACITY + ")")
    public abstract void ensureCapacity();

    @Transaction
    public List<SearchEntry> getAllUsingCache() {
        // Loads from the database once. Later calls return the same list object.
        if (searches == null)
            searches = getAll();
        return searches;
    }

    public static SearchesDao get() {
        return AppDatabase.get().searchesDao();
    }
}
