/*
 * Asks the "getwalkgeom" backend call for a walking path between two coordinates and decodes the
 * returned encoded geometry into a list of points.
 */
package cz.dalretra.pubtran.task;

import cz.dalretra.pubtran.utils.GeometryCodec;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetWalkGeom {
    public static List<Point> call(double startLat, double startLon,
                                   double endLat, double endLon) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("start", encodePoint(startLat, startLon));
        params.put("end", encodePoint(endLat, endLon));

        MapAnucStruct res = Backend.call("getwalkgeom", params);
        // In the reply, the geometry string sits in a "geom" field nested inside a "geom" struct.
        String encodedGeom = res.getStruct("geom").getString("geom");

        return GeometryCodec.decode(encodedGeom);
    }

    /**
     * Points are sent with x as longitude and y as latitude, the reverse of the (lat, lon)
     * argument order.
     */
    private static HashMap<String, Object> encodePoint(double startLat, double startLon) {
        HashMap<String, Object> out = new HashMap<>();
        out.put("x", startLon);
        out.put("y", startLat);
        return out;
    }
}
