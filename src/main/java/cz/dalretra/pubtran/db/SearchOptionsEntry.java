/*
 * Room entity for the search_options table, holding a row key and the options, which are stored as
 * a blob through Converters.
 */
package cz.dalretra.pubtran.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import cz.dalretra.pubtran.domain.SearchOptions;

@Entity(tableName = "search_options")
public class SearchOptionsEntry {
    @PrimaryKey
    private long id;

    @ColumnInfo(name = "search_options")
    private SearchOptions searchOptions;

    public SearchOptionsEntry(long id, SearchOptions searchOptions) {
        this.id = id;
        this.searchOptions = searchOptions;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(SearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }
}
