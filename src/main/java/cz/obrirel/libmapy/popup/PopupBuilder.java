package cz.obrirel.libmapy.popup;

import android.content.Context;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.mapmodule.PopupModule;

/**
 * Builds a popup. Building has side effects: it stops camera animations and may move or recentre
 * the map so the popup fits.
 */
public class PopupBuilder {
    private final MapContext mMapContext;
    private final Context mContext;
    private final PopupDescription mPopupDescription;

    private boolean mCenter = false;
    private boolean mCheckPopupInViewport = true;
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private int mLeftScreenPaddingPx = 0;
    private int mTopScreenPaddingPx = 0;
    private int mRightScreenPaddingPx = 0;
    private PopupModule.ActionIcon mActionIcon = null;
    private boolean mPopupArrowVisible = true;

    public PopupBuilder(MapContext mapContext,
                        Context context, PopupDescription popupDescription) {
        mMapContext = mapContext;
        mContext = context;
        mPopupDescription = popupDescription;
    }

    public PopupBuilder actionIcon(PopupModule.ActionIcon actionIcon) {
        mActionIcon = actionIcon;
        return this;
    }

    public PopupModule build() {
        // Running camera animations are stopped first so the map space read below matches the
        // viewport the popup is fitted to.
        mMapContext.getMapSpaceController().cancelCameraAnims();

        final float screenDensity = mMapContext.getDensity();
        final MapSpaceInfo mapSpaceInfo = mMapContext.getMapSpaceController().getMapSpaceInfo();
        final float metersPerPixel = mapSpaceInfo.getMetersPerPx();
        // Pixels are converted to map units as px * metersPerPx / density. For example, 100 px at
        // 2 m/px and density 2 gives 100.
        final float leftScreenPaddingMeters =
                (mLeftScreenPaddingPx * metersPerPixel) / screenDensity;
        final float rightScreenPaddingMeters =
                (mRightScreenPaddingPx * metersPerPixel) / screenDensity;

        // The centre is taken before the paddings shrink the space, so any camera move is relative
        // to the unpadded centre.
        double centerX = mapSpaceInfo.getMapSpace().centerX();
        double centerY = mapSpaceInfo.getMapSpace().centerY();

        // shrink the map space by the side paddings
        // so that popup adapts accordingly to ensure it does not cover the padded areas
        mapSpaceInfo.getMapSpace().right -= rightScreenPaddingMeters;
        mapSpaceInfo.getMapSpace().left += leftScreenPaddingMeters;

        final PopupModule popupModule = new PopupModule(mContext, mPopupDescription, mCenter, mOffsetX, mOffsetY, mapSpaceInfo, mActionIcon, mPopupArrowVisible);

        // move viewport so that the popup is fully visible
        if (!mCenter && mCheckPopupInViewport) {
            //Check if popup is in viewport

            final RectD popupSpace = popupModule.getPopupSpace(mapSpaceInfo);
            final RectD mapSpace = mapSpaceInfo.getMapSpace();

            // The top padding is applied by pulling in the bottom edge of the map space in the
            // vertical check below.
            final float topScreenPaddingMeters =
                    (mTopScreenPaddingPx * metersPerPixel) / screenDensity;
            //If part of popup is outside of map space, its moved slightly
            //calculate move delta for dx
            double moveDeltaX = 0.;
            // A left overflow takes precedence. If the popup is wider than the space, only its
            // left edge is aligned and the right side stays outside.
            if (mapSpace.left > popupSpace.left
                    || mapSpace.right < popupSpace.right) {
                //fix left handed-ness
                if (mapSpace.left > popupSpace.left) {
                    moveDeltaX = mapSpace.left - popupSpace.left;
                }
                //fix right handed-ness
                else if (mapSpace.right < popupSpace.right) {
                    moveDeltaX = mapSpace.right - popupSpace.right;
                }
            }

            //calculate move delta for dy
            double moveDeltaY = 0.;
            // A top overflow takes precedence over the padded bottom edge, so a popup taller than
            // the space is aligned by its top.
            if (mapSpace.top > popupSpace.top) {
                //fix top-handed-ness
                moveDeltaY = mapSpace.top - popupSpace.top;
            } else if (mapSpace.bottom - topScreenPaddingMeters
                    < popupSpace.bottom) {
                //fix bottom-handed-ness
                moveDeltaY = (mapSpace.bottom - topScreenPaddingMeters) - popupSpace.bottom;
            }

            // An exact zero means no overflow on that axis. The camera moves only if either axis
            // overflows.
            final boolean popupMovedX = moveDeltaX != 0.0;
            final boolean popupMovedY = moveDeltaY != 0.0;
            final boolean popupMoved = popupMovedX || popupMovedY;
            if (popupMoved) {
                // The centre shifts against the delta. A popup 50 units past the left edge gives
                // delta +50, so centreX drops by 50 and the popup comes inside.
                centerX = centerX - moveDeltaX;
                centerY = centerY - moveDeltaY;

                final AnuLocation location =
                        AnuLocation.createLocationFromMercator(centerX, centerY, 0);
                mMapContext.getMapSpaceController().moveTo(location);
            }
        } else if(mCenter && mCheckPopupInViewport){
            // A centred popup moves the camera onto the popup location, and the paddings are not
            // applied.
            mMapContext.getMapSpaceController().setLocation(mPopupDescription.location);
        }

        return popupModule;
    }

    public PopupBuilder center() {
        mCenter = true;
        return this;
    }

    public PopupBuilder offsetX(float xOffset) {
        mOffsetX = xOffset;
        return this;
    }

    public PopupBuilder offsetY(float yOffset) {
        mOffsetY = yOffset;
        return this;
    }

    /**
     * If the popup may be hidden behind other views,
     * provide this viewport padding to move the popup to the visible area
     */
    public PopupBuilder viewportPaddingLeft(int px) {
        mLeftScreenPaddingPx = px;
        return this;
    }

    public PopupBuilder viewportPaddingRight(int px) {
        mRightScreenPaddingPx = px;
        return this;
    }

    public PopupBuilder viewportPaddingTop(int px) {
        mTopScreenPaddingPx = px;
        return this;
    }

    /**
     * Shows the popup without arrow
     */
    public PopupBuilder withoutArrow() {
        mPopupArrowVisible = false;
        return this;
    }

    /**
     * Disables moving the map view after the popup is shown
     *
     * @return the builder
     */
    public PopupBuilder withoutPopupInViewportCheck() {
        // This also stops center() popups from moving the camera, not only the fit adjustment.
        mCheckPopupInViewport = false;
        return this;
    }
}
