/*
 * Manages one native scale ruler object, keeping its margins, side and drawing order in fields so
 * they apply whenever the object is created and are pushed straight to it while it exists.
 * onCreateNativeObjects builds a fresh object from the stored values, and onDestroyNativeObject
 * destroys it and clears the reference. While no object exists, getNativeObjects returns null and
 * the setters only record values for the next creation.
 */
package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapScaleRulerObject;

import java.util.ArrayList;
import java.util.List;

public class MapScaleRulerModule extends MapModule {

    public MapScaleRulerModule(float densityScale) {
        super();
        mDensityScale = densityScale;
    }

    private boolean mOnLeft = true;
    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginRight;
    private short mOrder;

    private float mDensityScale;


    private NMapScaleRulerObject mMapScaleRulerObject;


    @Override
    public List<? extends NMapObject> getNativeObjects() {
        if(mMapScaleRulerObject!=null) {
            List<NMapObject> objects = new ArrayList<NMapObject>(1);
            objects.add(mMapScaleRulerObject);
            return objects;
        }
        // No ruler exists before creation or after destruction, so there is no list to return.
        return null;
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(NMapControl mapControl) {

        mMapScaleRulerObject = new NMapScaleRulerObject();
        // Margins are stored as given and divided by the density scale only when passed on, with
        // the cast truncating: a scale of 1.5 turns 30 into 20 and 31 into 20 as well.
        mMapScaleRulerObject.setMargin((int) (mMarginLeft / mDensityScale), (int) (mMarginTop / mDensityScale),
                (int) (mMarginRight / mDensityScale));
        mMapScaleRulerObject.setPositionOnLeft(mOnLeft);
        mMapScaleRulerObject.setOrder(mOrder);
        List<NMapObject> objects = new ArrayList<NMapObject>(1);
        objects.add(mMapScaleRulerObject);
        return objects;
    }

    @Override
    public void onDestroyNativeObject(NMapControl mapControl) {
        if(mMapScaleRulerObject != null) {
            mMapScaleRulerObject.destroy();
            // Clearing the reference makes the setters stop forwarding and getNativeObjects return
            // null until the next creation.
            mMapScaleRulerObject = null;
        }
    }

    public void setMargin(int left, int top, int right) {
        mMarginLeft = left;
        mMarginTop = top;
        mMarginRight = right;
        if (mMapScaleRulerObject != null) {
            mMapScaleRulerObject.setMargin((int) (left / mDensityScale), (int) (top / mDensityScale),
                    (int) (right / mDensityScale));
        }
    }

    public void setOnLeft(boolean onLeft) {
        mOnLeft = onLeft;
        if (mMapScaleRulerObject != null) {
            mMapScaleRulerObject.setPositionOnLeft(onLeft);
        }
    }

    @Override
    public void setOrder(short order) {
        mOrder = order;
        if (mMapScaleRulerObject != null) {
            mMapScaleRulerObject.setOrder(order);
        }
    }

    @Override
    public boolean isClickable() {
        // Returning true makes the base createNativeObjects attach its internal click listener to
        // the ruler object.
        return true;
    }
}
