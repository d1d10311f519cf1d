/*
 * Shows a GPS position as two native objects that are created and destroyed together: a circle
 * sized by the reported accuracy, and a textured mark whose order is one above the circle's.
 * Public setters store position, accuracy, azimuth, icon choice and scale in fields and forward
 * them to the native objects when those exist, so onCreateNativeObjects can rebuild everything
 * from the fields. setPosition can animate the move over 250 ms through an AnimatorSet that moves
 * both objects and resizes the circle. mAnimLat and mAnimLon track the position currently shown,
 * so each new animation starts from it.
 */
package cz.obrirel.libmapy.mapmodule;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.mapobject.NCircleObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.util.DoubleArrayEvaluator;
import cz.dalretra.pubtran.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Module for GPS location.
 */
public class GpsLocationModule extends MapModule {

    /**
     * Animator update listener, which moves the mark and accuracy circle according to animation values.
     */
    private class PositionChangeAnimationListener implements ValueAnimator.AnimatorUpdateListener {

        /**
         * Runs on each animation frame with the interpolated {lat, lon} pair from
         * DoubleArrayEvaluator, records it as the shown position and moves both objects. Only
         * mAccuracyObject is tested because the mark is created and nulled together with it.
         */
        @Override public void onAnimationUpdate(final ValueAnimator animation) {
            double[] positions = (double[]) animation.getAnimatedValue();

            mAnimLat = positions[0];
            mAnimLon = positions[1];

            if (mAccuracyObject != null) {
                mMarkObject.setPosition(mAnimLat, mAnimLon);
                mAccuracyObject.setPosition(mAnimLat, mAnimLon);
            }
        }
    }

    private static final int COMPASS_SECTOR_OFFSET = 6;

    private static final int DEACTIVATED_FILL_COLOR = 0x339A9A9A;

    private static final int DEACTIVATED_STROKE_COLOR = 0x009A9A9A;

    private static final int DEACTIVATED_STROKE_WIDTH = 1;

    /**
     * Vertical mark offset in dp for the direction icon, multiplied by mDensity, so at density 2.0
     * it becomes 38.
     */
    private static final float GPS_MARK_OFFSET = 19;

    private Context mContext;

    private float mAccuracy;

    private AnimatorSet mAnimation;

    private NCircleObject mAccuracyObject;

    private NTexturedObject mMarkObject;

    /**
     * Latitude currently displayed. It lags mLat while an animation runs and is the start point of
     * the next animation.
     */
    private double mAnimLat;

    private double mAnimLon;

    private boolean mAnimationEnabled;

    private double mAzimuth;

    private MapContext mMapContext;

    private boolean mEnabled = true;

    private boolean mActive = true;

    private float mScale = 1f;

    private int mMarkIcon = R.drawable.tx_gps_location_mark;

    private int mMarkIconInactive = R.drawable.tx_gps_location_mark_gray;

    /**
     * Vertical anchor offset for the mark. Any value not above zero, including the initial 0 and
     * the -1 set when the azimuth indicator is off, makes the mark anchor at half its height
     * instead.
     */
    private float mMarkIconOffset;

    /** last geo position **/
    private double mLat;

    private double mLon;

    private short mOrder;

    /** pixel density of device (for DP -> PX calculations) **/
    private float mDensity;

    public GpsLocationModule(final Context context, final MapContext mapContext) {
        mContext = context;
        mMapContext = mapContext;
        mDensity = mContext.getResources().getDisplayMetrics().density;
    }

    @Override public void disable() {
        mEnabled = false;

        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
        // Snaps the shown position to the last known fix, so a later animation does not start from
        // a stale mid-animation point.
        mAnimLat = mLat;
        mAnimLon = mLon;

        if (mAccuracyObject != null) {
            mAccuracyObject.disable();
            mMarkObject.disable();
        }
    }

    @Override
    public void enable() {
        mEnabled = true;

        if (mAccuracyObject != null) {
            mMarkObject.enable();
            // Uses mLat and mLon directly, since disable cancelled any animation and setPosition
            // does not animate while disabled.
            mMarkObject.setPosition(mLat, mLon);
            mAccuracyObject.enable();
            mAccuracyObject.setPosition(mLat, mLon);
            mAccuracyObject.setSize(mAccuracy);

        }
    }

    @Override
    public List<? extends NMapObject> getNativeObjects() {
        if (mAccuracyObject != null) {
            List<NMapObject> list = new ArrayList<>(2);
            list.add(mAccuracyObject);
            list.add(mMarkObject);
            return list;
        } else {
            return null;
        }
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(final NMapControl control) {
        mAccuracyObject = new NCircleObject(0);
        mAccuracyObject.setOrder(mOrder);
        mAccuracyObject.setPosition(mLat, mLon);
        mAccuracyObject.setSize(mAccuracy);

        mAccuracyObject.setColor(0x339A9A9A, 0x009A9A9A, 0x1);

        if (mActive) {
            mMarkObject = new NTexturedObject(mContext, mMarkIcon, NTexturedObject.SizeMode.PixelSize,
                                              NTexturedObject.OrientationMode.ToMap);
        } else {
            mMarkObject = new NTexturedObject(mContext, mMarkIconInactive, NTexturedObject.SizeMode.PixelSize,
                                              NTexturedObject.OrientationMode.ToMap);
        }
        mMarkObject.setScale(mScale);

        mMarkObject.setOrder((short) (mOrder + 1));
        mMarkObject.setPosition(mLat, mLon);
        // Anchors the mark horizontally at its centre and vertically at mMarkIconOffset, or at
        // half its height when that offset is not positive. For example, a mark of height 40 with
        // the plain icon anchors at 20.
        mMarkObject.setOffset(mMarkObject.getWidth() / 2,
                              mMarkIconOffset > 0 ? mMarkIconOffset : mMarkObject.getHeight() / 2);

        // same rotation convention as setAzimuth
        mMarkObject.setRotation((float) (360 - mAzimuth));

        if (!mEnabled) {
            mMarkObject.disable();
            mAccuracyObject.disable();
        } else {
            mMarkObject.enable();
            mAccuracyObject.enable();
        }
        List<NMapObject> list = new ArrayList<>(2);
        list.add(mAccuracyObject);
        list.add(mMarkObject);
        return list;
    }

    @Override public void onDestroyNativeObject(final NMapControl control) {
        // Cancelling before the objects are destroyed stops the update listener from touching them
        // afterwards.
        if (mAnimation != null) {
            // stop position change animation
            mAnimation.cancel();
            mAnimation = null;
        }

        mAnimLat = mLat;
        mAnimLon = mLon;

        if (mAccuracyObject != null) {
            mAccuracyObject.destroy();
            mAccuracyObject = null;
            mMarkObject.destroy();
            mMarkObject = null;
        }
    }

    public void setActive(final boolean active) {
        if (active == mActive) {
            return;
        }

        mActive = active;

        if (mMarkObject != null) {
            if (active) {
                // The stored scale is reapplied after every bitmap swap, here and in
                // setAzimutIndicatorEnabled.
                mMarkObject.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), mMarkIcon));
            } else {
                mMarkObject.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), mMarkIconInactive));
            }
            mMarkObject.setScale(mScale);
        }
    }

    public void setAnimationEnabled(final boolean enabled) {
        mAnimationEnabled = enabled;
    }

    /**
     * Switches between the direction icon pair and the plain icon pair, together with the vertical
     * offset each uses. With a live mark, it decodes the bitmap for the current active state and
     * recomputes the anchor from the new size.
     */
    public void setAzimutIndicatorEnabled(final boolean enabled) {
        if (enabled) {
            mMarkIcon = R.drawable.tx_gps_location_direction;
            mMarkIconInactive = R.drawable.tx_gps_location_direction_gray;
            mMarkIconOffset = mDensity * GPS_MARK_OFFSET;
        } else {
            mMarkIcon = R.drawable.tx_gps_location_mark;
            mMarkIconInactive = R.drawable.tx_gps_location_mark_gray;
            mMarkIconOffset = -1;
        }

        if (mMarkObject != null) {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), (mActive ? mMarkIcon : mMarkIconInactive));
            mMarkObject.setBitmap(b);
            mMarkObject.setScale(mScale);

            mMarkObject.setOffset(mMarkObject.getWidth() / 2,
                                  mMarkIconOffset > 0 ? mMarkIconOffset : mMarkObject.getHeight() / 2);
        }
    }

    public void setAzimuth(final double azimuth) {
        mAzimuth = azimuth;

        if (mMarkObject != null) {
            // Rotation is 360 minus the azimuth, so an azimuth of 90 gives a rotation of 270.
            mMarkObject.setRotation((float) (360 - azimuth));
        }
    }

    @Override public void setOnMapModuleClickListener(final OnMapModuleClickListener onMapModuleClickListener) {
        super.setOnMapModuleClickListener(onMapModuleClickListener);

    }

    @Override public void setOrder(final short order) {
        mOrder = order;
        if (mAccuracyObject != null) {
            mAccuracyObject.setOrder(order);
            mMarkObject.setOrder((short) (order + 1));

        }
    }

    /**
     * Stores the new fix, then cancels any running animation. The cancelled animation leaves
     * mAnimLat and mAnimLon at its last frame, so a fix arriving mid-move continues from where the
     * mark is instead of jumping.
     */
    public void setPosition(final double lat, final double lon, float accuracy) {
        mAccuracy = accuracy;
        mLat = lat;
        mLon = lon;

        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
        if (mAccuracyObject != null && mEnabled) {
            if (mAnimationEnabled) {
                ValueAnimator posAnimation = ValueAnimator.ofObject(new DoubleArrayEvaluator(),
                                                                    new double[]{ mAnimLat, mAnimLon },
                                                                    new double[]{ lat, lon });
                posAnimation.addUpdateListener(new PositionChangeAnimationListener());

                // ObjectAnimator drives the circle through its size property, calling setSize on
                // each frame from the current native size to the new accuracy.
                ObjectAnimator accuracyAnimation = ObjectAnimator.ofFloat(mAccuracyObject, "size",
                                                                          mAccuracyObject.getSize(), accuracy);

                mAnimation = new AnimatorSet();
                mAnimation.playTogether(posAnimation, accuracyAnimation);

                mAnimation.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(final Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Releases the render lock taken in onAnimationStart. Android also calls
                        // onAnimationEnd when a running set is cancelled, so the lock is released
                        // when setPosition, disable or destroy cancels.
                        mMapContext.unlockRenderDraw();
                        mAnimation = null;
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(final Animator animation) {
                        /*
                         * Request frame redraw.
                         */
                        mMapContext.lockRenderDraw();
                        mMapContext.requestRenderDraw();

                    }
                });
                mAnimation.setDuration(250);
                mAnimation.start();
            } else {
                // Without animation both objects jump straight to the fix, and the shown position
                // is synced to it.
                mAnimLat = mLat;
                mAnimLon = mLon;
                mMarkObject.setPosition(mAnimLat, mAnimLon);

                mAccuracyObject.setPosition(mLat, mLon);
                mAccuracyObject.setSize(mAccuracy);
            }
        } else {
            // With no native objects, or while disabled, only the shown position is synced, so the
            // next animated move starts from this fix.
            mAnimLat = mLat;
            mAnimLon = mLon;
        }
    }

    public void setScale(final float scale) {
        mScale = scale;

        if (mMarkObject != null) {
            mMarkObject.setScale(scale);
        }
    }

    @Override public boolean isClickable() {
        return true;
    }
}
