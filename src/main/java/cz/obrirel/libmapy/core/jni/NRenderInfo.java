/*
 * Wrapper over native render statistics: frames per second and counts of draw calls, triangles and
 * render objects.
 */
package cz.obrirel.libmapy.core.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::CMapRenderInfo")
@Platform(include = "Android/MapControl/CMapRenderInfo.h", library = "mapcontrol_jni")
public class NRenderInfo extends Pointer {

    NRenderInfo(Pointer p) {
        super(p);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // When the garbage collector finalizes the wrapper, the native object is freed through the
        // static destroy.
        destroy(this);
    }

    public native int getFps();

    public native int getDrawCount();

    public native int getTriangleCount();

    public native int getRenderObjectCount();

    public static native void destroy(NRenderInfo p);
}
