/*
 * Creates a native Updater::SAppInfo record from five strings describing the application and the
 * device.
 */
package cz.obrirel.libmapy.core.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("Updater::SAppInfo")
@Platform(include = "Updater/SAppInfo.h", library = "mapcontrol_jni")
public class NAppInfo extends Pointer {

    public NAppInfo(String system,
                    String appVersion,
                    String deviceName,
                    String osVersion,
                    String packageName) {
        // The strings go to the native constructor by position, so their order must match the
        // native parameters: system, app version, device name, OS version, package name.
        allocate(system, appVersion, deviceName, osVersion, packageName);
    }

    private native void allocate(String system,
                                 String appVersion,
                                 String deviceName,
                                 String osVersion,
                                 String packageName);
}
