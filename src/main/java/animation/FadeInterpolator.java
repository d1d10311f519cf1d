package animation;

import android.animation.TimeInterpolator;

/**
 * Timing of a short fade (the map panel's loading box fading out): quick at first, easing out at
 * the end.
 */
public class FadeInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return 1f - (1f - input) * (1f - input);
    }
}
