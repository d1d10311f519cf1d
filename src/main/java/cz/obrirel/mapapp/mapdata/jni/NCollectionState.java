/*
 * Read-only view of a native CCollectionState for one collection code: whether it is available,
 * its size on disk, and flags for waiting, running or paused delete and update work. With no
 * allocate call, the implicit constructor wraps a null address, so non-null instances come from
 * native code.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CCollectionState
 * @see CCollectionState
 */
@SuppressWarnings({"unused"})
@Name("MapApp::MapData::CCollectionState")
@Platform(include = "MapApplication/MapData/State/CCollectionState.h", library = "mapcontrol_jni")
public class NCollectionState extends Pointer {

    @StdString
    public native String getCode();

    public native boolean isAvailable();

    public native long getSizeOnDisk();

    public native boolean isInProgress();

    public native boolean isDeleteWaiting();

    public native boolean isDeleteRunning();

    public native boolean isUpdateWaiting();

    public native boolean isUpdateRunning();

    public native boolean isUpdatePaused();
}
