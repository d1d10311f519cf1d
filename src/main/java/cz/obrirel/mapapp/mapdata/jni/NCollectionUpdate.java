/*
 * Read-only view of a native CCollectionUpdate for one collection code: whether an update is
 * available, its size as a long, and whether it is new or major. NUpdate.getCollection returns
 * these as by-value copies.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CCollectionUpdate
 * @see CCollectionUpdate
 */
@SuppressWarnings({"unused"})
@Name("MapApp::MapData::CCollectionUpdate")
@Platform(include = "MapApplication/MapData/State/CCollectionUpdate.h", library = "mapcontrol_jni")
public class NCollectionUpdate extends Pointer {

    @StdString
    public native String getCode();

    public native boolean isAvailable();

    public native long getUpdateSize();

    public native boolean isNewUpdate();

    public native boolean isMajorUpdate();
}
