/*
 * Style set configuration built in native memory from a style set id, a variant and attribute
 * values. The constructor turns the Java Attributes flags into strings: nightMode selects the
 * variant "night" or an empty variant, and the hillshade and hillslope attributes become "true" or
 * "false".
 */
package cz.obrirel.libmapy.core.jni;

import cz.obrirel.libmapy.core.NPointer;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("MapControl::Styles::CStylSetCfg")
@Platform(include = "MapApplication/submodules/MapControl/Styles/CStyleSetCfg.h",
        library = "mapcontrol_jni")
public class StyleSetCfg extends NPointer {

    /**
     * attributes must not be null, because its fields are read directly.
     */
    public StyleSetCfg(String styleSetId, Attributes attributes) {
        allocate(
                styleSetId,
                attributes.nightMode ? "night" : ""
        );
        // Attributes are set only after allocate has created the native object; for example,
        // hillShade false and hillSlope true give hillshade=false and hillslope=true.
        setAttributeValue("hillshade", attributes.hillShade ? "true" : "false");
        setAttributeValue("hillslope", attributes.hillSlope ? "true" : "false");
    }

    private native void allocate(String styleSetId, String variantId);

    public boolean isEmpty() {
        return IsEmpty();
    }

    private native boolean IsEmpty();

    @Name("SetAttributeValue")
    public native void setAttributeValue(@StdString String key, @StdString String value);

    @StdString
    @Name("GetStyleSetId")
    public native String getStyleSetId();

    @StdString
    @Name("GetVariantId")
    public native String getVariantId();

    public static class Attributes {
        public boolean nightMode;
        public boolean hillShade;
        public boolean hillSlope;
    }
}
