/*
 * JavaCPP binding to a native location that exposes one position both as WGS latitude and
 * longitude and as Mercator x and y. Instances come only from the static factories, which return
 * by value, since no allocating constructor is declared; isValid asks the native object whether
 * the location is valid.
 */
package cz.obrirel.mapapp.location;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Native location object. Refer to CLocation.h for details
 */
@Name("MapApp::Location::CLocation")
@Platform(include = "MapApplication/Location/CLocation.h", library = "mapcontrol_jni")
public class NLocation extends Pointer {
    public native double getLat();
    public native double getLon();
    public native double getMercatorX();
    public native double getMercatorY();
    public native boolean isValid();

    public static native @ByVal NLocation fromWgs(double lat, double lon);
    public static native @ByVal NLocation fromMercator(double x, double y);
    public static native @ByVal NLocation createEmptyLocation();
}
