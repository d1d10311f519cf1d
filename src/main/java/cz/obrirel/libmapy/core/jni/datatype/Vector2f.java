/*
 * Wraps a native two-component float vector that is always built from an explicit x and y. Unlike
 * Vector2d, its coordinates are read through the native GetX and GetY methods rather than fields.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("Utils::CVector2f")
@Platform(include ="Utils/TVector2.h", library="mapcontrol_jni")
public class Vector2f extends NPointer {
	public Vector2f(float x, float y) {
		allocate(x, y);
	}

	private native void allocate(float x, float y);

	@Name("GetX")
	public native float getX();
	
	@Name("GetY")
	public native float getY();
}
