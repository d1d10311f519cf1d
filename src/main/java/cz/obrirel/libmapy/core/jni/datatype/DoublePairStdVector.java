/*
 * Wraps a native std::vector of double pairs behind the NMutableStdVector interface. The
 * constructor allocates an empty vector, push_back appends a pair, and size and at read it back.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NMutableStdVector;
import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::vector<std::pair<double, double>>")
@Platform(cinclude = "vector", library = "mapcontrol_jni")
public class DoublePairStdVector extends NPointer implements NMutableStdVector<DoublePair> {
    public DoublePairStdVector() {
        allocate();
    }

    public native void allocate();

    /**
     * The element is returned by value, so each call yields a separate DoublePair copy. No index
     * check happens in Java before the native call.
     */
    @Override
    @ByVal
    public native DoublePair at(int i);

    @Override
    public native void push_back(@ByVal DoublePair value);

    @Override
    public native int size();
}
