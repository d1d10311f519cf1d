/*
 * JavaCPP binding of a native list of long POI ids; each Java method maps to the native member
 * with the same capitalized name: add, remove, clear, membership test and Invoke.
 */
package cz.obrirel.libmapy.core.jni.poi;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "MapControl/Poi/CSyncedPoiList.h", library = "mapcontrol_jni")
@Name("MapControl::Poi::CSyncedPoiList")
public class NSyncedPoiList extends Pointer {
    public native void Add(long poiId);

    public native void Remove(long poiId);

    public native void Clear();

    public native boolean Contains(long poiId);

    public native void Invoke();
}
