/*
 * Keeps at most one popup module on the map, because showing or restoring a popup first hides the
 * current one. Hiding removes it from the map object controller, dismisses it and drops it. A
 * popup counts as visible when its area meets the current map space.
 */
package cz.obrirel.libmapy.popup;

import android.content.Context;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.mapmodule.PopupModule;

public class Popup {
    private final Context mContext;
    private final MapContext mMapContext;

    private PopupModule mPopupObject;

    public Popup(Context context, MapContext mapContext) {
        mContext = context;
        mMapContext = mapContext;
    }

    public PopupModule getPopup() {
        return mPopupObject;
    }

    public void hidePopup() {
        if (mPopupObject != null) {
            mMapContext.getMapObjectController().removeMapModule(mPopupObject);
            mPopupObject.dismiss();
            mPopupObject = null;
        }
    }

    public boolean isPopupVisible() {
        if (getPopup() == null) {
            return false;
        }

        // The popup space is computed from the live map space info, so the answer changes as the
        // camera moves.
        final MapSpaceInfo info = mMapContext.getMapSpaceController().getMapSpaceInfo();
        return getPopup()
                .getPopupSpace(info)
                .intersect(info.getMapSpace());
    }

    public PopupModule restorePopup(PopupDescription description, float popupLngOffset,
                                    float popupLatOffset, float clickLngOffset,
                                    PopupModule.ActionIcon actionIcon, boolean showArrow) {
        hidePopup();

        final MapSpaceInfo info = mMapContext.getMapSpaceController().getMapSpaceInfo();
        // Built with centring off and the given offsets, then the arrow is shifted by the click
        // offset. Unlike showPopup, no PopupBuilder is used here, so the camera is not moved.
        mPopupObject = new PopupModule(mContext,
                description,
                false,
                popupLngOffset,
                popupLatOffset,
                info,
                actionIcon,
                showArrow);
        mPopupObject.setArrowOffsetX(clickLngOffset);

        mMapContext.getMapObjectController().addMapModule(mPopupObject);
        return mPopupObject;
    }

    /**
     * Only replaces the reference: it neither adds the module to the map nor hides the previous
     * one.
     */
    void setPopup(PopupModule popup){
        mPopupObject = popup;
    }

    public void showPopup(PopupBuilder popupBuilder) {
        hidePopup();
        mPopupObject = popupBuilder.build();
        mMapContext.getMapObjectController().addMapModule(mPopupObject);
    }
}
