/*
 * Produces offline suggestions by passing the normalized input, the user's search history and a
 * location hint to the native matcher, then mapping its hits back to full Place objects.
 * prepareHistory turns the stored searches into the arrays the native side takes. It also gives
 * places from online lookups ids, so that searches can refer to them. autocomplete then restores
 * the original objects for those ids. Every result gets rank 100.
 */
package cz.dalretra.pubtran.autocomplete;

import android.location.Location;

import cz.dalretra.pubtran.db.SearchEntry;
import cz.dalretra.pubtran.db.SearchesDao;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineAutocomplete {

    /**
     * Stands in for a search endpoint without an id in the arrays passed to the native matcher.
     */
    private static final int NULL_ID = Integer.MIN_VALUE;

    public static List<RankedPlace> autocomplete(String input, StartEndVia startEndVia, Place selectedStart, Location location, int howMany) {
        // 1 for START; END and VIA both use 2.
        int field = startEndVia == StartEndVia.START ? 1 : 2;
        String prepared = Normalize.normalize(input);
        Object[] history = prepareHistory();
        AutocompleteJni.Search[] searches = (AutocompleteJni.Search[]) history[0];
        AutocompleteJni.OnlinePlace[] onlinePlaces = (AutocompleteJni.OnlinePlace[]) history[1];
        Map<Integer, Place> placesById = (Map<Integer, Place>) history[2];

        AutocompleteJni.Location loc;
        // Prefers the device location, with its time in seconds. A destination search without one
        // falls back to the chosen start's coordinates, with accuracy 1000 and the current time;
        // otherwise no location is passed.
        if (location != null) loc = new AutocompleteJni.Location(
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                location.getTime() / 1000
        ); else if (startEndVia == StartEndVia.END && selectedStart != null && selectedStart.hasLocation()) loc = new AutocompleteJni.Location(
                selectedStart.getLat(),
                selectedStart.getLon(),
                1000,
                System.currentTimeMillis() / 1000
        ); else loc = null;

        // Also passes the current time in seconds and the selected start's id, or -1 when there is
        // none.
        Place[] places = AutocompleteJni.getInstance().autocomplete(field, prepared, howMany,
                loc,
                searches,
                onlinePlaces,
                System.currentTimeMillis() / 1000,
                selectedStart != null && selectedStart.getId() != null ? selectedStart.getId() : -1);

        for (int i = 0; i < places.length; i++) {
            // A hit matching a history place from an online lookup is swapped for that object, and
            // a negative synthetic id is cleared back to null. Any other hit keeps the object the
            // native side returned.
            Place original = placesById.get(places[i].getId());
            if (original == null) continue;
            if (original.getId() < 0) original.setId(null);
            places[i] = original;
        }

        List<RankedPlace> result = new ArrayList<>();
        for (Place place : places) result.add(new RankedPlace(place, 100));
        return result;
    }

    /** @return {Search[], OnlinePlace[], Map<Integer,Place>}*/
    private static Object[] prepareHistory() {
        List<SearchEntry> history = SearchesDao.get().getAllUsingCache();
        Map<String,Place> onlinePlaces = new HashMap<>();
        Map<Integer,Place> placesById = new HashMap<>();
        int i;

        Place[] places = new Place[2];
        for (SearchEntry entry : history) {
            places[0] = entry.getStart();
            places[1] = entry.getEnd();

            for (Place place : places) {
                // Only places that came from online lookups are indexed here.
                if (!place.isFromOnline()) continue;

                // Places are deduplicated by name: a repeat takes the id of the first place seen
                // with that name and is not indexed again.
                if (onlinePlaces.containsKey(place.getName())) {
                    place.setId(onlinePlaces.get(place.getName()).getId());
                    continue;
                }

                onlinePlaces.put(place.getName(), place);
                // A place without an id gets minus the map size right after insertion, which is
                // unique because the size grows by one per new name. Example: after a place with
                // id 5, a second new name without an id gets -2.
                int id = place.getId() != null ? place.getId() : -onlinePlaces.size();
                place.setId(id);
                placesById.put(id, place);
            }
        }

        AutocompleteJni.Search[] searches = new AutocompleteJni.Search[history.size()];
        for (i = 0; i < searches.length; i++) {
            SearchEntry entry = history.get(i);
            // Endpoints without an id become NULL_ID, and times are passed in seconds.
            searches[i] = new AutocompleteJni.Search(
                    entry.getStart().getId() == null ? NULL_ID : entry.getStart().getId(),
                    entry.getEnd().getId() == null ? NULL_ID : entry.getEnd().getId(),
                    entry.getTime() / 1000
            );
        }

        AutocompleteJni.OnlinePlace[] onlinePlacesJni = new AutocompleteJni.OnlinePlace[onlinePlaces.size()];
        i = 0;
        for (Place place : onlinePlaces.values()) {
            // Missing coordinates are sent as 0.
            double lat = place.getLat() == null ? 0 : place.getLat();
            double lon = place.getLon() == null ? 0 : place.getLon();
            // Names are normalized the same way as the input so the native side compares like with
            // like.
            onlinePlacesJni[i++] = new AutocompleteJni.OnlinePlace(
                place.getId(),
                lat,
                lon,
                Normalize.normalize(place.getName()),
                false
            );
        }

        return new Object[]{searches, onlinePlacesJni, placesById};
    }
}
