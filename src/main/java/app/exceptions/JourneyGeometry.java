/*
 * Builds one geometry entry per journey part in part order, fetching ride and walk shapes from the
 * backend one request at a time. Any IOException aborts the whole collection.
 */
package app.exceptions;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWait;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.RideGeom;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class JourneyGeometry {
    public static List collectGeometries(Journey journey) throws IOException {
        List geometries = new ArrayList<>();

        for (int i = 0; i < journey.getPartCount(); i++) {
            JourneyPart part = journey.getPart(i);
            if (part instanceof JourneyPartRide) {
                JourneyPartRide ride = (JourneyPartRide) part;
                RideGeom rideGeom = TripGeometry.fetchTripGeometry(ride.partDescription);
                // Only the middle section of the ride geometry is kept; the start and end sections
                // are dropped.
                geometries.add(rideGeom.getGeom());
            } else if (part instanceof JourneyPartWalk) {
                JourneyPartWalk walk = (JourneyPartWalk) part;
                if (walk.hasCoords()) {
                    Point start = walk.getStartPoint();
                    Point end = walk.getEndPoint();
                    // Walk geometry needs both endpoints, passed as latitude then longitude.
                    geometries.add(WalkGeometry.fetchWalkGeometry(start.lat, start.lon, end.lat, end.lon));
                } else {
                    // Walks without coordinates and waits get an empty list, so indexes stay
                    // aligned with the journey parts.
                    geometries.add(new ArrayList<>());
                }
            } else if (part instanceof JourneyPartWait) {
                geometries.add(new ArrayList<>());
            } else {
                // Any other part type is treated as impossible.
                throw new AssertionError();
            }
        }
        return geometries;
    }
}
