/*
 * Binds a native texture object; @Name maps the Java methods addRef and releaseRef onto the native
 * members AddRef and Release.
 */
package cz.obrirel.libmapy.core.jni.resource;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "DxRender/Resources/CTexture.h", library = "mapcontrol_jni")
@Name("DxRender::Resources::CTexture")
public class TexturePointer extends NPointer {

    @Name("AddRef")
    public native void addRef();

    @Name("Release")
    public native void releaseRef();

}
