/*
 * Fetches the previous and/or next departure of each ride group in one getnextdepartures request.
 * It returns a map from group to a two-slot array, with slot 0 for the previous ride and slot 1
 * for the next. Requests are built group by group, previous before next, and response entries are
 * consumed with a running index in the same order, so building and assigning must stay in step. A
 * slot is null when its direction was not requested, and holds a bare Exception when that entry or
 * the whole call failed. Metro cars on the original ride are copied onto neighbouring metro rides.
 */
package app.exceptions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.MetroCars;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.AppUtils;
import app.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads preceding and following rides of ride groups and copies metro cars onto them.
 */
public class DepartureLoader {
    /**
     * These choose which of the two slots are requested and filled; with both false, the request
     * list is empty.
     */
    private final boolean includePrevious;
    private final boolean includeNext;
    private final List groups;
    private final SearchOptions options;

    public DepartureLoader(List groups, boolean includePrevious, boolean includeNext, SearchOptions options) {
        this.includePrevious = includePrevious;
        this.includeNext = includeNext;
        this.groups = groups;
        this.options = options;
    }

    @SuppressWarnings("unchecked")
    private List buildRequestParams(RideGroup group, boolean next) {
        // Each request is a two-element list: the original ride's description, then an options
        // map.
        List request = new ArrayList();
        Map params = new HashMap();

        request.add(group.getOriginalRide().partDescription);
        request.add(params);

        String[] lang = new String[]{AppUtils.getLanguage()};

        params.put("lang", lang);
        // The group supplies the neighbour index for the chosen direction, while the start and end
        // stop indexes come from the original ride.
        params.put("reqindex", next ? group.getNextIndex() : group.getPrevIndex());
        params.put("startindex", group.getOriginalRide().getStartStopIndex());
        params.put("endindex", group.getOriginalRide().getEndStopIndex());
        params.put("stops", 1);
        params.put("tripdata", 1);
        params.put("geometry", 0);
        params.put("unixt", 1);

        params.put("lowfloor", options.onlyAccessible() ? 1 : 0);
        String date = TimeUtils.formatIsoDateTime(group.getOriginalRide().getDepartureTime());
        params.put("time", date);

        List<SearchOptions.TransportMode> disabled = options.getDisabledTransportModes();

        // Each mode flag is 1 unless that mode is in the disabled list; FUNICULAR is sent as cable
        // and BOAT as ferry, so disabling BOAT sends ferry 0.
        params.put("bus", disabled.contains(SearchOptions.TransportMode.BUS) ? 0 : 1);
        params.put("tram", disabled.contains(SearchOptions.TransportMode.TRAM) ? 0 : 1);
        params.put("metro", disabled.contains(SearchOptions.TransportMode.METRO) ? 0 : 1);
        params.put("cable", disabled.contains(SearchOptions.TransportMode.FUNICULAR) ? 0 : 1);
        params.put("ferry", disabled.contains(SearchOptions.TransportMode.BOAT) ? 0 : 1);
        params.put("trolley", disabled.contains(SearchOptions.TransportMode.TROLLEY) ? 0 : 1);
        params.put("train", disabled.contains(SearchOptions.TransportMode.TRAIN) ? 0 : 1);

        return request;
    }

    @SuppressWarnings("unchecked")
    private List buildAllParams() {
        List params = new ArrayList();

        // Order here is previous then next for each group, and loadDepartures reads results back
        // in exactly this order. For example, two groups with both flags give g0-prev, g0-next,
        // g1-prev, g1-next.
        for (RideGroup group : (List<RideGroup>) groups) {
            if (includePrevious)
                params.add(buildRequestParams(group, false));

            if (includeNext)
                params.add(buildRequestParams(group, true));
        }

        return params;
    }

    @SuppressWarnings("unchecked")
    private Map createEmptyResults(List groups, boolean previous, boolean next) {
        Map emptyResults = new HashMap();

        for (RideGroup group : (List<RideGroup>) groups) {
            Object[] results = new Object[2];

            // Only requested slots get an Exception and unrequested ones stay null, matching the
            // shape of a successful result.
            results[0] = previous ? (new Exception()) : null;
            results[1] = next ? (new Exception()) : null;
            emptyResults.put(group, results);
        }

        return emptyResults;
    }

    private void applyMetroCars(RideGroup group, Object[] result) {
        MetroCars metroCars = group.getOriginalRide().getMetroCars();
        // Nothing is copied when the original ride has no metro cars.
        if (metroCars == null)
            return;

        // Slots holding an Exception or null are skipped.
        JourneyPartRide previous =
                result[0] instanceof JourneyPartRide ? (JourneyPartRide) result[0] : null;

        if (previous != null && previous.getVehicleType().isPragueMetro())
            previous.setMetroCars(metroCars);

        JourneyPartRide next =
                result[1] instanceof JourneyPartRide ? (JourneyPartRide) result[1] : null;

        if (next != null && next.getVehicleType().isPragueMetro())
            next.setMetroCars(metroCars);
    }

    @SuppressWarnings("unchecked")
    private List parseDepartures(MapAnucStruct results) {
        List rides = new ArrayList();
        AnucArray resultsArray = results.getArray("results");

        for (int i = 0; i < resultsArray.getLength(); i++) {
            // A failed entry becomes a bare Exception in its place, so later entries keep their
            // positions.
            if (resultsArray.getStruct(i).getLong("status") != 200l) {
                rides.add(new Exception());
            } else {
                AnucStruct trip = resultsArray.getStruct(i).getStruct("trip");

                AnucArray stops = trip.getArray("stops");
                AnucArray agenciesinfo = trip.getArray("agenciesinfo");
                rides.add(new JourneyPartRide(trip, stops, agenciesinfo, null));
            }
        }
        return rides;
    }

    @SuppressWarnings("unchecked")
    public Map loadDepartures() {
        MapAnucStruct results;
        try {
            Map params = new HashMap();
            params.put("params", buildAllParams());
            results = ApiClient.post("getnextdepartures", params);
        } catch (IOException e) {
            // On a network or HTTP failure, every requested slot of every group gets an Exception.
            e.printStackTrace();
            return createEmptyResults(groups, includePrevious, includeNext);
        }

        List departures;

        try {
            departures = parseDepartures(results);
        } catch (Exception e) {
            e.printStackTrace();

            // Each group's current ride endpoints are logged to Crashlytics as context before the
            // exception is recorded.
            for (RideGroup group : (List<RideGroup>) groups) {
                JourneyPartRide ride = group.getCurrentRide();
                FirebaseCrashlytics.getInstance().log(ride.getStartStopName() + " -> " + ride.getEndStopName());
            }

            FirebaseCrashlytics.getInstance().recordException(e);
            return createEmptyResults(groups, includePrevious, includeNext);
        }

        Map resultMap = new HashMap();
        int i = 0;
        // i walks the flat response list while j walks the groups. With only includeNext and three
        // groups, entries 0, 1 and 2 go to slot 1 of groups 0, 1 and 2.
        for (int j = 0; j < groups.size(); j++) {
            Object[] result = new Object[2];
            if (includePrevious)
                result[0] = departures.get(i++);

            if (includeNext)
                result[1] = departures.get(i++);

            // Metro cars are applied before the array is stored, so the map holds the updated
            // rides.
            applyMetroCars((RideGroup) groups.get(j), result);
            resultMap.put(groups.get(j), result);
        }

        return resultMap;
    }
}
