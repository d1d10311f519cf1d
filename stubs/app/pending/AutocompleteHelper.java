/*
 * Temporary stand-in for src/main/java/cz/dalretra/pubtran/autocomplete/AutocompleteHelper.java,
 * which joins the build with the place-search issue together with the native autocomplete it
 * calls (AutocompleteJni, its places file and name normaliser, none of them built yet). The start
 * screen's view/FromToView asks it for the most likely start and end to fill in; without the
 * offline places it knows none, so it returns an empty list and nothing is filled in. Delete this
 * file when the real AutocompleteHelper joins the build.
 * It lives in stubs/app/pending, outside its package's folder: the build leaves files out by
 * their path, so one at the real file's path would be left out with it.
 */
package cz.dalretra.pubtran.autocomplete;

import android.location.Location;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;

import java.util.ArrayList;
import java.util.List;

public abstract class AutocompleteHelper {

    public static List<RankedPlace> findPlaces(String query, StartEndVia startEnd,
                                               Place otherEndpoint, Location pos, int number) {
        return new ArrayList<>();
    }
}
