package cz.obrirel.libmapy.core;

import org.bytedeco.javacpp.Pointer;

/**
 * Common base of the JavaCPP bindings of the map library; adds nothing to Pointer.
 */
public class NPointer extends Pointer {

    public NPointer() {
    }

    public NPointer(Pointer p) {
        super(p);
    }
}
