/*
 * Wraps a native std::vector of int64_t, whose elements map one to one onto Java long. The
 * constructor allocates an empty vector that push_back grows and at reads by index.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::vector<int64_t>")
@Platform(cinclude = "vector", library = "mapcontrol_jni")
public class LongStdVector extends NPointer {
    public LongStdVector() {
        allocate();
    }

    public native void allocate();

    public native long at(int i);

    public native void push_back(long value);

    public native int size();
}
