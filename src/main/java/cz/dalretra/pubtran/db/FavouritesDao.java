/*
 * Room DAO for saved favourite searches. Entries are identified by a string key built from a
 * SearchOptions, not by the stored options blob. toggle and contains(SearchOptions) first derive
 * that key and then run the abstract queries. They are marked @Transaction, so the lookup and the
 * insert or delete in toggle act as one unit. getAll lists entries with the highest id first.
 */
package cz.dalretra.pubtran.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Dao
public abstract class FavouritesDao {

    @Transaction
    public void toggle(SearchOptions options) {
        String hash = hash(options);
        if (contains(hash)) {
            delete(hash);
        } else {
            add(new FavouriteEntry(hash, options));
        }
    }

    @Transaction
    public boolean contains(SearchOptions options) {
        return contains(hash(options));
    }

    /**
     * The key layout is start|end|via|onlyDirect|modes. Disabled mode ids are sorted and each is
     * followed by a comma, so the set's order doesn't change the key. For example, mode ids b then
     * a end the key with "a,b,".
     */
    private static String hash(SearchOptions options) {
        List<String> disabledTransportModesStrings = new ArrayList<>();
        for (SearchOptions.TransportMode transportMode : new ArrayList<>(options.getDisabledTransportModes())) {
            disabledTransportModesStrings.add(transportMode.id);
        }
        Collections.sort(disabledTransportModesStrings);
        StringBuilder sb = new StringBuilder();
        sb.append(hash(options.getStart()));
        sb.append("|");
        sb.append(hash(options.getEnd()));
        sb.append("|");
        sb.append(hash(options.getVia()));
        sb.append("|");
        sb.append(options.onlyDirect());
        sb.append("|");
        for (String s : disabledTransportModesStrings) {
            sb.append(s);
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Builds the place part of the key. It is empty for null and a fixed token for the user's
     * location, so that location matches whatever its coordinates are. Otherwise it is the id when
     * one exists, or else "lat,lon".
     */
    private static String hash(Place place) {
        if (place == null)
            return "";
        else if (place.getType() == Place.Type.MY_LOCATION)
            return "mylocation";
        else if (place.getId() != null)
            return String.valueOf(place.getId());
        else
            return place.getLat() + "," + place.getLon();
    }

    @Query("SELECT * FROM favourites ORDER BY id DESC")
    public abstract List<FavouriteEntry> getAll();

    @Insert
    public abstract void add(FavouriteEntry entry);

    @Query("DELETE FROM favourites WHERE hash = :hash")
    public abstract void delete(String hash);

    /**
     * Room reads the count as a boolean: any count above zero is true.
     */
    @Query("SELECT COUNT(*) FROM favourites WHERE hash = :hash")
    public abstract boolean contains(String hash);

    /**
     * Shortcut to this DAO from AppDatabase.get().
     */
    public static FavouritesDao get() {
        return AppDatabase.get().favouriteDao();
    }
}
