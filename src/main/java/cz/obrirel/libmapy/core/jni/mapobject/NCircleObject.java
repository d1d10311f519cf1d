/*
 * Wraps a native circle map object created with a default fill color, stroke color and stroke
 * width. It is positioned by latitude and longitude and has a radius that can be read and changed.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::CircleObject")
@Platform(include="Android/MapControl/MapObject/CircleObject.h", library="mapcontrol_jni")
public class NCircleObject extends NMapObject {
    public static final int DEFAULT_STROKE_WIDTH = 1;
    public static final int DEFAULT_STROKE_COLOR = 0x000f96ff;
    public static final int DEFAULT_FILL_COLOR = 0x330f96ff;

    /**
     * These are the sizeMode values, which are passed to native allocate unchanged.
     */
    public static final int SIZE_MOD_MAP = 0;
    public static final int SIZE_MOD_PIXELS = 1;
    private OnNativeObjectClickListener mClickListener;

    public NCircleObject(int sizeMode) {
        allocate(DEFAULT_FILL_COLOR, DEFAULT_STROKE_COLOR, DEFAULT_STROKE_WIDTH, sizeMode);

        // Registers this object as its own native listener right after allocation, so the click
        // forwarding in NMapObject has a receiver.
        this.setOnClickListener(this);
    }

    private native void allocate(int fillColor, int strokeColor, int strokeWidth, int sizeMode);

    public native void setColor(int red, int green, int blue);

    public native float getSize();

    public native void setSize(float radius);

    public native void setPosition(double latitude, double longitude);
}
