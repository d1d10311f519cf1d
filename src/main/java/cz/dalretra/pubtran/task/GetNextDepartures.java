/*
 * Fetches earlier and/or later departures of the same trip for each ride group in one batched
 * "getnextdepartures" backend call. createCalls builds one call per group per requested direction,
 * prev before next, and parseResult turns each reply entry into a JourneyPartRide or an Exception.
 * doInBackground then walks that flat list in the same order to fill, for each group, a two-slot
 * array of prev and next, and copies the original ride's metro car info onto any metro rides. A
 * network or parse failure gives every group Exceptions in its requested slots instead.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.MetroCars;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.Utils;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetNextDepartures extends AsyncTask<Void, Void, Object> {
    private final boolean prev;
    private final boolean next;
    private final List<RideGroup> rideGroups;
    private final SearchOptions options;

    public GetNextDepartures(List<RideGroup> rideGroups, boolean prev, boolean next, SearchOptions options) {
        this.prev = prev;
        this.next = next;
        this.rideGroups = rideGroups;
        this.options = options;
    }

    /**
     * Runs doInBackground on the calling thread and returns its result as the group map, or throws
     * it if the result is an Exception.
     */
    public Map<RideGroup, Object[]> hackDoInBackground() throws Exception {
        Object o = this.doInBackground();
        if (o instanceof Exception)
            throw (Exception)o;
        else
            return (Map<RideGroup, Object[]>)o;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        MapAnucStruct struct;
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("params", this.createCalls());
            struct = Backend.call("getnextdepartures", params);
        } catch (IOException e) {
            e.printStackTrace();
            // A network failure does not abort the task; each requested slot gets an Exception and
            // the caller still receives a full group map.
            return this.createErrorResult(this.rideGroups, this.prev, this.next);
        }

        List<Object> result;
        try {
            result = this.parseResult(struct);
        } catch (Exception e) {
            e.printStackTrace();

            // The current ride endpoints of every group are logged as breadcrumbs before the parse
            // exception is reported.
            for (RideGroup rideGroup : this.rideGroups) {
                JourneyPartRide ride = rideGroup.getCurrentRide();
                Crashlytics.log(ride.getStartStopName() + " -> " + ride.getEndStopName());
            }

            Crashlytics.logException(e);

            return this.createErrorResult(this.rideGroups, this.prev, this.next);
        }

        Map<RideGroup, Object[]> out = new HashMap<>();
        // resultIndex steps through the flat result list in the order createCalls built it.
        // Example: two groups with both prev and next set give [g0 prev, g0 next, g1 prev, g1
        // next]. Slot 0 holds prev and slot 1 holds next, and a slot that was not requested stays
        // null.
        int resultIndex = 0;
        for (int i = 0; i < this.rideGroups.size(); ++i) {
            Object[] groupResult = new Object[2];
            if (this.prev) {
                groupResult[0] = result.get(resultIndex++);
            }
            if (this.next) {
                groupResult[1] = result.get(resultIndex++);
            }
            this.fixMetroCars(this.rideGroups.get(i), groupResult);
            out.put(this.rideGroups.get(i), groupResult);

        }
        return out;
    }

    /**
     * Requested slots get a fresh Exception and unrequested slots get null, which matches the
     * shape of a successful result so callers can check each slot on its own.
     */
    private Map<RideGroup, Object[]> createErrorResult(List<RideGroup> rideGroups, boolean prev, boolean next) {
        Map<RideGroup, Object[]> nextDepartures = new HashMap<>();
        for (RideGroup rideGroup : rideGroups)
            nextDepartures.put(rideGroup, new Object[]{prev ? new Exception() : null, next ? new Exception() : null});
        return nextDepartures;
    }

    /**
     * If a ride loaded from search contained metro car info, copy that info to the 'next departures'
     * parts (prev / next ride)
     */
    private void fixMetroCars(RideGroup rideGroup, Object[] data) {
        // When the original search ride carried no metro car info, there is nothing to copy.
        MetroCars metroCars = rideGroup.getOriginalRide().getMetroCars();
        if (metroCars == null)
            return;
        // A slot may hold null or an Exception, so only real rides are touched, and only those
        // whose vehicle is a Prague metro.
        JourneyPartRide prevRide = data[0] instanceof JourneyPartRide ? (JourneyPartRide)data[0] : null;
        if (prevRide != null && prevRide.getVehicleType().isPragueMetro())
            prevRide.setMetroCars(metroCars);
        JourneyPartRide nextRide = data[1] instanceof JourneyPartRide ? (JourneyPartRide)data[1] : null;
        if (nextRide != null && nextRide.getVehicleType().isPragueMetro())
            nextRide.setMetroCars(metroCars);
    }

    /**
     * The order here must match the unpacking in doInBackground: for each group the prev call
     * comes first, then the next call.
     */
    private List<Object> createCalls() {
        List<Object> calls = new ArrayList<>();
        for (RideGroup rideGroup : this.rideGroups) {
            if (this.prev)
                calls.add(this.createCall(rideGroup, false));
            if (this.next)
                calls.add(this.createCall(rideGroup, true));
        }
        return calls;
    }

    private List<Object> createCall(RideGroup rideGroup, boolean forward) {
        // If the current ride has more than one geometry parameter set, an empty list takes this
        // position in the batch instead of a trip request.
        if (rideGroup.getCurrentRide().geomParams.length > 1)
            return new ArrayList<>();
        List<Object> call = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // Each call is a two-element list: the original ride's trip id, followed by the parameter
        // map.
        call.add(rideGroup.getOriginalRide().getTripId());
        call.add(params);

        params.put("lang", Utils.localeLanguage());
        // reqindex selects which neighbouring departure is wanted. Forward calls use the group's
        // next index, backward calls its previous index.
        params.put("reqindex", forward ? rideGroup.getNextIndex() : rideGroup.getPrevIndex());
        params.put("startindex", rideGroup.getOriginalRide().getStartStopIndex());
        params.put("endindex", rideGroup.getOriginalRide().getEndStopIndex());
        // Stops are requested because parseResult reads the trip's "stops" array; geometry is
        // switched off.
        params.put("stops", 1);
        params.put("tripdata", 1);
        params.put("geometry", 0);
        params.put("unixt", 1);
        params.put("lowfloor", this.options.onlyAccessible() ? 1 : 0);
        params.put("time", TimeUtils.iso8601CzechZone(rideGroup.getOriginalRide().getDepartureTime()));

        // Each transport flag is 1 unless the search options disable that mode.
        List<SearchOptions.TransportMode> disabledTransportModes = this.options.getDisabledTransportModes();
        params.put("bus", !disabledTransportModes.contains(SearchOptions.TransportMode.BUS) ? 1 : 0);
        params.put("tram", !disabledTransportModes.contains(SearchOptions.TransportMode.TRAM) ? 1 : 0);
        params.put("metro", !disabledTransportModes.contains(SearchOptions.TransportMode.METRO) ? 1 : 0);
        params.put("cable", !disabledTransportModes.contains(SearchOptions.TransportMode.FUNICULAR) ? 1 : 0);
        params.put("ferry", !disabledTransportModes.contains(SearchOptions.TransportMode.BOAT) ? 1 : 0);
        params.put("trolley", !disabledTransportModes.contains(SearchOptions.TransportMode.TROLLEY) ? 1 : 0);
        params.put("train", !disabledTransportModes.contains(SearchOptions.TransportMode.TRAIN) ? 1 : 0);
        return call;
    }

    /**
     * Adds one entry per reply result, in reply order. A status other than 200 becomes a plain
     * Exception; otherwise the trip with its stops and agency info becomes a JourneyPartRide.
     */
    private List<Object> parseResult(MapAnucStruct struct) {
        List<Object> result = new ArrayList<>();
        AnucArray results = struct.getArray("results");
        for (int i = 0; i < results.getLength(); ++i) {
            if (results.getStruct(i).getLong("status") != 200)
                result.add(new Exception());
            else {
                AnucStruct trip = results.getStruct(i).getStruct("trip");
                AnucArray stops = trip.getArray("stops");
                AnucArray agenciesInfo = trip.getArray("agenciesinfo");
                result.add(new JourneyPartRide(trip, stops, agenciesInfo));
            }
        }
        return result;
    }
}
