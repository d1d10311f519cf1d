package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * JNI reference to C++ style set configuration class.
 * This class allows to specify set of map styles.
 */
@Name("MapControl::Styles::CStylSetCfg")
@Platform(include = "MapApplication/submodules/MapControl/Styles/CStyleSetCfg.h",
		library = "mapcontrol_jni")
public class NStyleSetCfg extends NPointer {

	/**
	 * Creates style set configuration.
	 *
	 * @param styleSetId Style set id
	 * @param variantId  Variant id
	 */
	public NStyleSetCfg(String styleSetId, String variantId) {
		// Allocates the native configuration through JavaCPP with both ids.
		this.allocate(styleSetId, variantId);
	}

	public String getStyleSetId() {
		return this.GetStyleSetId();
	}

	public String getVariantId() {
		return this.GetVariantId();
	}

	public boolean isEmpty() {
		return this.IsEmpty();
	}

	private native void allocate(String styleSetId, String variantId);

	@StdString
	private native String GetStyleSetId();

	@StdString
	private native String GetVariantId();

	private native boolean IsEmpty();

}
