/*
 * Holds a native arrow mapping that ties an angle range and an angle delta range to a span of
 * texture coordinates, from a start UV to an end UV. NTexturedObject consumes it alongside a
 * FrameDescriptor.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.libmapy.core.NPointer;
import cz.obrirel.libmapy.core.jni.datatype.Vector2f;

import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::MapObject::SArrowMapping")
@Platform(include="MapControl/MapObject/CTexturedMapObject.h", library="mapcontrol_jni")
public class ArrowMapping extends NPointer {

    public ArrowMapping(float angleFrom, float angleTo,
            float angleDeltaFrom, float angleDeltaTo,
            Vector2f textureStartUV, Vector2f textureEndUV) {
        allocate(angleFrom, angleTo, angleDeltaFrom, angleDeltaTo, textureStartUV, textureEndUV);
    }

    /**
     * Both UV vectors are passed by value, so the native struct copies them.
     */
    private native void allocate(float angOffset1, float angOffset2, float angDelta1, float angDelta2,
            @ByVal Vector2f uv1, @ByVal Vector2f uv2);
}
