/*
 * A JavaCPP binding to a native map object that marks the GPS location. The constructor creates
 * the native peer with the default colours and stroke width, then registers itself as its click
 * listener. Accuracy, position and colours are set through native methods.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import android.content.Context;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::GpsLocationObject")
@Platform(include = "MapControl/Android/MapObject/GpsLocationObject.h", library = "mapcontrol_jni")
public class NGpsLocationObject extends NMapObject {
    /**
     * ARGB value: alpha 0x33 over the same RGB as the stroke colour.
     */
    public final static int DEFAULT_FILL_COLOR = 0x33_0f_96_ff;
    public final static int DEFAULT_STROKE_COLOR = 0x0f_96_ff;
    public final static int DEFAULT_STROKE_WIDTH = 1;

    private OnNativeObjectClickListener mClickListener;

    public NGpsLocationObject(Context context) {
        super();

        // Creates the native peer that the other native methods act on, so it must run before
        // them.
        allocate(DEFAULT_FILL_COLOR, DEFAULT_STROKE_COLOR, DEFAULT_STROKE_WIDTH);

        setOnClickListener(this);
    }

    private native void allocate(int fillColor, int strokeColor, int strokeWidth);

    public native void setAccuracy(float accuracy);

    public native float getAccuracy();

    public native void setPosition(double lat, double lon);

    public native void setColor(final int pathColor, final int circleColor, final int circleBorderColor);

}
