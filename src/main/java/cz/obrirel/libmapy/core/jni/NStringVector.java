/*
 * Native std::vector of std::string with mutable access; at converts the chosen element into a
 * Java String.
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NMutableStdVector;
import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("std::vector<std::string>")
@Platform(cinclude = {"vector", "string"},
        library = "mapcontrol_jni")
public class NStringVector extends NPointer implements NMutableStdVector<String> {

    public NStringVector() {
        allocate();
    }

    private native void allocate();

    @StdString
    public native String at(int index);

    public native int size();

    public native void push_back(String item);


    // Copies the elements into a new array with one at call per index; size is read once, so an
    // empty vector gives an empty array.
    public String[] toArray() {
        int size = size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = at(i);
        }
        return names;
    }
}
