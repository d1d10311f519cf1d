/*
 * Stores searches as favourites keyed by a string built from their options, so toggle and
 * isFavourite need only the options. Subclasses supply insert, exists, delete and getAll.
 */
package app.data;

import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FavouriteDao
{

	public static FavouriteDao getInstance()
	{
		return AppDatabase.getInstance().favouriteDao();
	}


	private static String placeKey(Place place)
	{
		if (place == null) {
			return "";
		}

		if (place.getType() == Place.Type.MY_LOCATION) {
			return "mylocation";
		}

		if (place.getId() != null) {
			return String.valueOf(place.getId());
		}

		return place.getLat() + "," + place.getLon();
	}


	// Key built from start, end, via, the direct-only flag and the sorted disabled transport modes.
	private static String searchKey(SearchOptions options)
	{
		// Mode ids are sorted so that the same set of disabled modes gives the same key whatever
		// order the set yields them in.
		List<String> dt = new ArrayList<>();
		for (SearchOptions.TransportMode t : new ArrayList<>(options.getDisabledTransportModes())) {
			dt.add(t.id);
		}

		Collections.sort(dt);
		StringBuilder key = new StringBuilder();
		key
			.append(placeKey(options.getStart()))
			.append("|")
			.append(placeKey(options.getEnd()))
			.append("|")
			.append(placeKey(options.getVia()))
			.append("|")
			.append(options.onlyDirect())
			.append("|")
		;
		// Example: start with id 12, end at my location, no via, not direct-only, and disabled ids
		// b and a give "12|mylocation||false|a,b,".
		for (String t : dt) {
			key.append(t).append(",");
		}

		return key.toString();
	}


	public abstract void insert(final Favourite favourite);

	public abstract List<Favourite> getAll();

	public abstract boolean exists(String hash);

	public boolean isFavourite(SearchOptions options)
	{
		return exists(searchKey(options));
	}

	public abstract void delete(String hash);

	public void toggle(SearchOptions options)
	{
		final String hash = searchKey(options);
		if (exists(hash)) {
			delete(hash);
		}
		else {
			insert(new Favourite(hash, options));
		}
	}
}
