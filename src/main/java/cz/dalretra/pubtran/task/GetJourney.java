/*
 * AsyncTask that searches for journeys matching SearchOptions and returns either a List<Journey>
 * or an Exception as its result. A compatible cache entry is looked up first. If caching is
 * enabled and an entry exists, journeys that have already departed are trimmed from its front and
 * the list is returned with no network call. Otherwise the "getroutesopt" backend call is made
 * with the time, direction, search parameters and flags. Its status is mapped to a ParseException
 * subtype, routes are turned into Journey objects, and first-page departure results are stored in
 * the cache. hackDoInBackground2 turns an exception result back into a throw for synchronous
 * callers.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.db.ResultCacheDao;
import cz.dalretra.pubtran.db.ResultCacheEntry;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.Utils;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetJourney extends AsyncTask {

    private SearchOptions searchOptions;
    /**
     * Defaults to false through the one-argument constructor, in which case every run goes to the
     * backend.
     */
    private boolean cacheEnabled;

    public GetJourney(SearchOptions searchOptions) {
        this(searchOptions, false);
    }

    public GetJourney(SearchOptions searchOptions, boolean cacheEnabled) {
        this.searchOptions = searchOptions;
        this.cacheEnabled = cacheEnabled;
    }

    public Object hackDoInBackground() {
        return doInBackground();
    }

    /**
     * Runs the search on the calling thread and rethrows the Exception that doInBackground returns
     * as a value.
     */
    public List<Journey> hackDoInBackground2() throws Exception {
        Object result = doInBackground();

        if (result instanceof Exception) {
            throw (Exception) result;
        } else {
            //noinspection unchecked
            return (List<Journey>) result;
        }
    }

    @Override
    protected Object doInBackground(Object... nothing) {

        // The cache is queried even when caching is disabled; in that case the entry is simply
        // ignored.
        ResultCacheEntry cacheEntry = ResultCacheDao.get().getCompatibleEntry(searchOptions);
        List<Journey> journeys = (cacheEntry == null ? null
                : cacheEntry.getJourneys());
        if (cacheEnabled && journeys != null) {
            // drop cached journeys that have already departed
            Iterator<Journey> it = journeys.iterator();
            while (it.hasNext()) {
                Journey journey = it.next();
                // Only leading journeys are removed, because the loop stops at the first one not
                // before the search time. With a search at 10:00 and departures at 9:50, 10:05 and
                // 9:55, only 9:50 is dropped.
                if (journey.getDelayedDepartureTime() < searchOptions.getTimeMillis()) {
                    it.remove();
                } else {
                    break;
                }
            }
            return journeys;
        }

        final MapAnucStruct anucStruct;
        try {
            // The search time goes out as an ISO 8601 string in the Czech zone, not as epoch
            // millis.
            String isoTime = TimeUtils.iso8601CzechZone(searchOptions.getTimeMillis());
            Map<String, Object> args = new HashMap<>();
            args.put("when", isoTime);
            args.put("isDeparture", searchOptions.isDeparture());
            args.put("searchOpts", getParams(searchOptions));
            args.put("flags", getFlags(searchOptions));
            anucStruct = Backend.call("getroutesopt", args);
        } catch (IOException e) {
            e.printStackTrace();
            return e;
        }

        Object result;
        try {
            result = parseResult(anucStruct);
        } catch (ParseException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return e;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return new ParseException(e);
        }

        // Only the first page of departure searches is cached.
        if (result instanceof ArrayList && searchOptions.getSearchIndex() == 0 && searchOptions.isDeparture()) {
            ResultCacheDao.get().put((ArrayList<Journey>) result, searchOptions);
        }

        return result;
    }

    /**
     * Base type for every parse failure, so callers can catch it once or check for a subtype for a
     * specific message.
     */
    public static class ParseException extends Exception {

        public ParseException() {
        }

        public ParseException(Throwable cause) {
            super(cause);
        }
    }

    public static class RouteNotFoundException extends ParseException {
    }

    public static class NoDataForLocationException extends ParseException {
    }

    public static class FromToEqualException extends ParseException {
    }

    public static class TooEarlyException extends ParseException {
    }

    private Object parseResult(MapAnucStruct anucStruct) throws ParseException {
        // Any status other than 200 throws. 404 and 408 mean no route, 405 and 406 mean no data
        // for the location, and 407 means start equals end. Any other status is logged and becomes
        // a plain ParseException.
        int status = anucStruct.getInt("status");
        switch (status) {
            case 200:
                break;

            case 404:
            case 408:
                throw new RouteNotFoundException();
            case 405:
            case 406:
                throw new NoDataForLocationException();
            case 407:
                throw new FromToEqualException();
            default:
                Crashlytics.log("Unexpected status code: " + status);
                throw new ParseException();
        }

        AnucArray places = anucStruct.getArray("stops");
        AnucArray operators = anucStruct.getArray("agenciesinfo");
        AnucArray anucJourneys = anucStruct.getArray("routes");
        List<Journey> journeys = new ArrayList<>();
        for (int i = 0; i < anucJourneys.getLength(); i++) {
            // Each route is built with the shared stops and agencies arrays, which Journey uses to
            // look up its places and operators.
            journeys.add(new Journey(anucJourneys.getStruct(i), places, operators, searchOptions));
        }
        return journeys;
    }

    /**
     * Paging is done by index, with a fixed page size of SearchOptions.DOWNLOAD_LIMIT.
     */
    public Object getParams(SearchOptions searchOptions) {
        Map<String, Object> params = new HashMap<>();

        params.put("lang", Utils.localeLanguage());

        // from / to
        params.put("start", getPlaceParam(searchOptions.getStart()));
        params.put("end", getPlaceParam(searchOptions.getEnd()));

        // paging
        params.put("index", searchOptions.getSearchIndex());
        params.put("count", SearchOptions.DOWNLOAD_LIMIT);

        // via
        if (searchOptions.getVia() != null) {
            // A via point is sent as a one-element array under "mid". Without one the key is
            // omitted.
            Object[] vias = new Object[1];
            vias[0] = getPlaceParam(searchOptions.getVia());
            params.put("mid", vias);
        }

        return params;
    }

    /**
     * Each key is added only when its value is present, so a place may be described by source, id,
     * coordinates or any mix of them.
     */
    private static Map<String, Object> getPlaceParam(Place place) {
        Map<String, Object> result = new HashMap<>();

        String source = place.getSource();
        // getSource() must not return null, since equals is called on it directly.
        if (!source.equals("")) {
            result.put("source", source);
        }

        if (place.getId() != null) {
            result.put("id", place.getId());
        }

        // The presence of coordinates is judged by latitude alone. Longitude is sent as x and
        // latitude as y.
        if (place.getLat() != null) {
            result.put("x", place.getLon());
            result.put("y", place.getLat());
        }

        return result;
    }

    /**
     * Every flag is sent as an integer 0 or 1 rather than a boolean.
     */
    private static Object getFlags(SearchOptions searchOptions) {
        Map<String, Object> flags = new HashMap<>();

        flags.put("unixt", 1);
        flags.put("mobile", 1);
        flags.put("geometry", 0);

        flags.put("stroller", searchOptions.onlyBabyCarriage() ? 1 : 0);

        // tcount is sent only for direct-only searches; otherwise the key is absent.
        if (searchOptions.onlyDirect()) {
            flags.put("tcount", 0);
        }

        flags.put("lowfloor", searchOptions.onlyAccessible() ? 1 : 0);

        List<SearchOptions.TransportMode> disabledTransportModes = searchOptions.getDisabledTransportModes();

        // Each mode flag is the inverse of the disabled list. Disabling BUS gives bus 0 and 1 for
        // every other mode. FUNICULAR maps to "cable" and BOAT maps to "ferry".
        flags.put("bus", disabledTransportModes.contains(SearchOptions.TransportMode.BUS) ? 0 : 1);
        flags.put("tram", disabledTransportModes.contains(SearchOptions.TransportMode.TRAM) ? 0: 1);
        flags.put("metro", disabledTransportModes.contains(SearchOptions.TransportMode.METRO) ? 0: 1);
        flags.put("cable", disabledTransportModes.contains(SearchOptions.TransportMode.FUNICULAR) ? 0: 1);
        flags.put("ferry", disabledTransportModes.contains(SearchOptions.TransportMode.BOAT) ? 0: 1);
        flags.put("trolley", disabledTransportModes.contains(SearchOptions.TransportMode.TROLLEY) ? 0: 1);
        flags.put("train", disabledTransportModes.contains(SearchOptions.TransportMode.TRAIN) ? 0: 1);

        return flags;
    }
}
