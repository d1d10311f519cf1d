/*
 * Wraps a native two-component double vector. Both constructors allocate the native object, the
 * no-argument one through the native default constructor. The coordinates are then read directly
 * from the X and Y fields.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("Utils::CVector2d")
@Platform(include ="Utils/TVector2.h", library="mapcontrol_jni")
public class Vector2d extends NPointer {
	
	public Vector2d() {
		allocate();
	}
	
	public Vector2d(double x, double y) {
		allocate(x, y);
	}
	
    private native void allocate();
	
	private native void allocate(double x, double y);
	
	/**
	 * MemberGetter makes this a direct read of the native field X, not a method call.
	 */
	@MemberGetter
	@Name("X")
	public native double getX();
	
	@MemberGetter
	@Name("Y")
	public native double getY();
}
