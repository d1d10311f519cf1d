package cz.obrirel.libmapy;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.OvershootInterpolator;

import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.PopupModule;
import cz.obrirel.libmapy.poi.IPoi;

/**
 * Class for building popups.
 * Is responsible for creation PopupModule view and placing it to MapController.<br>
 * <p>
 * Overview of features:
 * <li> Optional centered popup
 * <li> Optional arrow pointing to popup
 * <li> Popup offset
 * <li> Option settings which prevent popup to be showed outside map viewport
 * <li> Viewport padding
 */
public class PopupBuilder {
	private final MapController mMapController;
	private final Context mContext;
	private final IPoi mPoi;
	/**
	 * Defaults are not centered, viewport check on, arrow visible, and no offset or padding.
	 */
	private boolean mCenter = false;
	private boolean mCheckPopupInViewport = true;
	private float mOffsetX = 0;
	private float mOffsetY = 0;
	private int mLeftScreenPaddingPx = 0;
	private int mTopScreenPaddingPx = 0;
	private int mRightScreenPaddingPx = 0;
	private PopupModule.ActionIcon mActionIcon = null;
	private boolean mPopupArrowVisible = true;

	PopupBuilder(MapController mapController, Context context, IPoi poi) {
		mMapController = mapController;
		mContext = context;
		mPoi = poi;
	}

	/**
	 * Sets popup action icon.
	 * @param actionIcon Icon to set.
	 * @return PopupBuilder
	 */
	public PopupBuilder actionIcon(PopupModule.ActionIcon actionIcon) {
		mActionIcon = actionIcon;
		return this;
	}

	/**
	 * Set popup in center.<br>
	 * Unless the viewport check is disabled, the map is moved to the POI.
	 * @return PopupBuilder
	 */
	public PopupBuilder center() {
		mCenter = true;
		return this;
	}

	/**
	 * Set popup horizontal offset.
	 * @return PopupBuilder
	 */
	public PopupBuilder offsetX (float px) {
		mOffsetX = px;
		return this;
	}

	/**
	 * Set popup vertical offset.
	 * @return PopupBuilder
	 */
	public PopupBuilder offsetY (float px) {
		mOffsetY = px;
		return this;
	}

	/**
	 * Show popup
	 * @return new PopupModule
	 */
	public PopupModule show() {
		// Camera animations are stopped first so the map space read below does not shift while the
		// popup is placed.
		mMapController.cancelCameraAnims();
		mMapController.hidePopup(false);

		float density = mMapController.getDensity();
		MapSpaceInfo mapSpaceInfo = mMapController.getMapSpaceInfo();
		float mapMetersPerPx = mapSpaceInfo.getMetersPerPx();
		// Converts screen padding to map units as px * metersPerPx / density. Example: 48 px, 2
		// m/px and density 2 give 48.
		float leftPaddingMapSpace = (mLeftScreenPaddingPx * mapMetersPerPx) / density;
		float rightPaddingMapSpace = (mRightScreenPaddingPx * mapMetersPerPx) / density;
		// The centre is read before the edges are narrowed, because unequal left and right padding
		// would move centerX.
		double oldViewCenterX = mapSpaceInfo.getMapSpace().centerX();
		double oldViewCenterY = mapSpaceInfo.getMapSpace().centerY();
		mapSpaceInfo.getMapSpace().right -= rightPaddingMapSpace;
		mapSpaceInfo.getMapSpace().left += leftPaddingMapSpace;

		PopupModule popup = new PopupModule(mContext, mPoi, mCenter, mOffsetX, mOffsetY, mapSpaceInfo, mActionIcon, mPopupArrowVisible);

		mMapController.addMapModule(popup);

		// Check if popup shape is inside visible map part AND left/right + bottom padding is fulfilled
		if (!mCenter && mCheckPopupInViewport) {
			RectD popupBoundingBox = popup.getPopupSpace(mapSpaceInfo);
			RectD viewPortRect = mapSpaceInfo.getMapSpace(); // padding included
			// Top screen padding is applied against the rect's bottom edge in the check below.
			float topPaddingMapSpace = (mTopScreenPaddingPx * mapMetersPerPx) / density;
			double moveBy;
			double moveByX = 0;
			double moveByY = 0;
			// Left overflow takes precedence over right, and top over bottom. A popup larger than
			// the viewport is aligned on the left or top edge only.
			if (viewPortRect.left > popupBoundingBox.left){
				// Popup is outside view rect on left side
				moveBy = viewPortRect.left - popupBoundingBox.left;
				moveByX = moveBy;
			} else if (viewPortRect.right < popupBoundingBox.right) {
				// Popup is outside view rect on right side
				moveBy = viewPortRect.right - popupBoundingBox.right;
				moveByX = moveBy;
			}
			if (viewPortRect.top > popupBoundingBox.top) {
				// Popup is outside view rect on top
				moveBy = viewPortRect.top - popupBoundingBox.top;
				moveByY = moveBy;
			} else if (viewPortRect.bottom - topPaddingMapSpace < popupBoundingBox.bottom) {
				// Popup is outside view rect on bottom
				moveBy = viewPortRect.bottom - topPaddingMapSpace - popupBoundingBox.bottom;
				moveByY = moveBy;
			}
			if (moveByX != 0 || moveByY != 0) {
				// The centre moves by the overflow in the opposite sign. Example: a popup 10 units
				// past the left edge gives moveByX 10, so centre X drops by 10.
				AnuLocation newViewCenter = AnuLocation.createLocationFromMercator(oldViewCenterX - moveByX, oldViewCenterY - moveByY, 0);
				mMapController.moveTo(newViewCenter);
			}
		} else if (mCenter && mCheckPopupInViewport) {
			mMapController.setLocation(mPoi.getLocation());

		}

		// ObjectAnimator sets "scale" by reflection, so PopupModule needs a setScale(float). The
		// popup scales 0.3 to 1 over 250 ms with overshoot.
		ObjectAnimator anim = ObjectAnimator.ofFloat(popup, "scale", 0.3f, 1.0f);
		anim.setDuration(250);
		anim.setInterpolator(new OvershootInterpolator());
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				// Rendering stays locked for the animation. Android calls onAnimationEnd after a
				// cancel too, so the unlock still runs.
				mMapController.lockRenderDraw();
				mMapController.requestRenderDraw();
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				mMapController.unlockRenderDraw();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		anim.start();

		mMapController.setPopup(popup);

		return popup;
	}

	/**
	 * Sets left viewport padding in pixels.
	 * @return PopupBuilder
	 */
	public PopupBuilder viewportPaddingLeft (int px) {
		mLeftScreenPaddingPx = px;
		return this;
	}
	/**
	 * Sets right viewport padding in pixels.
	 * @return PopupBuilder
	 */
	public PopupBuilder viewportPaddingRight (int px) {
		mRightScreenPaddingPx = px;
		return this;
	}
	/**
	 * Sets top viewport padding in pixels.
	 * @return PopupBuilder
	 */
	public PopupBuilder viewportPaddingTop (int px) {
		mTopScreenPaddingPx = px;
		return this;
	}

	/**
	 * Sets popup arrow hidden
	 * @return PopupBuilder
	 */
	public PopupBuilder withoutArrow() {
		mPopupArrowVisible = false;
		return this;
	}

	/**
	 * Disables moving the map to keep the popup inside the viewport.
	 * No scrolling is done.
	 * @return PopupBuilder
	 */
	public PopupBuilder withoutPopupInViewportCheck() {
		mCheckPopupInViewport = false;
		return this;
	}

}
