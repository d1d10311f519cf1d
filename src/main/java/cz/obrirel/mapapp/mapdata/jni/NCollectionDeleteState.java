/*
 * Read-only view of one collection's result within a delete, keyed by getCode: whether it ended in
 * error, was canceled or completed, plus an int error code and message. Instances come from
 * NDeleteState.getCollection, since this class has no allocate call.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CCollectionDeleteState
 * @see CCollectionDeleteState
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@Name("MapApp::MapData::CCollectionDeleteState")
@Platform(include = "MapApplication/MapData/State/CCollectionDeleteState.h", library = "mapcontrol_jni")
public class NCollectionDeleteState extends Pointer {

    @StdString
    public native String getCode();

    public native boolean isError();

    public native boolean isCanceled();

    public native boolean isComplete();

    public native int getErrorCode();

    @StdString
    public native String getErrorMessage();
}
