/*
 * Describes where an image comes from as a source type plus a numeric id and a URI string, all
 * held in a native icon source object. NImageUriProvider takes this object by value to build an
 * image URI.
 */
package cz.obrirel.libmapy.core.jni.image;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("Utils::CIconSource")
@Platform(include="MapApplication/submodules/Utils/CIconSource.h", library="mapcontrol_jni")
public class NImageSource extends NPointer {
    /**
     * These are the source type codes for the constructor. They are cast to the native enum as
     * plain ints, so they must match its numbering.
     */
    public static final int SOURCE_TYPE_NONE = 0;
    public static final int SOURCE_TYPE_POI_TYPE = 1;
    public static final int SOURCE_TYPE_ICON_ID = 2;
    public static final int SOURCE_TYPE_URI = 3;

    public NImageSource(int sourceType, long sourceId, String uri) {
        allocate(sourceType, sourceId, uri);
    }

    private native void allocate(@Cast("Utils::EIconSourceType") int sourceType, long sourceId, String uri);

    @StdString
    public native String getUri();

    /**
     * The native enum value is cast back to int on return.
     */
    @Cast("int")
    public native int getSourceType();

    public native long getId();
}
