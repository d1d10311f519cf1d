/*
 * JavaCPP wrapper over a native POI array that arrives as a Pointer. size() and getPoiAt() read
 * from it, the latter by value, and the native array is released when the wrapper is finalized.
 */
package cz.obrirel.libmapy.core.jni.poi;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapControl::Android::Poi::CPoiArray")
@Platform(
		include = "Android/MapControl/Poi/CPoiArray.h",
		library = "mapcontrol_jni"
)
public class NPoiArray extends Pointer {

	public NPoiArray(Pointer p) {
		super(p);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		destroy(this);
	}

	native static void destroy(NPoiArray poiArray);

	public native int size();
	public native @ByVal NMapPoi getPoiAt(int index);

}
