/*
 * Fetches the walking path between two coordinates with getwalkgeom and decodes the returned path
 * string with GeoCodec, blocking on the network call.
 */
package app.exceptions;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.GeoCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public abstract class WalkGeometry {
    public static List fetchWalkGeometry(double startLat, double startLon, double endLat, double endLon) throws IOException {
        HashMap params = new HashMap();

        params.put("start", buildPoint(startLat, startLon));
        params.put("end", buildPoint(endLat, endLon));

        MapAnucStruct data = ApiClient.post("getwalkgeom", params);
        AnucStruct geom = data.getStruct("geom");

        String pathRideGeom = geom.getString("geom");

        return GeoCodec.decode(pathRideGeom);
    }

    /**
     * Points are sent with x as longitude and y as latitude, the reverse of this method's argument
     * order.
     */
    private static HashMap buildPoint(double lat, double lon) {
        HashMap hashMap = new HashMap();

        hashMap.put("x", lon);
        hashMap.put("y", lat);

        return hashMap;
    }
}
