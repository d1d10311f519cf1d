/*
 * Describes a texture frame through two rectangles, a visible one and a data one, each given as
 * left, top, right and bottom. It also carries a texel to pixel factor.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.libmapy.core.NPointer;
import cz.obrirel.libmapy.core.jni.resource.TexturePointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::MapObject::CFrameDescriptor")
@Platform(include="MapControl/MapObject/CFrameRenderBuffers.h", library="mapcontrol_jni")
public class FrameDescriptor extends NPointer {

    public FrameDescriptor(TexturePointer tex, float visLeft, float visTop, float visRight, float visBottom,
                           float dataLeft, float dataTop, float dataRight, float dataBottom, float texelToPixel)
    {
        // The texel to pixel factor is multiplied by 96 before it reaches native code, so the
        // caller passes the unscaled factor. For example, 0.5 arrives as 48.
        allocate(tex, visLeft, visTop, visRight, visBottom, dataLeft, dataTop, dataRight, dataBottom, texelToPixel * 96);
    }

    private native void allocate(TexturePointer tex, float visLeft, float visTop, float visRight, float visBottom,
            float dataLeft, float dataTop, float dataRight, float dataBottom, float texelToPixel);

}
