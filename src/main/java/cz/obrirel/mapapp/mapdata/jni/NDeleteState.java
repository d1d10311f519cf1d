/*
 * Wraps a native CCompleteDeleteState, the overall result of a delete: a completion flag, an int
 * error code and message, and a list of per-collection NCollectionDeleteState entries.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CCompleteDeleteState
 * @see CCompleteDeleteState
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@Name("MapApp::MapData::CCompleteDeleteState")
@Platform(include = "MapApplication/MapData/State/CCompleteDeleteState.h", library = "mapcontrol_jni")
public class NDeleteState extends Pointer {

    public native boolean isComplete();

    public native int getErrorCode();

    @StdString
    public native String getErrorMessage();

    public native int getCollectionCount();

    // Read entries with indices 0 to getCollectionCount() minus 1; the Java side checks no bounds,
    // and @ByVal copies each entry into a new native object.
    @ByVal
    public native NCollectionDeleteState getCollection(int index);
}
