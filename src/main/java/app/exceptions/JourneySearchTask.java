/*
 * Runs a route search for SearchOptions. It either returns cached journeys trimmed to the
 * requested time, or posts a getroutesopt request built from the options and turns the response
 * into Journey objects. For the first page of a departure search, fresh results are stored in the
 * result cache. doInBackground returns a list or an Exception instead of throwing, and getResult
 * runs it on the calling thread and rethrows. Non-200 search statuses map to SearchException
 * subclasses so callers can tell failure kinds apart.
 */
package app.exceptions;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.MapAnucStruct;

import app.data.ResultCacheDao;
import app.data.ResultCacheEntry;
import app.util.AppUtils;
import app.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask for downloading journeys, optionally served from the result cache.
 */
public class JourneySearchTask extends AsyncTask {
    private SearchOptions options;
    /**
     * When true, a cache hit is returned without any network call; the cache is still looked up
     * when false.
     */
    private boolean useCache;

    public JourneySearchTask(SearchOptions options) {
        this(options, false);
    }

    public JourneySearchTask(SearchOptions options, boolean useCache) {
        this.options = options;
        this.useCache = useCache;
    }

    private static HashMap buildFlags(SearchOptions options) {
        HashMap flags = new HashMap();

        flags.put("version", 3);

        flags.put("unixt", 1);
        flags.put("mobile", 1);
        flags.put("geometry", 0);

        flags.put("stroller", options.onlyBabyCarriage() ? 1 : 0);
        // tcount is sent only for direct-only searches; otherwise the key is absent.
        if (options.onlyDirect())
            flags.put("tcount", 0);

        flags.put("lowfloor", options.onlyAccessible() ? 1 : 0);
        flags.put("bike", options.onlyBike() ? 1 : 0);

        List<SearchOptions.TransportMode> disabled = options.getDisabledTransportModes();

        // Each transport flag is 1 unless that mode is disabled; FUNICULAR is sent as cable and
        // BOAT as ferry.
        flags.put("bus", disabled.contains(SearchOptions.TransportMode.BUS) ? 0 : 1);
        flags.put("tram", disabled.contains(SearchOptions.TransportMode.TRAM) ? 0 : 1);
        flags.put("metro", disabled.contains(SearchOptions.TransportMode.METRO) ? 0 : 1);
        flags.put("cable", disabled.contains(SearchOptions.TransportMode.FUNICULAR) ? 0 : 1);
        flags.put("ferry", disabled.contains(SearchOptions.TransportMode.BOAT) ? 0 : 1);
        flags.put("trolley", disabled.contains(SearchOptions.TransportMode.TROLLEY) ? 0 : 1);
        flags.put("train", disabled.contains(SearchOptions.TransportMode.TRAIN) ? 0 : 1);

        flags.put("hashes_used", options.getHashesUsed());

        return flags;
    }

    private static Map buildPlaceParams(Place place) {
        HashMap params = new HashMap();

        String source = place.getSource();

        // getSource must not be null, and an empty source is left out of the request.
        if (!source.equals(""))
            params.put("source", source);

        if (place.getId() != null)
            params.put("id", place.getId());

        // Coordinates are sent as x for longitude and y for latitude, and only when latitude is
        // present.
        if (place.getLat() != null) {
            params.put("x", place.getLon());
            params.put("y", place.getLat());
        }

        return params;
    }

    private Object parseRoutes(MapAnucStruct result) throws SearchException {
        int status = result.getInt("status");

        // Statuses 404 to 408 each map to their own SearchException subclass; any other non-200
        // status is logged and raised as a plain SearchException.
        if (status == 404) {
            throw new NotFoundException();
        } else if (status == 405) {
            throw new MethodNotAllowedException();
        } else if (status == 406) {
            throw new ConflictException();
        } else if (status == 407) {
            throw new RequestTimeoutException();
        } else if (status == 408) {
            throw new UnavailableException();
        } else if (status != 200) {
            FirebaseCrashlytics.getInstance().log("Unexpected status code: " + status);
            throw new SearchException();
        }

        AnucArray stops = result.getArray("stops");
        AnucArray agenciesinfo = result.getArray("agenciesinfo");
        // origins may be absent and is then passed on as null.
        AnucArray origins = result.getArray("origins", null);
        AnucArray routes = result.getArray("routes");

        ArrayList journeys = new ArrayList();

        // Each route becomes a Journey sharing the same stops, agency info, origins and options.
        for (int i = 0; i < routes.getLength(); ++i) {
            Journey journey = new Journey(routes.getStruct(i), stops, agenciesinfo, origins, options);
            journeys.add(journey);
        }

        return journeys;
    }

    public HashMap buildParams(SearchOptions options) {
        HashMap params = new HashMap();

        String[] lang = new String[]{AppUtils.getLanguage()};

        params.put("lang", lang);

        params.put("start", buildPlaceParams(options.getStart()));
        params.put("end", buildPlaceParams(options.getEnd()));
        params.put("index", options.getSearchIndex());
        // index comes from the search index, which also decides caching in doInBackground.
        params.put("count", SearchOptions.DOWNLOAD_LIMIT);

        // A via place is sent as a one-element array under mid.
        if (options.getVia() != null)
            params.put("mid", new Object[]{buildPlaceParams(options.getVia())});

        return params;
    }

    public List getResult() throws Exception {
        // Runs the search synchronously on the caller's thread.
        Object result = doInBackground();

        if (result instanceof Exception)
            throw ((Exception) result);

        return (List) result;
    }

    @Override
    public Object doInBackground(Object... voids) {
        ResultCacheEntry cached = ResultCacheDao.get().findCached(options);
        List journeys = (cached == null) ? null : cached.getJourneys();

        // Cached journeys are trimmed from the front only: leading ones whose delayed departure is
        // before the search time are removed, stopping at the first one that is not. With search
        // time 10:00 and cached departures 9:50, 9:55, 10:05, 9:58, the first two go and 9:58
        // stays.
        if (useCache && journeys != null) {
            Iterator iterator = journeys.iterator();

            while (iterator.hasNext()) {
                Journey journey = ((Journey) iterator.next());

                if (journey.getDelayedDepartureTime() < options.getTimeMillis())
                    iterator.remove();
                else
                    break;
            }
            // A cache hit is returned even if trimming left it empty.
            return journeys;
        }

        MapAnucStruct result;

        try {
            String time = TimeUtils.formatIsoDateTime(options.getTimeMillis());

            Map params = new HashMap();
            params.put("when", time);
            params.put("isDeparture", options.isDeparture());
            params.put("searchOpts", buildParams(options));
            params.put("flags", buildFlags(options));

            result = ApiClient.post("getroutesopt", params);
        } catch (IOException e) {
            e.printStackTrace();
            // Network and HTTP failures are returned as the IOException itself.
            return e;
        }

        try {
            journeys = (List) parseRoutes(result);
        } catch (SearchException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return e;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return new SearchException(e);
        }

        // Only first-page departure searches are cached; parseRoutes returns an ArrayList, so
        // fresh results pass the type check.
        if (journeys instanceof ArrayList && options.getSearchIndex() == 0 && options.isDeparture())
            ResultCacheDao.get().store((ArrayList) journeys, options);

        return journeys;
    }

    /**
     * Base of the search failures that doInBackground returns; the cause constructor wraps
     * unexpected parse errors.
     */
    public static class SearchException extends Exception {
        public SearchException() {
        }

        public SearchException(Throwable cause) {
            super(cause);
        }
    }

    public static class NotFoundException extends SearchException {
    }


    public static class MethodNotAllowedException extends SearchException {
    }


    public static class ConflictException extends SearchException {
    }


    public static class RequestTimeoutException extends SearchException {
    }


    public static class UnavailableException extends SearchException {
    }


    public static class SearchFailure extends Exception {
    }
}
