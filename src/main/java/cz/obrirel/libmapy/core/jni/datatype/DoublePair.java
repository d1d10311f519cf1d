/*
 * Wraps a native std::pair of two doubles. Both getters read the members through the static
 * natives in TemplateWorkarounds, passing this pair by reference.
 */
package cz.obrirel.libmapy.core.jni.datatype;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("std::pair<double, double>")
@Platform(cinclude = "utility", library = "mapcontrol_jni")
public class DoublePair extends NPointer {
    public double getFirst() {
        return TemplateWorkarounds.getFirst(this);
    }

    public double getSecond() {
        return TemplateWorkarounds.getSecond(this);
    }
}
