/*
 * Wraps a native location arrow map object that draws from a given texture at a latitude and
 * longitude. Its icon and arrow layout are set from half sizes, offsets and edge values, and
 * screen-space obstacles are added, applied and cleared through separate native calls.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.libmapy.core.jni.datatype.Vector2f;
import cz.obrirel.libmapy.core.jni.resource.TexturePointer;

import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::LocationArrowObject")
@Platform(include="Android/MapControl/MapObject/LocationArrowObject.h", library="mapcontrol_jni")
public class LocationArrowObject extends NMapObject {
    public LocationArrowObject(TexturePointer texture) {
        // The native object is allocated first because setTexture and setOnClickListener are both
        // native calls on it. This object is then registered as its own listener.
        allocate();
        setTexture(texture);
        setOnClickListener(this);
    }

    private native void allocate();

    public native void setTexture(TexturePointer texture);
    public native void setPosition(double latitude, double longitude);
    public native void setupArrowIcon(@ByVal Vector2f halfSize, @ByVal Vector2f offsetFromCenter, int left, int top, int right, int bottom);
    public native void setupArrow(@ByVal Vector2f pixelsSizeInOut, int left, int top, int right, int bottom);
    public native void addObstacle(float screenX, float screenY);
    public native void applyObstacles();
    public native void clearObstacles();
}
