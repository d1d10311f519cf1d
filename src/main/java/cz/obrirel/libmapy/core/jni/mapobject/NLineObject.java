/*
 * Wraps a native line map object drawn as an inner and an outer stroke along a list of points.
 * Each stroke has its own width, color, image URI and cap style.
 */
package cz.obrirel.libmapy.core.jni.mapobject;

import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.List;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("MapControl::Android::LineObject")
@Platform(include="Android/MapControl/MapObject/LineObject.h", library="mapcontrol_jni",
        not="android/graphics/Bitmap")
public class NLineObject extends NMapObject {
	public NLineObject(float innerWidth, int innerColor, String innerUri,
			float outerWidth, int outerColor, String outerUri,
			int innerCapStyle, int outerCapStyle, List<Point> line, int globalScope) {
		allocate(innerWidth, innerColor, innerUri, outerWidth, outerColor, outerUri, innerCapStyle, outerCapStyle, line, globalScope);
	}

	/**
	 * The point list is handed over as a plain Object, so native code reads the Point entries
	 * itself. Both URIs are converted to std::string.
	 */
	private native void allocate(float innerWidth, int innerColor, @StdString String innerUri,
    		float outerWidth, int outerColor, @StdString String outerUri,
    		int innerCapStyle, int outerCapStyle, Object line, int globalScope);
}
