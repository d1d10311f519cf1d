/*
 * Recolors one configured target color with a tint whose strength grows with a distance in pixels.
 * The enabled flag, tint, target and display density are read once in the constructor, so later
 * preference changes need a new instance. tintIfMatching is the gated entry point: it tints only
 * when the feature is enabled and the color matches the target. tint blends toward the tint color
 * and then puts the input's own alpha back.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import bits.BitUtils;
import keys.PrefKeys;
import prefs.PrefsReader;
import settings.SettingsReader;

public class ElevationTinter {

    private final int tintColor;
    private final int targetColor;
    private final float density;
    private final boolean enabled;

    public ElevationTinter(Context context) {
        enabled = SettingsReader.getBoolean(context, PrefKeys.tintEnabled, false);
        tintColor = PrefsReader.getInt(context, PrefKeys.tintColor, 0);
        targetColor = PrefsReader.getInt(context, PrefKeys.targetColor, 0);
        density = context.getResources().getDisplayMetrics().density;
    }

    private boolean matchesTarget(int color) {
        // The input is compared after withAlpha(color, 255), while targetColor is compared exactly
        // as it was read from preferences.
        return BitUtils.withAlpha(color, 255) == targetColor;
    }

    public float alphaForDistance(float distancePx) {
        // A zero density would make the division below fail, and a non-positive distance gets no
        // tint at all.
        if (density <= 0f || distancePx <= 0f) {
            return 0f;
        }
        // Example: with density 2 and distancePx 2, dp is 1, and log1p(1) is about 0.693, so alpha
        // is (0.693 * 4.5 + 2) / 100, about 0.051.
        float dp = distancePx / density;
        // Logarithmic curve over the distance in dp, capped at 1
        float alpha = ((float) Math.log1p(dp) * 4.5f + 2f) / 100f;
        if (alpha > 1f) {
            return 1f;
        }
        return alpha;
    }

    public int tint(int color, float distancePx) {
        float alpha = alphaForDistance(distancePx);
        // The blend runs on an opaque copy of the color, so its alpha plays no part in the mix.
        int tinted = PrefsReader.blend(BitUtils.withAlpha(color, 255), tintColor, alpha);
        return BitUtils.withAlpha(tinted, Color.alpha(color));
    }

    public int tintIfMatching(int color, float distancePx) {
        if (enabled && matchesTarget(color)) {
            return tint(color, distancePx);
        }
        return color;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
