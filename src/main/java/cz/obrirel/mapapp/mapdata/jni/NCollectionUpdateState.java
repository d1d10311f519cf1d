/*
 * Read-only view of a native CCollectionUpdateState giving one collection's progress within an
 * update: in-progress, complete and update-done flags plus total and done sizes as longs.
 * NUpdateState.getCollection hands these out as by-value copies.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CCollectionUpdateState
 * @see CCollectionUpdateState
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Name("MapApp::MapData::CCollectionUpdateState")
@Platform(include = "MapApplication/MapData/State/CCollectionUpdateState.h", library = "mapcontrol_jni")
public class NCollectionUpdateState extends Pointer {

    @StdString
    public native String getCode();

    public native boolean isInProgress();

    public native boolean isComplete();

    public native boolean isUpdateDone();

    public native long getUpdateSize();

    public native long getUpdateSizeDone();
}
