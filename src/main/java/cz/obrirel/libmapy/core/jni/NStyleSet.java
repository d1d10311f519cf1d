/*
 * Read-only view of a native style set: its id, its variant ids returned as a copied
 * NStringVector, and its offline availability. The Java method names bind directly to native
 * members of the same name.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("MapControl::Styles::CStyleSet")
@Platform(include = "MapApplication/submodules/MapControl/Styles/CStyleSet.h",
        library = "mapcontrol_jni")
public class NStyleSet extends NPointer {

    @StdString
    public native String Id();

    @ByVal
    public native NStringVector GetVariantIds();

    public native boolean IsAvailableOffline();
}
