/*
 * Turns an incoming Intent into SearchFragment arguments for a journey search. parseIntent first
 * tries the explicit extras "start", "end" and "departure_time". If they fail, it falls back to a
 * deep link under a fixed https prefix. Each path yields null on failure, so a null result means
 * there is nothing to open. URL places use the source:id:encoded-point form written by
 * SearchUrlBuilder, and the "o" mask is read as the inverse of the one it builds.
 */
package app.util;

import app.ui.SearchFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.autocomplete.AutocompleteJni;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class IntentParser {

    private static boolean isDeepLink(Intent intent) {
        if (intent.getData() == null) return false;
        // Only links that start with exactly this https prefix count; parseUrlSafe ignores other
        // schemes and hosts.
        return intent.getData().toString().startsWith("https://www.obrirel.cz/jizdnirady/");
    }

    public static Bundle parseIntent(Intent intent) {
        // Extras win when both forms are present; the final null is reached only when neither path
        // yields arguments.
        Bundle args = parseSearchExtras(intent);
        if (args != null) return args;
        args = parseUrlSafe(intent);
        if (args != null) return args;
        return null;
    }

    private static Bundle parseSearchExtras(Intent intent) {
        try {
            // A missing extra gives a null string, so split throws and the catch returns null. An
            // ordinary deep-link intent therefore falls through to URL parsing.
            Place start = parsePlace(intent.getStringExtra("start"));
            Place end = parsePlace(intent.getStringExtra("end"));
            // getLongExtra returns the -1 default when the extra is absent, and that sentinel
            // becomes a null departure time.
            Long departureTime = intent.getLongExtra("departure_time", -1);
            if (departureTime == -1) departureTime = null;
            SearchOptions options = new SearchOptions(start, end, departureTime, true);
            // The false flag sets extras apart from the deep-link path, which passes true.
            return SearchFragment.SearchArguments.createArgs(options, false);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts either the single token "mylocation" or "location|name|lat|lon" with an optional
     * fifth numeric stop id. For example, "location|Main Square|50.08|14.42|123" gives a BUS place
     * with id 123 and source "pubt". Without the id, it gives a LOCATION place with source "coor".
     * Anything else throws.
     */
    private static Place parsePlace(String s) {
        String[] parts = s.split("\\|");
        if (parts.length == 1 && parts[0].equals("mylocation")) {
            return Place.newMyLocationPlace();
        } else if (parts.length >= 4 && parts[0].equals("location")) {
            String name = parts[1];
            double lat = Double.parseDouble(parts[2]);
            double lon = Double.parseDouble(parts[3]);
            Integer id = null;
            Place.Type type = Place.Type.LOCATION;
            if (parts.length >= 5) {
                id = Integer.parseInt(parts[4]);
                type = Place.Type.BUS;
            }
            String source = id != null ? "pubt" : "coor";
            return new Place(null, lat, lon, id, name, null, null, type, source);
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Parse failures are logged to Crashlytics together with the URL and then swallowed, so a
     * malformed link opens nothing instead of crashing.
     */
    private static Bundle parseUrlSafe(Intent intent) {
        if (!isDeepLink(intent)) return null;

        try {
            return parseUrl(intent);
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().log("url: " + intent.getData());
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

    }

    private static Bundle parseUrl(Intent intent) {
        Uri uri = intent.getData();
        String lastPath = uri.getLastPathSegment();
        if (lastPath == null) return null; // invalid URL

        List<String> segments = uri.getPathSegments();

        // Find the segment holding the start and end places.
        int pos = 0;
        // If no segment contains "->", pos ends at the list size and the get below throws, which
        // parseUrlSafe catches.
        while (pos < segments.size()) {
            if (segments.get(pos).contains("->")) {
                break;
            }
            pos += 1;
        }

        // Both sides of "->" must be present, otherwise index 1 throws; any further parts are
        // ignored.
        String[] twoPlaces = segments.get(pos).split("->");
        Place start = parseUrlPlace(twoPlaces[0]);
        Place end = parseUrlPlace(twoPlaces[1]);

        Long time = null;
        boolean isDeparture = true;

        // The optional next segment holds the time followed by ":d" or ":a". Stripping the last
        // two characters leaves the timestamp, e.g. "yyyy-MM-ddTHH:mm:d" becomes the 16-character
        // "yyyy-MM-ddTHH:mm".
        pos += 1;
        if (pos < segments.size()) {
            String timeSegment = segments.get(pos);
            String timeString = timeSegment.substring(0, timeSegment.length() - 2);
            if (timeString.length() == 16) {
                timeString = timeString + ":00"; // Add seconds.
            }

            // Append the Prague offset in effect at that time.
            SimpleDateFormat pragueFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            pragueFormat.setTimeZone(TimeUtils.pragueZone);
            // The local time is parsed in the Prague zone only to find which UTC offset applies at
            // that instant. Text that does not match the pattern makes parse return null, so
            // getTime throws.
            long pragueMillis = pragueFormat.parse(timeString, new ParsePosition(0)).getTime();
            int offsetMinutes = TimeUtils.pragueZone.getOffset(pragueMillis) / 60000;
            // For example, 120 offset minutes give "+02:00" and 60 give "+01:00". TimeUtils then
            // receives an ISO string with an explicit offset.
            timeString = timeString + String.format(Locale.US, "+%02d:%02d", offsetMinutes / 60, offsetMinutes % 60);

            time = TimeUtils.parseIsoDateTime(timeString);

            // Only 'd' marks a departure; any other final character is treated as an arrival.
            char dOrA = timeSegment.charAt(timeSegment.length() - 1);
            isDeparture = dOrA == 'd';
        }

        Set<String> queryKeys = uri.getQueryParameterNames();

        Place via = null;
        // The "v" parameter holds the via place in the same source:id:point form as the two ends.
        if (queryKeys.contains("v")) {
            via = parseUrlPlace(uri.getQueryParameter("v"));
        }

        boolean direct = false;
        // t=0 requests direct connections only. Any other number leaves direct false, and a
        // non-numeric value throws.
        if (queryKeys.contains("t")) {
            int t = Integer.parseInt(uri.getQueryParameter("t"));
            if (t == 0) direct = true;
        }

        boolean onlyAccessible = false;
        List<SearchOptions.TransportMode> types = new ArrayList<>();
        // A set bit among the low seven means that mode is enabled, so a clear bit adds the mode
        // to the disabled list, and bit 128 asks for accessible connections only. For example,
        // o=119 (all of 1–64 set except 8) disables only METRO. Without "o", no mode is disabled.
        if (queryKeys.contains("o")) {
            int o = Integer.parseInt(uri.getQueryParameter("o"));
            if ((o & 1) == 0) types.add(SearchOptions.TransportMode.BUS);
            if ((o & 2) == 0) types.add(SearchOptions.TransportMode.FUNICULAR);
            if ((o & 4) == 0) types.add(SearchOptions.TransportMode.BOAT);
            if ((o & 8) == 0) types.add(SearchOptions.TransportMode.METRO);
            if ((o & 16) == 0) types.add(SearchOptions.TransportMode.TRAIN);
            if ((o & 32) == 0) types.add(SearchOptions.TransportMode.TRAM);
            if ((o & 64) == 0) types.add(SearchOptions.TransportMode.TROLLEY);
            if ((o & 128) != 0) onlyAccessible = true;
        }

        SearchOptions options = new SearchOptions(start, end, time, isDeparture);
        options.setVia(via);
        options.setOnlyDirect(direct);
        options.setOnlyAccessible(onlyAccessible);
        options.setDisabledTransportModes(types);
        // The true flag sets deep-link arguments apart from the extras path, which passes false.
        return SearchFragment.SearchArguments.createArgs(options, true);
    }

    private static Place parseUrlPlace(String s) {
        // [source]:[id]:[plat][plon]

        String[] parts = s.split(":");
        String source = parts[0];
        // An empty id gives a place without id, which always takes the fixed "Poloha na mapě"
        // name. So does an id that AutocompleteJni has no name for.
        Integer id = parts[1].isEmpty() ? null : new Integer(parts[1]);
        String name = id == null ? null : AutocompleteJni.getInstance().placeName(id);
        if (name == null) name = "Poloha na mapě";
        // Only the first point decoded from the third part is used.
        Point point = (Point) GeoCodec.decode(parts[2]).get(0);
        return new Place(null, point.lat, point.lon, id, name, null, null,
                Place.Type.LOCATION, source);
    }

}
