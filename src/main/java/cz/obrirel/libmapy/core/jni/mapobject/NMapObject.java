/*
 * Serves as the base for native map objects. Enable, disable and registration queries go to native
 * code, and clicks and long clicks at a latitude and longitude are relayed to a Java listener.
 * Subclasses allocate their native object and may then pass themselves to setOnClickListener.
 * onClick and onLongClick forward to whatever listener was set through
 * setOnNativeObjectClickListener, and they return false when none is set.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

@Name("MapControl::Android::MapObject")
@Platform(include="Android/MapControl/MapObject/MapObject.h", library="mapcontrol_jni")
@NativeCallbackClass
public class NMapObject extends Pointer {
    public native boolean isRegistered();

    public native void enable();

    public native void disable();

    public native boolean isEnabled();

    /**
     * Raw without env hands the Java object itself to native code. The parameter is typed Object,
     * and subclasses pass this.
     */
    @Raw(withEnv = false)
    protected native void setOnClickListener(Object listener);

    private OnNativeObjectClickListener mClickListener;

    /**
     * Returns true only when a listener is set and that listener reports the click as handled.
     */
    protected boolean onClick(double latitude, double longitude) {
        return mClickListener != null && mClickListener.onClick(this, latitude, longitude);
    }

    /**
     * Short-circuits on a null listener the same way onClick does.
     */
    protected boolean onLongClick(double latitude, double longitude) {
        return mClickListener != null && mClickListener.onLongClick(this, latitude, longitude);
    }

    public void setOnNativeObjectClickListener(OnNativeObjectClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Sets the draw order of the map object.
     * @param order New order value of the object.
     */
    public native void setOrder(short order);
    
    /**
     * Each callback gets the sender so that one listener can serve several map objects.
     */
    public interface OnNativeObjectClickListener {
    	boolean onClick(NMapObject sender, double latitude, double longitude);
		boolean onLongClick(NMapObject sender, double latitude, double longitude);
    }
    
    public void destroy() {
        deallocate(true);
    }
}
