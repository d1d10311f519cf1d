/*
 * Builds a native collision setup from a collision source pointer and an order.
 * NTexturedObject.setCollisionSetup then takes this setup as a shared pointer.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::MapObject::CCollisionSetup")
@Platform(include = "MapControl/MapObject/CCollisionSetup.h", library = "mapcontrol_jni")
public class CollisionSetup extends NPointer {
    public CollisionSetup() {
        allocate();
    }

    private native void allocate();

    /**
     * The source is typed only as Pointer, so Java does not restrict which native object is
     * passed.
     */
    @Name("SetCollisionSource")
    public native void setCollisionSource(Pointer src);

    @Name("SetCollisionOrder")
    public native void setCollisionOrder(int order);
}
