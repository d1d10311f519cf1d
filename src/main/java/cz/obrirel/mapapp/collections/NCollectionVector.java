/*
 * JavaCPP binding to a native vector of collections that Java can both build and read: the
 * constructor allocates the native vector, insert adds an element passed by value, and get reads
 * one element by index below getSize.
 */
package cz.obrirel.mapapp.collections;

import cz.obrirel.mapapp.mapdata.jni.NCollection;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Vector of native collections (Refer to CDataCollectionVector.h).
 */
@Name("MapApp::Android::Collections::CDataCollectionVector")
@Platform(include = "MapApplication/Android/Collections/CDataCollectionVector.h",
        library = "mapcontrol_jni")
public class NCollectionVector extends Pointer {

    public NCollectionVector() {
        // Without this call the Pointer has no native object behind it, so every other method
        // would have nothing to act on.
        allocate();
    }

    public native @ByVal
    NCollection get(int pos);

    public native int getSize();

    public native void insert(@ByVal NCollection collection);

    private native void allocate();
}
