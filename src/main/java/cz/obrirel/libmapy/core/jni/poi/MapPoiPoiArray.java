/*
 * Wraps a native POI array reached through an existing pointer; size and getPoiAt read its
 * entries, and the finalizer frees it through the static native destroy.
 */
package cz.obrirel.libmapy.core.jni.poi;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "Android/MapControl/Poi/CPoiArray.h", library = "mapcontrol_jni")
@Name("MapControl::Android::Poi::CPoiArray")
public class MapPoiPoiArray extends Pointer {

    native static void destroy(MapPoiPoiArray _poiArray);

    public MapPoiPoiArray(Pointer _pointer) {
        super(_pointer);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // The native array is released only when the garbage collector finalizes this wrapper,
        // after Object's own finalize has run.
        destroy(this);
    }

    public native int size();

    @ByVal
    public native MapPoi getPoiAt(int _i);

}
