/*
 * Read-only native vector of style sets, returned by NMapControl.getAvailableStyleSets; it has no
 * allocate, so only native code builds it. Each element comes back as a shared pointer, so a
 * returned NStyleSet shares ownership of the native style set.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NImmutableStdVector;
import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.SharedPtr;

@Name("std::vector<MapControl::Styles::CSStyleSet>")
@Platform(cinclude = "vector",
        include = "MapApplication/submodules/MapControl/Styles/CStyleSet.h",
        library = "mapcontrol_jni")
public class NStyleSetVector extends NPointer implements NImmutableStdVector<NStyleSet> {

    @SharedPtr
    public native NStyleSet at(int index);

    public native int size();
}
