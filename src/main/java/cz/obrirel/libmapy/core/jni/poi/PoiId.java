/*
 * JavaCPP wrapper of a native POI id value that exposes a long id and a source string; the public
 * constructor allocates the native object through the private allocate.
 */
package cz.obrirel.libmapy.core.jni.poi;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Platform(include = "MapApplication/Poi/CPoiId.h", library = "mapcontrol_jni")
@Name("MapApp::Poi::CPoiId")
public class PoiId extends Pointer {

    public PoiId() {
        allocate();
    }

    private native void allocate();

    public native long getId();

    public native @StdString String getSource();
}
