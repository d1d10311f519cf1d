/*
 * Fetches live delay and platform data for a list of rides in one gettripinfos request and writes
 * it onto those rides. prepare marks each ride's delay as reloading and stamps the attempt time,
 * and executeTask posts one request entry per ride. deliverResult then clears the reloading flags
 * and applies the results. These wrappers expose the AsyncTask hooks so the steps can also be run
 * directly in that order. Results are matched to rides by position, so the list must keep its
 * order between calls.
 */
package app.exceptions;

import android.os.AsyncTask;
import android.util.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads current delays and updates the matching rides.
 */
public class DelayLoader extends AsyncTask {
    /**
     * Shared by all three steps; its order decides which result belongs to which ride.
     */
    private final List rides;

    public DelayLoader(List rides) {
        this.rides = rides;
    }

    public Object executeTask() {
        return doInBackground();
    }

    public void deliverResult(Object result) {
        onPostExecute(result);
    }

    public void prepare() {
        onPreExecute();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object doInBackground(Object... voids) {
        List analyticsRequests = new ArrayList<>();

        // Builds one entry per ride in list order, passing the departure time as a Calendar in the
        // Prague time zone.
        for (JourneyPartRide ride : (List<JourneyPartRide>) rides) {
            Calendar calendar = Calendar.getInstance(TimeUtils.pragueZone);
            calendar.setTimeInMillis(ride.getDepartureTime());
            Map map = new HashMap();
            map.put("tripId", ride.partDescription);
            map.put("time", calendar);
            analyticsRequests.add(map);
        }

        try {
            Map params = new HashMap();
            params.put("tripIds", analyticsRequests);
            return ApiClient.post("gettripinfos", params);
        } catch (IOException e) {
            // Failures are returned as the result rather than thrown, and onPostExecute skips
            // them.
            return e;
        }
    }

    private void applyDelays(MapAnucStruct data) {
        // Taken once, so every ride updated in this pass gets the same loadTime.
        long time = System.currentTimeMillis();
        AnucArray results = data.getArray("results");

        for (int i = 0; i < results.getLength(); i++) {
            // Result i belongs to ride i, matching the order in which the request entries were
            // built.
            JourneyPartRide ride = (JourneyPartRide) rides.get(i);

            // Maps each stop id to its waypoint for this ride; if two waypoints share a stop id,
            // the later one wins.
            LongSparseArray stopHashMap = new LongSparseArray();

            for (RouteItem waypoint : ride.route)
                stopHashMap.put(waypoint.getStopId(), waypoint);

            AnucStruct rideResults = results.getStruct(i);
            int status = rideResults.getInt("status");
            // Rides whose result status is not 200 keep their previous delay and platforms.
            if (status == 200) {
                AnucArray infos = rideResults.getArray("info");

                for (int j = 0; j < infos.getLength(); j++) {
                    AnucStruct info = infos.getStruct(j);
                    // A missing id reads as -1.
                    long infoType = info.getInt("id", -1);

                    // Types other than delay, no-delay and platform are ignored.
                    if (infoType != JourneyPart.INFO_NO_DELAY && infoType != JourneyPart.INFO_DELAY) {
                        if (infoType == JourneyPart.INFO_PLATFORM) {
                            // stop platform info
                            int stopId = info.getInt("stopID");
                            String platform = info.getString("text");

                            // A stop id that is not on this ride's route is skipped.
                            RouteItem waypoint = (RouteItem) stopHashMap.get(stopId);
                            if (waypoint != null) {
                                waypoint.setPlatform(platform);
                            }
                        }

                    } else {
                        // real time delay info
                        Delay delay = ride.getDelay();
                        delay.delay = info.getInt("delay");
                        delay.measurementTime = TimeUtils.parseIsoDateTime(info.getString("timestamp"));
                        delay.loadTime = time;
                        delay.fromUserLocation = false;
                    }
                }
            }
        }


    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        // The flag is cleared before the failure check, so a failed load still ends the reloading
        // state.
        for (JourneyPartRide ride : ((List<JourneyPartRide>) rides))
            ride.getDelay().reloading = false;

        if (result instanceof Exception)
            return;

        try {
            // Any exception while applying, such as a missing field, is recorded to Crashlytics,
            // and rides handled before it keep their updates.
            applyDelays((MapAnucStruct) result);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPreExecute() {
        for (JourneyPartRide ride : (List<JourneyPartRide>) rides) {
            ride.getDelay().reloading = true;
            ride.getDelay().loadAttemptTime = System.currentTimeMillis();
        }
    }
}
