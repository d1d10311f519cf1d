package cz.obrirel.mapapp;

import cz.obrirel.mapapp.account.NAccountManager;
import cz.obrirel.mapapp.location.NLocation;
import cz.obrirel.mapapp.map.NMapInfoProvider;
import cz.obrirel.mapapp.mapdata.jni.NMapDataController;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * JNI wrapper for CMapApplication, it can be used to change context data such as the account
 * manager, the map info provider or the map data controller.
 */
@Name("MapApp::CMapApplication")
@Platform(include = "MapApplication/CMapApplication.h", library = "mapcontrol_jni")
public class NMapApplication extends Pointer {

    /**
     * Allocates the internal C++ instance.
     */
    public NMapApplication() {
        // Creates the native CMapApplication. Every native method below acts on that instance.
        allocate();
    }

    public native void allocate();

    public native void setNetworkConnected(boolean isConnected);
    public native boolean isNetworkConnected();
    public native @ByVal NLocation getCurrentLocation();
    public native void setCurrentLocation(@ByRef NLocation location);
    /**
     * These setters pass the native pointers of the given wrappers.
     */
    public native void setMapDataController(NMapDataController mapDataController);
    public native void setAccountManager(NAccountManager accountManager);
    public native void setMapInfoProvider(NMapInfoProvider mapInfoProvider);
}
