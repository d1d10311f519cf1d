/*
 * Wraps a native CUpdate, the result of an update check: availability, total size, and
 * per-collection NCollectionUpdate entries fetched by index from 0 to getCollectionCount() minus
 * 1, each copied by value.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Java binding of C++ class CUpdate
 * @see CUpdate
 */
@SuppressWarnings({"unused"})
@Name("MapApp::MapData::CUpdate")
@Platform(include = "MapApplication/MapData/State/CUpdate.h", library = "mapcontrol_jni")
public class NUpdate extends Pointer {

    public native boolean isAvailable();

    public native long getUpdateSize();

    public native int getCollectionCount();

    @ByVal
    public native NCollectionUpdate getCollection(int index);
}
