package cz.obrirel.mapapp.collections;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Set of native strings (Refer to CStringSet.h).
 */
@Name("MapApp::Android::Collections::CStringSet")
@Platform(include = "MapApplication/Android/Collections/CStringSet.h",
        library = "mapcontrol_jni")
public class NStringSet extends Pointer {

    /**
     * Allocates the native set at construction, so insert and size always have an instance to work
     * on.
     */
    public NStringSet() {
        allocate();
    }

    public native int size();

    public native @StdString void insert(String collectionCode);

    private native void allocate();

    /**
     * Create the native string set and fill it from the String[].
     *
     * @param collection array of collections codes to insert
     * @return created native StringSet
     */
    public static NStringSet fromArray(String[] collection)  {
        NStringSet set = new NStringSet();
        // A null array throws NullPointerException here. An empty array still returns an
        // allocated, empty set, and each call creates a new set.
        for(String val: collection) {
            set.insert(val);
        }
        return set;
    }
}
