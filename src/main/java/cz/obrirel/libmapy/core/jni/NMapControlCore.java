/*
 * Binding to the native MapControl::CMapControl, which holds the camera state: map position as a
 * mercator Vector2d, scale as mercators per pixel, heading and tilt angles, and host size. The
 * setters take effect at once, while the anim methods move over a given duration. Conversions
 * between host pixels and map positions write their result into the last Vector2d or Vector3d
 * argument, passed by reference, so the caller must create that object first.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.core.jni.datatype.Vector3d;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::CMapControl")
@Platform(include = "MapControl/CMapControl.h", library = "mapcontrol_jni")
public class NMapControlCore extends Pointer {

    @Name("SetMapPosition")
    public native void setMapPosition(@ByRef Vector2d position);

    /**
     * Sets position and scale in one call; GeoMath.zoomToMercatorsPerPixel converts a zoom level
     * into this scale value.
     */
    @Name("SetMapPositionAndMpp")
    public native void setMapPositionAndMpp(@ByRef Vector2d position, double mercatorsPerPixel);

    @Name("GetMapPosition")
    public native
    @ByVal
    Vector2d getMapPosition();

    @Name("GetMercatorsPerPixel")
    public native double getMercatorsPerPixel();

    @Name("SetMercatorsPerPixel")
    public native void setMercatorsPerPixel(double mercatorsPerPixel);

    @Name("GetMinMercatorsPerPixel")
    public native double getMinMercatorsPerPixel();

    @Name("GetMaxMercatorsPerPixel")
    public native double getMaxMercatorsPerPixel();

    @Name("AnimToPosAndMercatorsPerPixel")
    public native void animToPosAndMercatorsPerPixel(@ByRef Vector2d position, double mercatorsPerPixel, int duration);

    @Name("AnimToPosition")
    public native void animToPosition(@ByRef Vector2d position, int duration);

    @Name("MapPositionToHostPixel")
    public native void mapPositionToHostPixel(@ByRef Vector2d mapPos, @ByRef Vector2d hostPixel);

    @Name("HostPixelToMapPosition")
    public native void hostPixelToMapPosition(@ByRef Vector2d hostPixel, @ByRef Vector2d mapPos);

    @Name("HostPixelToMapPosition3d")
    public native void hostPixelToMapPosition3d(@ByRef Vector2d hostPixel, @ByRef Vector3d mapPos);

    /**
     * This overload and the two-argument one bind to the same native name; the native side chooses
     * between them by the extra mercatorZ parameter and the Vector3d output.
     */
    @Name("HostPixelToMapPosition")
    public native void hostPixelToMapPosition(@ByRef Vector2d hostPixel, double mercatorZ, @ByRef Vector3d mapPos);

    @Name("GetHeadingAngle")
    public native double getHeadingAngle();

    @Name("GetTiltAngle")
    public native double getTiltAngle();

    @Name("SetHeadingAngle")
    public native void setHeadingAngle(double angle);

    @Name("SetTiltAngle")
    public native void setTiltAngle(double angle);

    @ByVal
    @Name("GetHostSize")
    public native Vector2d getHostSize();

    /**
     * Returns a reference to this control's processor rather than a copy.
     */
    @Name("GetGestureProcessor")
    public native
    @ByRef
    GestureProcessor getGestureProcessor();
}
