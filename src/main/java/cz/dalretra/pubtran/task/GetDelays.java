/*
 * AsyncTask that refreshes live delays and stop platforms for a list of rides with a single
 * "gettripinfos" backend request. onPreExecute marks each ride's Delay as reloading and stamps the
 * time. doInBackground sends one trip entry per ride: the trip id plus the departure time as a
 * Czech-zone Calendar. onPostExecute clears the reloading flags and, on success, writes the delays
 * and platforms back into the rides. The hack* methods expose each lifecycle step so callers can
 * run them directly, in pre, background, post order, without the AsyncTask executor. Response
 * entries are matched to rides by position, so the list order must not change between request and
 * result.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;
import android.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetDelays extends AsyncTask {

    /**
     * The same list is read in the background and mutated in the pre and post steps, and its order
     * defines which result belongs to which ride.
     */
    private final List<JourneyPartRide> rides;

    public GetDelays(List<JourneyPartRide> rides) {
        this.rides = rides;
    }

    public void hackOnPreExecute() {
        onPreExecute();
    }

    @Override
    protected void onPreExecute() {
        for (JourneyPartRide ride : rides) {
            ride.getDelay().reloading = true;
            ride.getDelay().reloadTime = System.currentTimeMillis();
        }
    }

    public Object hackDoInBackground() {
        return doInBackground();
    }

    @Override
    protected Object doInBackground(Object... params) {
        List<Map<String, Object>> tripInfos = new ArrayList<>();

        for (JourneyPartRide ride : rides) {
            // The Calendar carries the Czech time zone, so the marshalled departure time is
            // expressed in that zone.
            Calendar departureTimeCal = Calendar.getInstance(TimeUtils.CZECH_TIMEZONE);
            departureTimeCal.setTimeInMillis(ride.getDepartureTime());
            Map<String, Object> tripInfo = new HashMap<>();
            tripInfo.put("tripId", ride.getTripId());
            tripInfo.put("time", departureTimeCal);
            tripInfos.add(tripInfo);
        }

        final MapAnucStruct anucStruct;
        try {
            Map<String, Object> args = new HashMap<>();
            args.put("tripIds", tripInfos);
            anucStruct = Backend.call("gettripinfos", args);
        } catch (IOException e) {
            return e;
        }
        return anucStruct;
    }

    public void hackDoOnPostExecute(Object o) {
        onPostExecute(o);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The flags are cleared before the result is checked, so a failed request still ends the
        // reloading state.
        for (JourneyPartRide ride : rides) {
            ride.getDelay().reloading = false;
        }

        if (result instanceof Exception) {
            // On failure the previous delay values and platforms are left untouched.
            return;
        }
        try {
            updateRidesWithResult((MapAnucStruct) result);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void updateRidesWithResult(MapAnucStruct anucStruct) {
        // One timestamp is shared by every delay updated from this reply.
        long now = System.currentTimeMillis();
        AnucArray results = anucStruct.getArray("results");
        for (int i = 0; i < results.getLength(); i++) {
            // Assumes the results array is no longer than rides. An extra entry throws
            // IndexOutOfBoundsException, which onPostExecute catches and logs.
            JourneyPartRide ride = rides.get(i);

            // Built per ride so platform entries can be matched by stop id. If two route items
            // share a stop id, the later one wins.
            LongSparseArray<RouteItem> stopIdToRouteItem = new LongSparseArray<>();
            for (RouteItem routeItem : ride.route) {
                stopIdToRouteItem.put(routeItem.getStopId(), routeItem);
            }

            AnucStruct rideInfo = results.getStruct(i);
            if (rideInfo.getInt("status") != 200) {
                // Rides whose entry is not status 200 keep their old delay.
                continue;
            }
            AnucArray info = rideInfo.getArray("info");
            for (int j = 0; j < info.getLength(); j++) {
                AnucStruct data = info.getStruct(j);
                // A missing id defaults to -1, which matches neither branch, so such entries are
                // skipped.
                long id = data.getInt("id", -1);
                // Both 300 and 302 set the delay. If several such entries appear, the last one in
                // the array wins.
                if (id == 300 || id == 302) {
                    Delay delay = ride.getDelay();
                    delay.delay = data.getInt("delay");
                    delay.time = now;
                    delay.fromUserLocation = false;
                } else if (id == 400) {
                    // platform of a stop on the route
                    long stopId = data.getInt("stopID");
                    String platform = data.getString("text");
                    RouteItem routeItem = stopIdToRouteItem.get(stopId);
                    // Stop ids that are not on this ride's route are ignored.
                    if (routeItem != null) {
                        routeItem.setPlatform(platform);
                    }
                }
            }
        }
    }
}
