/*
 * Java side of the native Android map control. The constructor creates the native object from the
 * API key, an RPC URL read from AppPrefs, the display density, the initial connection and the
 * locale language. It then registers this instance to receive native click and map-space
 * callbacks. Native code calls the private callback methods, which forward to listeners set from
 * Java; if no listener is set, the event is dropped. The other native methods expose the core
 * control, renderer and render info, as well as style sets, map objects and the hidden POI list.
 */
package cz.obrirel.libmapy.core.jni;

import android.content.Context;

import app.util.AppPrefs;

import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.poi.MapPoiPoiArray;
import cz.obrirel.libmapy.core.jni.poi.NPoiIconResolver;
import cz.obrirel.libmapy.core.jni.poi.NSyncedPoiList;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import java.util.Locale;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;
import org.bytedeco.javacpp.annotation.SharedPtr;

@NativeCallbackClass
@Name("MapControl::Android::CAndroidMapControl")
@Platform(include = "Android/MapControl/CAndroidMapControl.h", library = "mapcontrol_jni")
public class NMapControl extends Pointer {

    /**
     * Setting that holds the RPC url passed to the native control.
     */
    public static final String FRPC_HOST = "MAP_RPC_URL";

    /**
     * Int codes for the connection type; the constructor forwards initialConnection to allocate
     * unchanged.
     */
    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_SLOW = 1;
    public static final int CONNECTION_FAST = 2;

    private float mDensityScale;

    private OnMapClickListener mMapClickListener;
    private OnMapSpaceChangedListener mOnMapSpaceChangedListener;

    public NMapControl(
            Context androidContext,
            String apiKey,
            int initialConnection,
            String appFilesDirectory) {
        // The build tag sent to native code is fixed at "1.0.0", the density comes from the
        // display metrics, and the language is the default locale's language code.
        allocate(
                apiKey,
                AppPrefs.getString(FRPC_HOST),
                "1.0.0",
                androidContext.getResources().getDisplayMetrics().density,
                initialConnection,
                Locale.getDefault().getLanguage(),
                appFilesDirectory);

        // Both handlers are set after allocate because they are members of the native object it
        // creates; the raw Java object is handed over so native code can call this instance's
        // private callback methods.
        setPoiClickHandler(this);
        setMapSpaceChangedHandler(this);
    }

    public interface OnMapClickListener {

        void onMapLongClick(double lat, double lon);

        void onPoiClick(MapPoiPoiArray pois, double lat, double lon);

        void onVoidClick(double lat, double lon);
    }

    public interface OnMapSpaceChangedListener {

        void onMapSpaceChanged();
    }


    private native void allocate(
            String apiKey,
            String url,
            String buildTag,
            float densityScale,
            int initialConnection,
            String languageCode,
            String appFilesDirectory);

    @Raw
    private native void setPoiClickHandler(Object handler);

    @Raw
    private native void setMapSpaceChangedHandler(Object handler);

    public native void onClick(float x, float y);

    public native void onLongClick(float x, float y);

    public native void addMapObject(NMapObject mapGeometry);

    public native void removeMapObject(NMapObject mapGeometry);

    public native void setPoiIconResolver(@SharedPtr NPoiIconResolver resolver);

    public native void setStyleSet(@ByVal StyleSetCfg styleSetCfg);

    @ByVal
    public native StyleSetCfg getCurrentStyleSet();

    @ByVal
    public native StyleSetCfg getDefaultStyleSet();

    @ByVal
    public native NStyleSetVector getAvailableStyleSets();

    public native NMapControlCore getMapControl();

    public native NMapRender getMapRender();

    public native NRenderInfo getMapRenderInfo();

    @ByRef
    public native NSyncedPoiList getHiddenPoiList();

    public native void notifyNetworkTypeChanged(int networkType);

    private native MapPoiPoiArray pickupClickedPois();

    // Called from native code.
    @SuppressWarnings("unused")
    private void onMapLongClick(double lat, double lon) {
        if (mMapClickListener != null) {
            mMapClickListener.onMapLongClick(lat, lon);
        }
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private void onMapSpaceChanged() {
        if (mOnMapSpaceChangedListener != null) {
            mOnMapSpaceChangedListener.onMapSpaceChanged();
        }
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private void onPoisClicked(double lat, double lon) {
        // The POI array is fetched from native code before the listener check, so it is picked up
        // even when no listener is set.
        MapPoiPoiArray tapPois = pickupClickedPois();
        if (mMapClickListener != null) {
            mMapClickListener.onPoiClick(tapPois, lat, lon);
        }
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private void onVoidClick(double lat, double lon) {
        if (mMapClickListener != null) {
            mMapClickListener.onVoidClick(lat, lon);
        }
    }

    /**
     * Releases the native control now through JavaCPP's deallocate(true) instead of waiting for
     * garbage collection; the wrapper must not be used afterwards.
     */
    public void destroy() {
        deallocate(true);
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null stops delivery.
     */
    public void setOnMapClickListener(OnMapClickListener mapClickListener) {
        mMapClickListener = mapClickListener;
    }

    public void setOnMapSpaceChangedListener(OnMapSpaceChangedListener listener) {
        mOnMapSpaceChangedListener = listener;
    }
}
