/*
 * Persists the user's single set of search options as one row with id 1 in search_options. Saving
 * replaces that row through the REPLACE conflict strategy, and loading reads any one row and
 * unwraps it, giving null when nothing has been saved.
 */
package cz.dalretra.pubtran.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import cz.dalretra.pubtran.domain.SearchOptions;

@Dao
abstract public class SearchOptionsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void addOrUpdate(SearchOptionsEntry entry);

    @Query("SELECT * FROM search_options LIMIT 1")
    public abstract SearchOptionsEntry getOne();

    @Transaction
    public void addOrUpdate(SearchOptions options) {
        SearchOptionsDao.this.addOrUpdate(new SearchOptionsEntry(1, options));
    }

    @Transaction
    public SearchOptions getSearchOptions() {
        SearchOptionsEntry searchOptionsEntry = getOne();
        return searchOptionsEntry == null ? null : searchOptionsEntry.getSearchOptions();
    }

    public static SearchOptionsDao get() {
        return AppDatabase.get().searchOptionsDao();
    }
}
