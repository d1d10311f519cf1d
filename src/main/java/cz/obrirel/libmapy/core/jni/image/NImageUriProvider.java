/*
 * Asks native code for an image URI string for an NImageSource at a requested width and height.
 * The source is passed by value, so the native call works on its own copy.
 */
package cz.obrirel.libmapy.core.jni.image;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("MapApp::Uri::CImageUriProvider")
@Platform(include="MapApplication/Uri/CImageUriProvider.h", library="mapcontrol_jni")
public class NImageUriProvider extends NPointer {
    @StdString
    public native String getImageUri(@ByVal NImageSource source, int wSize, int hSize);
}
