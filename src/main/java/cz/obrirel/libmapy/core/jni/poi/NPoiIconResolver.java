/*
 * Typed Java handle for the native icon resolver interface; it declares no members of its own and
 * is passed to other native calls as a pointer.
 */
package cz.obrirel.libmapy.core.jni.poi;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "MapApplication/submodules/MapControl/Poi/IPoiIconResolver.h", library = "mapcontrol_jni")
@Name("MapControl::Poi::IPoiIconResolver")
public class NPoiIconResolver extends NPointer {

}
