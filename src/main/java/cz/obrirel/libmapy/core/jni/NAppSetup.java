package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Application setup handed to the native map data controller: platform, app, language, instance
 * id, server addresses and storage paths. The project names no C++ struct or header for it: @Name and
 * the include below are assumed.
 */
@Name("MapApp::SAppSetup")
@Platform(include = "MapApplication/SAppSetup.h", library = "mapcontrol_jni")
public class NAppSetup extends NPointer {

    public NAppSetup(String platform, String osVersion, String language, String appName,
                     String appVersion, String dataLanguage, String instanceId, String hostUrl,
                     String updateServerUrl, String storagePath, String dataStoragePath) {
        allocate(platform, osVersion, language, appName, appVersion, dataLanguage, instanceId,
                hostUrl, updateServerUrl, storagePath, dataStoragePath);
    }

    private native void allocate(@StdString String platform, @StdString String osVersion,
                                 @StdString String language, @StdString String appName,
                                 @StdString String appVersion, @StdString String dataLanguage,
                                 @StdString String instanceId, @StdString String hostUrl,
                                 @StdString String updateServerUrl, @StdString String storagePath,
                                 @StdString String dataStoragePath);
}
