/*
 * Wraps a native style set handle and exposes its id, its offline availability and its variant ids
 * as plain Java values.
 */
package cz.obrirel.libmapy;

import cz.obrirel.libmapy.core.jni.NStringVector;
import cz.obrirel.libmapy.core.jni.NStyleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for StyleSets bindings
 */

public class StyleSet {
    public static final String STYLE_PHOTO = "c_ophoto";
    public static final String STYLE_DEFAULT = "a_default";
    public static final String STYLE_WINTER = "b_winter";
    /**
     * STYLE_TOURIST holds the same id as STYLE_DEFAULT, so both constants select one style set.
     */
    public static final String STYLE_TOURIST = "a_default";
    public static final String STYLE_TRAFFIC = "e_traffic";
    public static final String STYLE_BASE = "d_base";
    public static final String DEFAULT_VARIANT = "";
    public static final String NIGHT_VARIANT = "night";
    final NStyleSet mNativeStyleSet;

    public StyleSet(NStyleSet nStyleSet) {
        this.mNativeStyleSet = nStyleSet;
    }

    public String getId() {
        return this.mNativeStyleSet.Id();
    }

    public List<String> getVariants() {
        // Copies the native vector element by element into a new ArrayList, so each call queries
        // native code again and returns a fresh list the caller can change.
        NStringVector nVariants = mNativeStyleSet.GetVariantIds();
        int stringSetSize = nVariants.size();
        List<String> variantList = new ArrayList<>(stringSetSize);
        for (int i = 0; i < stringSetSize; ++i) {
            variantList.add(nVariants.at(i));
        }
        return variantList;
    }

    public boolean isAvailableOffline() {
        return this.mNativeStyleSet.IsAvailableOffline();
    }

    public boolean isNightVariantAvailable() {
        // Builds the full variant list on every call and then looks for the exact id
        // NIGHT_VARIANT.
        return getVariants().contains(NIGHT_VARIANT);
    }
}
