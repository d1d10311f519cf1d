/*
 * Builds map polylines for a journey, producing one point list per journey part in part order.
 * Rides with a trip id fetch their geometry piece by piece through GetRideGeom and join the
 * pieces. Rides without a trip id but with coordinates get a straight line between their
 * endpoints. Walks with coordinates are routed through GetWalkGeom. Waits and parts without
 * coordinates get empty lists so that list indices stay aligned with part indices. An IOException
 * from either fetch is returned as the task result.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;

import cz.dalretra.pubtran.domain.GeomParams;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWait;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetJourneyGeom extends AsyncTask {

    private final Journey journey;

    public GetJourneyGeom(Journey journey) {
        this.journey = journey;
    }

    /**
     * Runs the fetch on the calling thread and rethrows the Exception that doInBackground returns
     * as a value.
     */
    public List<List<Point>> hackDoInBackground() throws Exception {
        Object result = doInBackground();

        if (result instanceof Exception) {
            throw (Exception) result;
        } else {
            //noinspection unchecked
            return (List<List<Point>>) result;
        }
    }

    @Override
    protected Object doInBackground(Object... nothing) {
        try {
            return getGeoms();
        } catch (IOException e) {
            e.printStackTrace();
            return e;
        }
    }

    private List<List<Point>> getGeoms() throws IOException {
        List<List<Point>> routeGeoms = new ArrayList<>();
        for (int i = 0; i < journey.getPartCount(); i++) {
            JourneyPart part = journey.getPart(i);
            if (part instanceof JourneyPartRide) {
                JourneyPartRide ride = (JourneyPartRide) part;
                List<Point> transportGeom;
                // A trip id of -1 means the ride has no trip to fetch geometry for.
                if (ride.getTripId() != -1) {
                    transportGeom = new ArrayList<>();
                    // Each GeomParams covers a stop range of one trip. Their point lists are
                    // appended in list order to form one polyline for the ride.
                    for (GeomParams geomParams : ride.geomParams) {
                        transportGeom.addAll(GetRideGeom.call(geomParams.tripId, geomParams.startStopIndex, geomParams.endStopIndex));
                    }
                } else if (ride.hasCoords()) {
                    transportGeom = new ArrayList<>();
                    transportGeom.add(new Point(ride.getStartLat(), ride.getStartLon()));
                    transportGeom.add(new Point(ride.getEndLat(), ride.getEndLon()));
                } else {
                    // A ride with neither a trip id nor coordinates still adds an empty list to
                    // keep index alignment.
                    transportGeom = new ArrayList<>();
                }
                routeGeoms.add(transportGeom);
            } else if (part instanceof JourneyPartWalk) {
                JourneyPartWalk walk = (JourneyPartWalk) part;
                if (walk.hasCoords()) {
                    Point start = walk.getStartPoint();
                    Point end = walk.getEndPoint();
                    routeGeoms.add(GetWalkGeom.call(start.lat, start.lon, end.lat, end.lon));
                } else {
                    routeGeoms.add(new ArrayList<Point>());
                }
            } else if (part instanceof JourneyPartWait) {
                routeGeoms.add(new ArrayList<Point>());
            } else {
                // An unknown part subtype throws AssertionError, which the IOException handler in
                // doInBackground does not catch.
                throw new AssertionError();
            }
        }
        return routeGeoms;
    }
}
