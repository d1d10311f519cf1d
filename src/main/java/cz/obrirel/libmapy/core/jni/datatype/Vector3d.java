/*
 * Wraps a native three-component double vector. Both constructors allocate the native object,
 * either with native defaults or with the given x, y and z. Each coordinate is read straight from
 * its native field through a member getter.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("Utils::CVector3d")
@Platform(include ="Utils/TVector3.h", library="mapcontrol_jni")
public class Vector3d extends NPointer {
	
	public Vector3d() {
		allocate();
	}
	
	public Vector3d(double x, double y, double z) {
		allocate(x, y, z);
	}
	
    private native void allocate();
	
	private native void allocate(double x, double y, double z);
	
	/**
	 * Each getter below reads a field of the same name rather than calling a method.
	 */
	@MemberGetter
	@Name("X")
	public native double getX();
	
	@MemberGetter
	@Name("Y")
	public native double getY();
	
	@MemberGetter
	@Name("Z")
	public native double getZ();
}
