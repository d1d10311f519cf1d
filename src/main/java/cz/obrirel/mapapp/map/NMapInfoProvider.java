package cz.obrirel.mapapp.map;

import cz.obrirel.libmapy.core.jni.NMapControl;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A provider of basic map related data. Refer to CAndroidMapInfoProvider.h for details
 */
@Name("MapApp::Map::CAndroidMapInfoProvider")
@Platform(include = "MapApplication/Android/CAndroidMapInfoProvider.h", library = "mapcontrol_jni")
public class NMapInfoProvider extends Pointer {
    private native void allocate(NMapControl mapControl);

    /**
     * The native provider is built from the map control at construction, so the map control must
     * already exist.
     */
    public NMapInfoProvider(NMapControl mapControl) {
        allocate(mapControl);
    }
}
