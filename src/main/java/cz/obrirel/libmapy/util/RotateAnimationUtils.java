/*
 * Degree angle helpers for rotation animations.
 */
package cz.obrirel.libmapy.util;

public class RotateAnimationUtils {
	
	public static double normalizeAngle(double degrees) {
		if (degrees < 0) {
			 degrees += 360;
		} else if (degrees >=  360) {
			degrees -= 360;
		}
		return degrees;
	}
	
	public static double getMinAngleDifference(double from, double to) {
		// Shifting by 180 before normalizing gives the signed shortest turn. For example, from 350
		// to 10 gives -160, which normalizes to 200, and subtracting 180 leaves 20.
		double diff = to - from + 180;
		return normalizeAngle(diff) - 180;
	}
}
