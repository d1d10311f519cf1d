/*
 * Loads the path geometry of a trip between two stop indices through the "gettripdetail" backend
 * call and decodes the trip's encoded "geom" string into map points, with IO errors passed on to
 * the caller.
 */
package cz.dalretra.pubtran.task;

import cz.dalretra.pubtran.utils.GeometryCodec;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetRideGeom {
    public static List<Point> call(int tripId, int startStopIdx, int endStopIdx) throws IOException {
        Map<String, Object> params = new HashMap<>();
        // The indices limit the returned geometry to that stop range of the trip.
        params.put("startindex", startStopIdx);
        params.put("endindex", endStopIdx);

        Map<String, Object> req = new HashMap<>();
        req.put("tripId", tripId);
        req.put("params", params);

        MapAnucStruct res = Backend.call("gettripdetail", req);
        String encodedGeom = res.getStruct("trip").getString("geom");

        return GeometryCodec.decode(encodedGeom);
    }
}
