/*
 * Static entry point that loads the native map library once per process, initialises the component
 * connector, and lazily hands out one shared asset manager. It also holds the event bus and the
 * preferences file name that other classes use. Call create first; isNativeLibrariesLoaded reports
 * whether it succeeded.
 */
package cz.obrirel.libmapy;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import cz.obrirel.libmapy.assets.INativeAssetManager;
import cz.obrirel.libmapy.assets.ZipNativeAssetManager;
import cz.obrirel.libmapy.core.jni.NUtils;

import com.getkeepsafe.relinker.ReLinker;

import de.greenrobot.event.EventBus;

public class SznMaps {
    public static final String SHARED_PREFERENCES = "mapPreferences";
    /**
     * The bus does not rethrow exceptions from subscribers, and it delivers each event only to
     * subscribers of that exact event class.
     */
    public static final EventBus EVENT_BUS = EventBus.builder()
            .throwSubscriberException(false)
            .eventInheritance(false)
            .build();

    private static INativeAssetManager sNativeAssetManager;
    private static boolean sNativeLibrariesLoaded = false;

    static {
        //disable direct memory limit in javacpp
        try {
            // This runs when the class loads, before create can load any native code. A failure
            // from setProperty is only logged.
            System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
            System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
            System.setProperty("org.bytedeco.javacpp.maxretries", "0");
        } catch (Exception ex) {
            Log.w("MapApplication", ex.toString());
        }
    }

    public static synchronized void create(Application app) {
        // After a successful load, later calls return at once. A failed load leaves the flag
        // false, so a later call tries again.
        if (sNativeLibrariesLoaded) {
            return;
        }
        try {
            loadNativeLibraries(app);
            MapComponentConnector.INSTANCE.init(app);
            // The flag is set only after both the load and the connector init finish. Only
            // UnsatisfiedLinkError is caught and logged; other errors propagate.
            sNativeLibrariesLoaded = true;
        } catch (UnsatisfiedLinkError ex) {
            Log.e("SznMaps", "Error loading native libreries: " + ex.toString());
            sNativeLibrariesLoaded = false;
        }
    }

    public static boolean isNativeLibrariesLoaded() {
        return sNativeLibrariesLoaded;
    }

    private static void loadNativeLibraries(Context app) {
        ReLinker.loadLibrary(app, "sznmap");
        // Called only after the library load.
        NUtils.registerUtilsByEnv();
    }

    public static synchronized INativeAssetManager obtainNativeAssetManager(Application app) {
        // Lazy singleton guarded by the class lock. The first Application passed in is the one the
        // manager keeps.
        if (sNativeAssetManager == null) {
            sNativeAssetManager = new ZipNativeAssetManager(app);
        }

        return sNativeAssetManager;
    }
}
