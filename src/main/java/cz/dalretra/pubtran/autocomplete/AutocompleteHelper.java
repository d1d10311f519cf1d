/*
 * Asks the native autocomplete engine for place suggestions, feeding it the stored search history
 * and a position. prepareNativeInput gives each online history place an id, using a negative one
 * when it had none. It packs the searches, the distinct online places and an id map into one
 * array. findPlaces unpacks that array, calls the engine and swaps the returned places back to the
 * history's own objects, clearing the negative ids.
 */
package cz.dalretra.pubtran.autocomplete;

import android.location.Location;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.SearchHistoryEntry;
import app.data.SearchHistoryDao;

public abstract class AutocompleteHelper {

    public static List<RankedPlace> findPlaces(String query, StartEndVia startEnd,
                                               Place otherEndpoint, Location pos, int number) {
        // START gives 1; END and VIA both give 2.
        int type = startEnd == StartEndVia.START ? 1 : 2;
        // Normalized like the online place names below, so both reach the engine in one form.
        String simplifiedQuery = Normalize.normalize(query);

        // The elements must be read in the order prepareNativeInput writes them, or the casts fail
        // at run time.
        Object[] input = prepareNativeInput();
        AutocompleteJni.Search[] searches = (AutocompleteJni.Search[]) input[0];
        AutocompleteJni.OnlinePlace[] onlinePlaces = (AutocompleteJni.OnlinePlace[]) input[1];
        Map<Integer, Place> idToPlace = (Map<Integer, Place>) input[2];

        AutocompleteJni.Location nativePos = null;
        if (pos != null) {
            // Millisecond clocks are divided by 1000, here and for the current time, so the engine
            // gets whole seconds.
            nativePos = new AutocompleteJni.Location(pos.getLatitude(), pos.getLongitude(),
                    pos.getAccuracy(), pos.getTime() / 1000);
        } else if (startEnd == StartEndVia.END && otherEndpoint != null && otherEndpoint.hasLocation()) {
            // no position known, so the other endpoint's location is used instead
            nativePos = new AutocompleteJni.Location(otherEndpoint.getLat(), otherEndpoint.getLon(),
                    1000, System.currentTimeMillis() / 1000);
        }
        long currentTime = System.currentTimeMillis() / 1000;

        // Stays -1 when the other endpoint is missing or has no id.
        int currentStartId = -1;
        if (otherEndpoint != null && otherEndpoint.getId() != null) {
            currentStartId = otherEndpoint.getId();
        }

        AutocompleteJni jni = AutocompleteJni.getInstance();
        Place[] places = jni.autocomplete(type, simplifiedQuery, number,
                nativePos, searches, onlinePlaces, currentTime, currentStartId);
        // Places found in the map are replaced by the history objects; any other place stays as
        // the engine built it.
        for (int i = 0; i < places.length; i++) {
            Place place = idToPlace.get(places[i].getId());
            if (place != null) {
                // Example: an online place stored without an id got -1 in prepareNativeInput, so
                // here its id returns to null.
                if (place.getId() < 0) {
                    place.setId(null); // we stored negative ids only to identify online places
                }
                places[i] = place;
            }
        }

        // Every suggestion gets the same score of 100, so the engine's order is the only ranking.
        List<RankedPlace> list = new ArrayList<>();
        for (Place place : places) {
            list.add(new RankedPlace(place, 100.0F));
        }
        return list;
    }

    private static Object[] prepareNativeInput() {
        List<SearchHistoryEntry> history = SearchHistoryDao.get().getHistory();
        Map<String, Place> onlinePlacesByName = new HashMap<>();
        Map<Integer, Place> idToPlace = new HashMap<>();

        //
        // Searches
        //

        // mapping online places by their names
        Place[] pair = new Place[2];
        // Online places are merged by name: the first one with a name gets an id, and each later
        // place with that name takes the same id.
        for (SearchHistoryEntry entry : history) {
            pair[0] = entry.getStart();
            pair[1] = entry.getEnd();
            for (Place place : pair) {
                if (place.isFromOnline()) {
                    if (onlinePlacesByName.containsKey(place.getName())) {
                        place.setId(onlinePlacesByName.get(place.getName()).getId());
                    } else {
                        Place onlinePlace = place;
                        // The put comes before the size is read, so distinct names without an id
                        // get -1, then -2, and so on.
                        onlinePlacesByName.put(onlinePlace.getName(), place);
                        // online places without an id get a negative one, derived from the map size
                        int id = onlinePlace.getId() != null ? onlinePlace.getId() : -onlinePlacesByName.size();
                        place.setId(id);
                        idToPlace.put(id, place);
                    }
                }
            }
        }

        // searches - from history
        AutocompleteJni.Search[] searches = new AutocompleteJni.Search[history.size()];
        // An id that is still null, which is possible only for a non-online place, is sent as
        // Integer.MIN_VALUE.
        for (int i = 0; i < searches.length; i++) {
            SearchHistoryEntry entry = history.get(i);
            int startId = entry.getStart().getId() != null ? entry.getStart().getId() : Integer.MIN_VALUE;
            int endId = entry.getEnd().getId() != null ? entry.getEnd().getId() : Integer.MIN_VALUE;
            searches[i] = new AutocompleteJni.Search(startId, endId, entry.getTime() / 1000);
        }

        //
        // Online places
        //

        AutocompleteJni.OnlinePlace[] onlinePlaces = new AutocompleteJni.OnlinePlace[onlinePlacesByName.size()];
        int i = 0;
        // Missing coordinates become 0, and isTown is always false.
        for (Place place : onlinePlacesByName.values()) {
            double lat = place.getLat() != null ? place.getLat() : 0;
            double lon = place.getLon() != null ? place.getLon() : 0;
            String name = Normalize.normalize(place.getName());
            onlinePlaces[i] = new AutocompleteJni.OnlinePlace(place.getId(), lat, lon, name, false);
            i++;
        }
        return new Object[] { searches, onlinePlaces, idToPlace };
    }

}
