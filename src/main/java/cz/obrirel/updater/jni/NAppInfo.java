/*
 * JavaCPP binding whose constructor allocates a native Updater::SAppInfo from the mapcontrol_jni
 * library, built from platform, OS version, app name and app version strings.
 */
package cz.obrirel.updater.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("Updater::SAppInfo")
@Platform(include="Updater/SAppInfo.h", library = "mapcontrol_jni")
public class NAppInfo extends Pointer {
    public NAppInfo(String platform, String osVersion, String appName, String appVersion) {
        allocate(platform, osVersion, appName, appVersion);
    }

    private native void allocate(String platform, String osVersion, String appName, String appVersion);
}
