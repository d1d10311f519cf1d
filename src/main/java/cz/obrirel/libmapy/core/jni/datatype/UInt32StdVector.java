/*
 * Wraps a native std::vector of uint32_t whose elements travel as Java int. The constructor
 * allocates an empty vector, and push_back, at and size work on it like the other vectors.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::vector<uint32_t>")
@Platform(cinclude = {"vector"}, library = "mapcontrol_jni")
public class UInt32StdVector extends NPointer {
	public UInt32StdVector() {
		allocate();
	}
	
	public native void allocate();
	
	public native int at(int i);
	
	public native void push_back(int value);	
	
	public native int size();
}
