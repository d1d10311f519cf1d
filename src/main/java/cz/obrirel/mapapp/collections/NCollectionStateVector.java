/*
 * JavaCPP binding to a native vector of collection states, read by index through get with getSize
 * as the count; get returns each element by value as its own NCollectionState. No allocating
 * constructor is declared.
 */
package cz.obrirel.mapapp.collections;

import cz.obrirel.mapapp.mapdata.jni.NCollectionState;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Vector of native collections states updates (Refer to CDataCollectionStateVector.h).
 */
@Name("MapApp::Android::Collections::CDataCollectionStateVector")
@Platform(include = "MapApplication/Android/Collections/CDataCollectionStateVector.h",
        library = "mapcontrol_jni")
public class NCollectionStateVector extends Pointer {

    public native @ByVal
    NCollectionState get(int pos);

    public native int getSize();
}
