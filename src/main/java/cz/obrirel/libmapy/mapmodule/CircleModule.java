/*
 * Keeps the settings of one circle (position, size, fill and stroke colors, stroke width, draw
 * order and enabled flag) in fields, and mirrors them onto a native circle object while one
 * exists. Each setter stores its value first and forwards it only when the native object is
 * present. onCreateNativeObjects builds the object from the stored values, so settings made before
 * creation, or between destroy and re-creation, are kept.
 */
package cz.obrirel.libmapy.mapmodule;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NCircleObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Module which draws a colored circle with specified size at specified position
 */
public class CircleModule extends MapModule {

    private boolean mEnabled = true;

    private float mSize;

    private int mFillColor;

    private int mStrokeColor;

    private int mStrokeWidth;

    /**
     * Passed only to the NCircleObject constructor and set only by the module constructor, so it
     * cannot change after the module is built.
     */
    private int mSizeMode;

    private double mLat;

    private double mLon;

    private short mOrder;

    /** Native object**/
    private NCircleObject mCircleObject;

    /**
     * Size, position and order start at zero until their setters are called.
     */
    public CircleModule(int fillColor, int strokeColor, int strokeWidth, int sizeMode) {
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        mSizeMode = sizeMode;
    }

    @Override public void disable() {
        mEnabled = false;
        if (mCircleObject != null) {
            mCircleObject.disable();
        }
    }

    /**
     * Besides re-enabling, this pushes the stored position and size again so the native object
     * matches the fields.
     */
    @Override
    public void enable() {
        mEnabled = true;
        if (mCircleObject != null) {
            mCircleObject.enable();
            mCircleObject.setPosition(mLat, mLon);
            mCircleObject.setSize(mSize);
        }
    }

    @Override
    public List<? extends NMapObject> getNativeObjects() {
        if (mCircleObject != null) {
            List<NCircleObject> list = new ArrayList<>(2);
            list.add(mCircleObject);
            return list;
        } else {
            return null;
        }
    }

    public float getSize() {
        return mSize;
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(final NMapControl nmap) {
        mCircleObject = new NCircleObject(mSizeMode);
        mCircleObject.setOrder(mOrder);

        mCircleObject.setPosition(mLat, mLon);
        mCircleObject.setSize(mSize);

        mCircleObject.setColor(mFillColor, mStrokeColor, mStrokeWidth);

        // The enabled flag is applied after geometry and colors, so a module disabled before
        // creation yields a hidden object.
        if (!mEnabled) {
            mCircleObject.disable();
        } else {
            mCircleObject.enable();
        }
        List<NCircleObject> list = new ArrayList<>(2);
        list.add(mCircleObject);
        return list;
    }

    @Override public void onDestroyNativeObject(final NMapControl nmap) {
        if (mCircleObject != null) {
            mCircleObject.destroy();
            // Nulling the reference makes later setters update only the fields until the next
            // creation.
            mCircleObject = null;
        }
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;

        if (mCircleObject != null) {
            // The native color call takes fill, stroke color and width together, so the stored
            // stroke values are resent with the new fill.
            mCircleObject.setColor(fillColor, mStrokeColor, mStrokeWidth);
        }
    }

    @Override public void setOnMapModuleClickListener(final OnMapModuleClickListener onMapModuleClickListener) {
        super.setOnMapModuleClickListener(onMapModuleClickListener);

    }

    @Override public void setOrder(final short order) {
        mOrder = order;
        if (mCircleObject != null) {
            mCircleObject.setOrder(order);
        }
    }

    /**
     * Sets circle position.
     * @param lat New latitude
     * @param lon New longitude
     */
    public void setPosition(double lat, double lon) {
        mLat = lat;
        mLon = lon;

        if (mCircleObject != null) {
            mCircleObject.setPosition(mLat, mLon);
        }
    }

    public void setSize(float size) {
        mSize = size;

        if (mCircleObject != null) {
            mCircleObject.setSize(mSize);
        }
    }

    @Override public boolean isClickable() {
        return false;
    }
}
