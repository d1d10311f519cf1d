/*
 * Static JavaCPP bindings to the native Utils::CGeoMath helpers: conversions between a zoom level
 * and mercator units per pixel, in integer and fractional form, and between mercator and WGS84
 * coordinate pairs. Each call runs in native code and keeps no Java state.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NPointer;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@NativeCallbackClass
@Name("Utils::CGeoMath")
@Platform(include = "Utils/CGeoMath.h", library = "mapcontrol_jni")
public class GeoMath extends NPointer {

    @Name("MercatorsPerPixelToZoom")
    public static native int mercatorsPerPixelToZoom(double mercatorsPerPixel);

    @Name("MercatorsPerPixelToFloatZoom")
    public static native double mercatorsPerPixelToFloatZoom(double mercatorsPerPixel);

    @Name("ZoomToMercatorsPerPixel")
    public static native double zoomToMercatorsPerPixel(double z);

    /**
     * The argument is passed by reference, and the result comes back as a new Vector2d copied by
     * value.
     */
    @ByVal
    @Name("MercatorToWGS")
    public static native Vector2d mercatorToWGS(@ByRef Vector2d mercator);

    @ByVal
    @Name("WGSToMercator")
    public static native Vector2d wgsToMercator(@ByRef Vector2d wgs);
}
