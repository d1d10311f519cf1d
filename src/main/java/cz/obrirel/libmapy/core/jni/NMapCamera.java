/*
 * Thin JavaCPP wrapper over an existing native map camera; the package-private constructor adopts
 * a native pointer, and the class declares no native methods.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@NativeCallbackClass
@Name("MapControl::Android::CMapCamera")
@Platform(include = "Android/MapControl/CAndroidMapCamera.h", library = "mapcontrol_jni")
public class NMapCamera extends Pointer {

    NMapCamera(Pointer p) {
        super(p);
    }
}
