/*
 * Wraps a native CCompleteUpdateState, the overall progress and outcome of an update, with totals
 * for size and size done and per-collection NCollectionUpdateState entries read by index.
 */
package cz.obrirel.mapapp.mapdata.jni;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Java binding of C++ class CCompleteUpdateState
 * @see CCompleteUpdateState
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Name("MapApp::MapData::CCompleteUpdateState")
@Platform(include = "MapApplication/MapData/State/CCompleteUpdateState.h", library = "mapcontrol_jni")
public class NUpdateState extends Pointer {

    // Named int error codes 0 through 11, each value distinct; they are plain constants with no
    // link to getErrorCode in this class, and a new code must take an unused value.
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_UNKNOWN_ERROR = 1;
    public static final int ERROR_CONNECTION_ERROR = 2;
    public static final int ERROR_SERVICE_COMPATIBILITY_ERROR = 3;
    public static final int ERROR_SERVICE_TEMPORARILY_UNAVAILABLE = 4;
    public static final int ERROR_CANNOT_DELETE_FILE = 5;
    public static final int ERROR_CANNOT_COPY_FILE = 6;
    public static final int ERROR_CANNOT_MOVE_FILES = 7;
    public static final int ERROR_CANNOT_CREATE_DIRECTORY = 8;
    public static final int ERROR_CANNOT_SAVE_FILE = 9;
    public static final int ERROR_CANNOT_SAVE_STATE = 10;
    public static final int ERROR_LOGIC_ERROR = 11;

    public native boolean isComplete();

    public native boolean isError();

    public native boolean isCanceled();

    public native int getErrorCode();

    @StdString
    public native String getErrorMessage();

    // Sizes are longs: to show progress, divide as double, since 250 / 1000 in long arithmetic is
    // 0, and check for a size of 0, which makes long division throw ArithmeticException.
    public native long getUpdateSize();

    public native long getUpdateSizeDone();

    public native int getCollectionCount();

    @ByVal
    public native NCollectionUpdateState getCollection(int index);
}
