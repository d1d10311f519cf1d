/*
 * Holds one static native call that receives the JNI environment directly because of Raw(withEnv =
 * true); the class is not a Pointer and wraps no native object.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.nativesharedutils.NativeCallbackClass;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

@NativeCallbackClass
@Name("Utils::Android::JniUtils")
@Platform(include = "Utils/Android/JniUtils.h", library = "mapcontrol_jni")
public class NUtils {

    @Raw(withEnv = true)
    public static native void registerUtilsByEnv();
}
