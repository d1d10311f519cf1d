/*
 * JavaCPP binding with static native methods only: they check a long POI id, turn it into a PoiId,
 * and build a long id from a PoiId, from a source string plus a long, or from x and y coordinates
 * plus an int.
 */
package cz.obrirel.libmapy.core.jni.poi;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Platform(include = "MapApplication/Poi/CBinaryPoiId.h", library = "mapcontrol_jni")
@Name("MapApp::Poi::CBinaryPoiId")
public class BinaryPoiIdCoder extends Pointer {

    public native static boolean isValid(long _poiId);

    @ByVal
    public native static PoiId decodeId(long _poiId);

    public native static long encodeId(@ByVal PoiId _payload);

    public native static long encodeId(@StdString String _source, long _id);

    public native static long encodeId(double _x, double _y, int _id);

}
