/*
 * Draws the location as a native arrow object textured from one of two asset images, chosen by the
 * active flag and starting with the inactive one. Position, order, enabled state and a list of
 * obstacles are kept in fields and sent to the native object when it exists, and
 * onCreateNativeObjects rebuilds the object from them. Obstacles are added point by point and take
 * effect on a live object only after applyObstacles. On creation, stored obstacles are replayed
 * and applied automatically.
 */
package cz.obrirel.libmapy.mapmodule;

import android.content.Context;
import android.content.res.AssetManager;

import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.datatype.Vector2f;
import cz.obrirel.libmapy.core.jni.mapobject.LocationArrowObject;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Module for GPS location, displays location as an arrow.
 */
public class LocationArrowModule extends MapModule {

    private static final String LOCATION_ARROW_IMAGE = "tx_location_arrow.png";

    private static final String LOCATION_ARROW_IMAGE_INACTIVE = "tx_location_arrow_inactive.png";

    private double mLat;

    private double mLon;

    private short mOrder;

    private boolean mEnabled = true;

    private Context mContext;

    /**
     * Pixel density of device (for DP -> PX calculations)
     */
    private float mDensity;

    /**
     * Location arrow native object
     *
     */
    private LocationArrowObject mLocationArrowObject;

    private String mArrowRes = LOCATION_ARROW_IMAGE_INACTIVE;

    private boolean mActive = false;

    /**
     * Obstacle points kept in the caller's units so they can be replayed each time the native
     * object is recreated.
     */
    private List<Obstacle> mObstacles = new LinkedList<>();

    public LocationArrowModule(final Context context) {
        mContext = context;
        mDensity = mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Get asset manager from the context.
     *
     * @return android asset manager
     */
    private AssetManager getAssetManager() {
        return mContext.getResources().getAssets();
    }

    /**
     * Stores the point and, with a live object, forwards it divided by mDensity, so (300, 120) at
     * density 2.0 arrives as (150, 60). The native object needs applyObstacles before it uses the
     * point.
     */
    public void addObstacle(float x, float y) {
        mObstacles.add(new Obstacle(x, y));

        if (mLocationArrowObject != null) {
            mLocationArrowObject.addObstacle(x / mDensity, y / mDensity);
        }
    }

    /**
     * Applies all added obstacles to the native object.
     */
    public void applyObstacles() {
        if (mLocationArrowObject != null) {
            mLocationArrowObject.applyObstacles();
        }
    }

    /**
     * Clears all previously added obstacles.
     */
    public void clearObstacles() {
        // Clears both the stored list and the native one, so a recreated object also starts
        // without obstacles.
        mObstacles.clear();

        if (mLocationArrowObject != null) {
            mLocationArrowObject.clearObstacles();
        }
    }

    @Override
    public void disable() {
        mEnabled = false;

        if (mLocationArrowObject != null) {
            mLocationArrowObject.disable();
        }
    }

    @Override
    public void enable() {
        mEnabled = true;
        if (mLocationArrowObject != null) {
            mLocationArrowObject.enable();
        }
    }

    @Override
    public List<? extends NMapObject> getNativeObjects() {
        if (mLocationArrowObject != null) {
            List<LocationArrowObject> list = new ArrayList<>(1);
            list.add(mLocationArrowObject);
            return list;
        } else {
            return null;
        }
    }

    @Override
    public List<? extends NMapObject> onCreateNativeObjects(final NMapControl nmap) {
        // The texture wrapper is needed only to hand its pointer to the arrow. Both the pointer
        // and the wrapper are deallocated right after, a sequence repeated in setActive.
        NTexture locationArrowTexture
                = new NTexture(getAssetManager(), mArrowRes);
        mLocationArrowObject = new LocationArrowObject(locationArrowTexture.getTexturePointer());
        locationArrowTexture.getTexturePointer().deallocate();
        locationArrowTexture.deallocate();

        mLocationArrowObject.setPosition(mLat, mLon);

        mLocationArrowObject.setupArrow(new Vector2f(45, 33), 0, 0, 90, 66);
        mLocationArrowObject.setupArrowIcon(new Vector2f(13, 13), new Vector2f(28.5f, 16.5f), 90, 40, 116, 66);

        mLocationArrowObject.setOrder(mOrder);

        // Stored obstacles are replayed with the same density division as addObstacle, and applied
        // only when there is at least one.
        for (Obstacle o : mObstacles) {
            mLocationArrowObject.addObstacle(o.x / mDensity, o.y / mDensity);
        }
        if (!mObstacles.isEmpty()) {
            mLocationArrowObject.applyObstacles();
        }

        // Only a disabled state is pushed here; no enable call is made when mEnabled is true.
        if (!mEnabled) {
            mLocationArrowObject.disable();
        }

        List<LocationArrowObject> list = new ArrayList<>(1);
        list.add(mLocationArrowObject);
        return list;
    }

    @Override
    public void onDestroyNativeObject(final NMapControl nmap) {
        if (mLocationArrowObject != null) {
            mLocationArrowObject.destroy();
            mLocationArrowObject = null;
        }
    }

    public void setActive(final boolean active) {
        // Returns early when the state is unchanged, which skips loading a texture.
        if (mActive == active) {
            return;
        }

        mActive = active;

        // The resource name is updated even without a native object, so the next creation uses the
        // matching image.
        mArrowRes = (active)
                    ? LOCATION_ARROW_IMAGE
                    : LOCATION_ARROW_IMAGE_INACTIVE;

        if (mLocationArrowObject != null) {
            NTexture locationArrowTexture
                    = new NTexture(getAssetManager(), mArrowRes);
            mLocationArrowObject.setTexture(locationArrowTexture.getTexturePointer());
            locationArrowTexture.getTexturePointer().deallocate();
            locationArrowTexture.deallocate();
        }

    }

    @Override
    public void setOrder(final short order) {
        mOrder = order;

        if (mLocationArrowObject != null) {
            mLocationArrowObject.setOrder(order);
        }
    }

    public void setPosition(final double lat, final double lon) {
        mLat = lat;
        mLon = lon;

        if (mLocationArrowObject != null) {

            mLocationArrowObject.setPosition(mLat, mLon);
        }
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    private static class Obstacle {

        private final float x;

        private final float y;

        private Obstacle(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
