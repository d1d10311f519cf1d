/*
 * Wraps a native std::vector of doubles. The no-argument constructor allocates an empty vector,
 * push_back appends values, and at reads them by index.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::vector<double>")
@Platform(cinclude = "vector", library = "mapcontrol_jni")
public class DoubleStdVector extends NPointer {
    public DoubleStdVector() {
        allocate();
    }

    public native void allocate();

    public native double at(int i);

    public native void push_back(double value);

    public native int size();
}
