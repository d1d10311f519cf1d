package cz.obrirel.libmapy.standin;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapControlCore;
import cz.obrirel.libmapy.core.jni.NMapRender;
import cz.obrirel.libmapy.core.jni.NRenderInfo;
import cz.obrirel.libmapy.core.jni.NStyleSetVector;
import cz.obrirel.libmapy.core.jni.poi.NSyncedPoiList;

import org.bytedeco.javacpp.Pointer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN for the native map engine (libsznmap, C++ MapControl::Android::CAndroidMapControl), used
 * under Robolectric only (robolectric.properties "shadows"). The engine draws nothing: every
 * native method of the bindings returns its default value (instrumentedPackages). Only the calls
 * whose result the Java side uses without a null check are given a body here: each hands back an
 * empty binding object (native address 0), so the Java side takes its own "no native object"
 * paths (Pointer.isNull) and its calls on it do nothing.
 */
@Implements(NMapControl.class)
public class ShadowNMapControl {

    @Implementation
    protected NMapControlCore getMapControl() {
        return new NMapControlCore();
    }

    @Implementation
    protected NMapRender getMapRender() {
        return ReflectionHelpers.callConstructor(NMapRender.class, ClassParameter.from(Pointer.class, new Pointer()));
    }

    @Implementation
    protected NRenderInfo getMapRenderInfo() {
        return ReflectionHelpers.callConstructor(NRenderInfo.class, ClassParameter.from(Pointer.class, new Pointer()));
    }

    @Implementation
    protected NSyncedPoiList getHiddenPoiList() {
        return new NSyncedPoiList();
    }

    @Implementation
    protected NStyleSetVector getAvailableStyleSets() {
        return new NStyleSetVector();
    }
}
