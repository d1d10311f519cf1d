/*
 * Wrapper over the native renderer, adopted from an existing pointer by the package-private
 * constructor. Surface lifecycle calls (creation, size change and drawing a frame) are forwarded
 * to native code, and draw requests can be switched on or off and routed to a handler object.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@NativeCallbackClass
@Name("MapControl::Android::CAndroidMapRender")
@Platform(include = "Android/MapControl/CAndroidMapRender.h", library = "mapcontrol_jni")
public class NMapRender extends Pointer {

    NMapRender(Pointer p) {
        super(p);
    }

    public native void onDrawFrame();

    public native void onSurfaceChanged(int width, int height);

    public native void onSurfaceCreated();

    public native void enableDrawRequests(boolean enableDrawRequests);

    public native void setDrawRequestHandler(Object drawRequestHandler);
}
