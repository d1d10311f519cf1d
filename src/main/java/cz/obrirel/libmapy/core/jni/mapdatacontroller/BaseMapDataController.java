package cz.obrirel.libmapy.core.jni.mapdatacontroller;

import cz.obrirel.libmapy.core.NPointer;
import cz.obrirel.libmapy.core.jni.NAppSetup;
import cz.obrirel.libmapy.core.jni.NMapControlCore;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("MapApp::MapData::CMapDataController")
@Platform(include = "MapApplication/MapData/CMapDataController.h", library="mapcontrol_jni")
@NativeCallbackClass
public class BaseMapDataController extends NPointer {
    /**
     * Error codes. SQLITE_ERROR is 0 and NOERROR is 1, so zero does not mean success.
     */
    public static final int SQLITE_ERROR = 0; ///< General sqlite error
    public static final int NOERROR = 1;         ///< No error happened
    public static final int CONNECTIONERROR = 2;         ///< Connection to data service was broken
    public static final int SERVICECOMPATIBILITYERROR = 3;         ///< Service doesn't expect current client
    public static final int SERVICETEMPORARILYUNAVAILABLE = 4;         ///< Service is currently unavailable and will be available later
    public static final int FILEHASHNOTMATCH = 5;
    public static final int FILESIZENOTMATCH = 6;         ///< File size provided doesn't match
    public static final int FILERESUMEPOSITIONNOTMATCH = 7;
    public static final int FILEDATAWRITEERROR = 8;         ///< General error occurred writing file data
    public static final int CANNOTDELETEFILE = 9;         ///< File could not be deleted
    public static final int CANNOTCOPYFILE = 10;         ///< File could not be copied
    public static final int CANNOTMOVEFILES = 11;
    public static final int CANNOTCREATEDIRECTORY = 12;
    public static final int CANNOTSAVEDATASTATE = 13;         ///< Could not save data state
    public static final int LOGICERROR = 14; ///< Logic error occurred inside DataController
    public static final int UNKNOWNERROR = 15; ///< Unknown error occurred

    /**
     * Native constructor. It is reached only through the three-argument constructor.
     */
    private native void allocate(@ByRef NAppSetup nsetup, int maxConcurrent, boolean allowsLinkAllowed);

    private native void reloadCatalogue(boolean immediate);

    /**
     * Reloads the catalogue with immediate set to true. It needs a controller built by the
     * three-argument constructor, because the no-argument one allocates nothing itself.
     */
    public void init() {
        reloadCatalogue(true);
    }

    /**
     * Does not call allocate, unlike the three-argument constructor.
     */
    public BaseMapDataController() {

    }

    public BaseMapDataController(@ByRef NAppSetup setup, int maxConcurrent, boolean allowsLinkAllowed) {
        allocate(setup, maxConcurrent, allowsLinkAllowed);
    }

    /**
     * Links this controller to a map control core.
     */
    public native void connectMapControl(NMapControlCore mapControl);

    /**
     * Returns the native std::string report as a Java String.
     */
    @StdString
    public native String buildReport();
}
