/*
 * Static JavaCPP bindings that build PoiId values in native code, either from a raw 64-bit id or
 * from a latitude and longitude pair.
 */
package cz.obrirel.mapapp.utils;

import cz.obrirel.libmapy.core.jni.poi.PoiId;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapApp::Android::CPoiIdDecoder")
@Platform(include = { "MapApplication/Android/Utils/CPoiIdDecoder.h" }, library = "mapcontrol_jni")
public class PoiIdDecoder extends Pointer {
    @ByVal
    public static native PoiId decodePoiId(long rawPoiId);
    @ByVal
    public static native PoiId formatLocationPoiId(double lat, double lon);
}
