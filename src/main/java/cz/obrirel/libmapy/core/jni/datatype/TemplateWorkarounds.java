/*
 * Exposes static native getters for the first and second members of int pairs and double pairs.
 * IntPair and DoublePair call these getters and pass themselves by reference, so neither pair
 * class declares an accessor native of its own.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("CTemplateWorkarounds")
@Platform(include = "Android/CTemplateWorkarounds.h", library = "mapcontrol_jni")
public class TemplateWorkarounds extends NPointer {
    public static native int getFirst(@ByRef IntPair pair);

    public static native int getSecond(@ByRef IntPair pair);

    public static native double getFirst(@ByRef DoublePair pair);

    public static native double getSecond(@ByRef DoublePair pair);
}
