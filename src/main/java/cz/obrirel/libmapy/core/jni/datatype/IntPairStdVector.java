/*
 * Wraps a native std::vector of int pairs behind the NMutableStdVector interface, mirroring
 * DoublePairStdVector. The constructor allocates an empty vector that push_back grows.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NMutableStdVector;
import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::vector<std::pair<int, int>>")
@Platform(cinclude = {"vector"}, library = "mapcontrol_jni")
public class IntPairStdVector extends NPointer implements NMutableStdVector<IntPair> {
    public IntPairStdVector() {
        allocate();
    }

    public native void allocate();

    // The element is returned by value as a fresh IntPair copy. The index is passed to native code
    // without any check in Java.
    @Override
    @ByVal
    public native IntPair at(int i);

    @Override
    public native void push_back(@ByVal IntPair value);

    @Override
    public native int size();
}
