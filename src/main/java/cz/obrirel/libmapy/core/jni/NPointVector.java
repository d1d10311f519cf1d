/*
 * Growable native std::vector of Utils::CVector2d points, exposed through NMutableStdVector. The
 * constructor allocates an empty vector; at returns a copy of an element by value, and push_back
 * appends a copy of the given point.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NMutableStdVector;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::vector<Utils::CVector2d>")
@Platform(cinclude = {"vector", "memory"},
        include = "MapApplication/submodules/Utils/TVector2.h",
        library = "mapcontrol_jni")
public class NPointVector extends Pointer implements NMutableStdVector<Vector2d> {

    public NPointVector() {
        allocate();
    }

    private native void allocate();

    @ByVal
    public native Vector2d at(int index);

    public native int size();

    public native void push_back(@ByVal Vector2d point);
}
