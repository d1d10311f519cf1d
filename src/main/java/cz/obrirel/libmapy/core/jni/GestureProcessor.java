/*
 * JavaCPP binding to the native gesture processor that drives map manipulation. Java forwards
 * double and two-finger taps, the end of a manipulation with its velocity and zoom, and requests
 * to stop animations. It has no constructor of its own; instances come from
 * NMapControlCore.getGestureProcessor, which returns it by reference.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@NativeCallbackClass
@Name("MapControl::Manipulator::CGestureProcessor")
@Platform(include = "MapControl/Manipulator/CGestureProcessor.h", library = "mapcontrol_jni")
public class GestureProcessor extends Pointer {

    @Name("IsZoomAnimationRunning")
    public native boolean isZoomAnimationRunning();

    @Name("ManipulationCompleted")
    public native void manipulationCompleted(@ByRef Vector2d velocity, float zoom);

    @Name("StopAllAnimations")
    public native void stopAllAnimations();

    @Name("OnDoubleTap")
    public native void onDoubleTap(@ByRef Vector2d position);

    @Name("OnTwoFingerTap")
    public native void onTwoFingerTap(@ByRef Vector2d position);
}
