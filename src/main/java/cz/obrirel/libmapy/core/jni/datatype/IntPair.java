/*
 * Wraps a native std::pair of two ints. getFirst and getSecond delegate to the int overloads of
 * TemplateWorkarounds, which take the pair by reference.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::pair<int, int>")
@Platform(cinclude = {"utility"}, library = "mapcontrol_jni")
public class IntPair extends NPointer {
	public int getFirst() {
		return TemplateWorkarounds.getFirst(this);
	}

	public int getSecond() {
		return TemplateWorkarounds.getSecond(this);
	}
}
