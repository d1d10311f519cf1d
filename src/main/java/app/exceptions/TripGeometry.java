/*
 * Fetches a trip's detail with gettripdetail and decodes its three encoded path strings, start,
 * main and end, into a RideGeom using GeoCodec, blocking on the network call.
 */
package app.exceptions;

import cz.dalretra.pubtran.domain.RideGeom;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.GeoCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public abstract class TripGeometry {
    public static RideGeom fetchTripGeometry(String tripDescription) throws IOException {
        HashMap params = new HashMap<>();
        params.put("tripId", tripDescription);
        params.put("params", new HashMap<String, String>());

        MapAnucStruct data = ApiClient.post("gettripdetail", params);
        AnucStruct trip = data.getStruct("trip");

        String pathRide = trip.getString("geomStart");
        String pathRideGeom = trip.getString("geom");
        String pathRideArr = trip.getString("geomEnd");

        // Each section is decoded separately and handed to RideGeom in start, main, end order.
        List geomStart = GeoCodec.decode(pathRide);
        List geom = GeoCodec.decode(pathRideGeom);
        List geomEnd = GeoCodec.decode(pathRideArr);

        return new RideGeom(geomStart, geom, geomEnd);
    }
}
