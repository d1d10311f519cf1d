/*
 * Exposes a MapSpaceController's rotation as a float property. setRotation normalizes the angle,
 * caches it and passes it on, and getRotation returns the cached value without asking the
 * controller again.
 */
package cz.obrirel.libmapy.util;

import cz.obrirel.libmapy.controller.MapSpaceController;

public class RotateAnimationHelper {

	private MapSpaceController mMapSpaceController;
	private double mCurrentRotation;
	
	public RotateAnimationHelper (MapSpaceController mapSpaceController) {
		mMapSpaceController = mapSpaceController;
		mCurrentRotation = mapSpaceController.getRotation();
	}
	
	public float getRotation() {
		return (float)mCurrentRotation;
	}
	
	public void setRotation(float rotation) {
		// normalizeAngle corrects only one turn, so 370 becomes 10 but 730 becomes 370.
		mCurrentRotation = (float) RotateAnimationUtils.normalizeAngle(rotation);
		mMapSpaceController.setRotation(mCurrentRotation);
	}
	
	
}
