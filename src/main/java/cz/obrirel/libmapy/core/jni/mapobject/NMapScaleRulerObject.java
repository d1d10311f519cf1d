/*
 * Wraps a native map scale ruler allocated with native defaults. Its left, top and right margins
 * and its left-or-right placement are set afterwards, and unlike the other map objects here its
 * constructor registers no click listener.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::MapScaleRuler")
@Platform(include="Android/MapControl/MapObject/MapScaleRuler.h", library="mapcontrol_jni")
public class NMapScaleRulerObject extends NMapObject {
    public NMapScaleRulerObject() {
        allocate();
    }

    private native void allocate();

    public native void setMargin(int left, int top, int right);

    public native void setPositionOnLeft(boolean onLeft);

}
