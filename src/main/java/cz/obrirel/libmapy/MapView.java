/*
 * A FrameLayout that hosts a map render surface and turns touch gestures into camera changes. init
 * builds a MapContext, a ViewTouchController and a render view drawing through the context's
 * renderer, and keeps that view hidden. startMap then sets up the context, resumes rendering,
 * shows the view and, when state saving is on, restores camera and style from shared preferences.
 * Touches pass through the controller to an inner listener that moves the camera through
 * MapMovement objects, then starts kinetic moves or animated zooms when a gesture ends. stopMap
 * pauses everything, saves state and shows a screenshot as the background; destroy releases the
 * context and the render view.
 */
package cz.obrirel.libmapy;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.GeoMath;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.movement.MapMovement;
import cz.obrirel.libmapy.widget.IMapRenderView;
import cz.obrirel.libmapy.widget.MapSurfaceView;
import cz.obrirel.libmapy.widget.motion.ViewTouchController;

public class MapView extends FrameLayout {
    /**
     * Default camera position, used by loadMapState only when no saved coordinate exists.
     */
    private static final float DEFAULT_LONGITUDE = 14.400939941406250F;
    public static final String LOGTAG = "MapView";

    /**
     * Passed to setRenderUpdateInterval by setLowPowerModeEnabled; low power mode uses the larger
     * value of the two.
     */
    private static final int HIGH_POWER_MODE = 16;
    private static final int LOW_POWER_MODE = 66;

    /**
     * Zoom level converted by GeoMath.zoomToMercatorsPerPixel when no saved scale is found.
     */
    private static final int DEFAULT_ZOOM = 16;

    private static final float DEFAULT_LATITUDE = 50.07088F;

    /**
     * Bound on the magnitude of gestScale in onPinchEnd; a pinch released more slowly than this
     * starts no kinetic scaling.
     */
    private static final float MIN_SCALE_VELOCITY_TO_ANIM = 0.0004F;

    /**
     * Keys in the MAP_STATE_PREFS file, written by saveMapState and read by loadMapState; renaming
     * any of them loses previously saved state.
     */
    private static final String MAP_STATE_LATITUDE = "locX";
    private static final String MAP_STATE_LONGITUDE = "locY";
    private static final String MAP_STATE_MERCATORSPERPX = "mercPerPx";
    private static final String MAP_STATE_STYLEID = "styleId";
    private static final String MAP_STATE_PREFS = "mapStatePrefs";

    private ViewTouchController mViewTouchController;

    public enum PinchMode {
        /** Free mode - user zooms at the touched point. */
        Free,
        /** User can always zoom on the center of screen. */
        Center,
        /** User can always zoom on the map pivot. */
        Pivot
    }

    /**
     * createInstance always returns MapRenderViewCreator14, so every MapView gets a
     * MapSurfaceView.
     */
    private static abstract class MapRenderViewCreator {
        public static MapRenderViewCreator createInstance() {
            return new MapRenderViewCreator14();
        }

        public abstract IMapRenderView createMapRenderView(Context context);
    }

    private static class MapRenderViewCreator14 extends MapRenderViewCreator {
        @Override
        public IMapRenderView createMapRenderView(Context context) {
            return new MapSurfaceView(context);

        }

    }


    /**
     * One instance is registered as both the click and the move listener of the touch controller,
     * and its fields carry a pinch's state from onPinchStart through onPinch to onPinchEnd. Pixel
     * thresholds are scaled by display density; for example, on a density of 2 the scale threshold
     * is 20 px.
     */
    private class OnTouchEventListener implements ViewTouchController.OnClickListener, ViewTouchController.OnMoveListener{
        /**
         * Compared against distanceDelta in onPinch to lock a pinch into rotation.
         */
        private final double mMinRotationToEnable = 10.0;
        /**
         * Once the finger distance differs from its starting length by this many pixels, the pinch
         * is locked as a scale.
         */
        private final double mMinDistToScale = getResources().getDisplayMetrics().density * 10.0;
        private boolean mScaleIntention = false;
        private boolean mRotationEnabled = false;

        /**
         * Vertical pinch travel needed to lock into tilt; mMaxTiltRange is handed to each
         * MapMovement as its tilt range.
         */
        private final double mMinDistanceToTilt = getResources().getDisplayMetrics().density * 20.0;
        private final double mMaxTiltRange = getResources().getDisplayMetrics().density * 150.0f;
        /**
         * Set per pinch in onPinchStart from the finger angle, and only when pinch to tilt is
         * enabled.
         */
        private boolean mTiltPossible = false;
        private boolean mTiltEnabled = false;

        private double mStartPinchLength;
        private double mPinchStartY;
        private double mCurrentPinchY;
        private MapMovement mMapMovement = null;


        @Override
        public boolean onClick(float x, float y) {
            if(mMapContext != null) {
                mMapContext.onClick(x, y);
            }
            return true;
        }

        @Override
        public void onLongClick(float x, float y) {
            if(mMapContext != null) {
                mMapContext.onLongClick(x, y);
            }
        }

        @Override
        public boolean onDoubleClick(float x, float y) {
            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onZoomAction();
            }

            switch (mPinchMode) {
                case Center:
                    mMapContext.getMapSpaceController().animateZoom(MapView.this.getWidth() / 2,
                            MapView.this.getHeight() / 2, 1);
                    break;

                case Pivot:
                    mMapContext.getMapSpaceController().animateZoom(MapView.this.getWidth() * mPivotPercX,
                            MapView.this.getHeight() * mPivotPercY, 1);
                    break;

                case Free:
                    mMapContext.getMapSpaceController().animateZoom(x, y, 1);
                    break;
            }

            return true;
        }

        @Override
        public void onDoubleTouch(float x, float y) {
            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onZoomAction();
            }

            switch (mPinchMode) {
                case Center:
                    mMapContext.getMapSpaceController().animateZoom(MapView.this.getWidth() / 2,
                            MapView.this.getHeight() / 2, -1);
                    break;

                case Pivot:
                    mMapContext.getMapSpaceController().animateZoom(MapView.this.getWidth() * mPivotPercX,
                            MapView.this.getHeight() * mPivotPercY, -1);
                    break;

                case Free:
                    mMapContext.getMapSpaceController().animateZoom(x, y, -1);
                    break;
            }

            // Clears the pinch flag so that later single finger drags are not ignored by onDrag.
            mPinchInProgress = false;

            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onPinchEnd();
            }
        }

        @Override
        public boolean onTouchStart() {
            mMapContext.lockRenderDraw();
        	startRender();
        	mMapContext.getMapSpaceController().cancelCameraAnims();
            return true;
        }

        @Override
        public boolean onTouchEnd() {
            mMapContext.unlockRenderDraw();
            mPinchInProgress = false;
            return true;
        }

        @Override
        public boolean onDrag(float x, float y) {
            // While a pinch runs in Center or Pivot mode, drag events are dropped so that the
            // anchor stays fixed.
            if (mPinchInProgress && mPinchMode != PinchMode.Free) return true;

            if (mMapMovement != null) {
                mMapMovement.moveTo(x, y);
            }

            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onMove();
            }

            return true;
        }

        @Override
        public void onDragStart(float x, float y) {
            // Each drag gets a fresh MapMovement anchored at the first touch point.
            mMapMovement = new MapMovement(mMapContext.getMapSpaceController(), x, y, mMaxTiltRange);

            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onUserMapInteractionStart();
            }
        }

        @Override
        public void onDragEnd(float speedX, float speedY) {
            mMapMovement = null;
            // Finger speeds are multiplied by 1000 and the Y sign is flipped before the kinetic
            // move; the zero third argument means no scale velocity.
            mMapContext.getMapSpaceController()
                    .startKineticMove(speedX * 1000, -speedY * 1000, 0.0f);
            if (mOnMapInteractionListener != null) {
            	mOnMapInteractionListener.onUserMapInteractionEnd();
            }
        }

        /**
         * Each call first classifies the gesture, and the class sticks until the pinch ends: scale
         * if the length has moved mMinDistToScale from its start; else tilt, if possible, when
         * vertical travel reaches mMinDistanceToTilt while distanceDelta stays within 10; else
         * rotation once distanceDelta reaches 10. Example at density 2: start length 300, now 315,
         * gives 15 < 20, so this is not a scale yet.
         */
        synchronized public void onPinch(double x, double y, double distance, double distanceDelta, boolean fromLongPress) {
            if (mMapMovement == null) return;

            // dy is the total vertical travel since the pinch started; rotationDelta is the
            // vertical step since the previous call and is what tiltBy receives.
            double dy = mPinchStartY - y;
            double rotationDelta = mCurrentPinchY - y;
            mCurrentPinchY = y;

            // Center and Pivot modes replace the finger midpoint with a fixed anchor; Free mode
            // keeps the fingers' point.
            switch (mPinchMode) {
                case Center:
                    x = MapView.this.getWidth() / 2;
                    y = MapView.this.getHeight() / 2;
                    break;

                case Pivot:
                    x = MapView.this.getWidth() * mPivotPercX;
                    y = MapView.this.getHeight() * mPivotPercY;
                    break;
            }

            //Ensure it isn't just a tilt
            if (!mRotationEnabled && !mScaleIntention && !mTiltEnabled) {
                if (Math.abs(mStartPinchLength - distance) >= mMinDistToScale) {
                    mScaleIntention = true;
                }
            }

            //Try to tilt if possible
            if (mTiltPossible && !mRotationEnabled && !mScaleIntention && !mTiltEnabled) {
                if (Math.abs(dy) >= mMinDistanceToTilt && Math.abs(distanceDelta) <= 10.f) {
                    mTiltEnabled = true;
                }
            }

            //Ensure it isn't just a rotation
            if (!mRotationEnabled && !mScaleIntention && !mTiltEnabled) {
                if (Math.abs(distanceDelta) >= mMinRotationToEnable) {
                    mRotationEnabled = true;

                    if (mOnMapInteractionListener != null) {
                        mOnMapInteractionListener.onPinchToRotate();
                    }
                }
            }

            if (!mTiltEnabled) {
                // Unless tilting, scaling runs on every call, including while rotating. Example:
                // start 200 px, now 400 px passes 0.5.
                mMapMovement.scaleMercatorsPerPixelBy((float) (mStartPinchLength / distance));
            } else {
                mMapMovement.tiltBy(rotationDelta);
            }

            if (mRotationEnabled && mPinchToRotateEnabled) {
                mMapMovement.rotateBy(distanceDelta);
            } else {
                // Zeroed so that the listener is told no rotation happened.
                distanceDelta = 0;
            }

            // Panning is skipped while tilting so that the map doesn't slide during a tilt.
            if (!mTiltEnabled) {
                mMapMovement.moveTo(x, y);
            }

            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onPinch(x, y,
                        distance, mStartPinchLength - distance, dy,
                        distanceDelta);
            }
        }

        @Override
        synchronized public boolean onPinchStart(double x, double y, double distance, double angle) {
            mPinchStartY = y;
            mCurrentPinchY = y;
            mTiltEnabled = false;

            switch (mPinchMode) {
                case Center:
                    x = MapView.this.getWidth() / 2;
                    y = MapView.this.getHeight() / 2;
                    break;

                case Pivot:
                    x = MapView.this.getWidth() * mPivotPercX;
                    y = MapView.this.getHeight() * mPivotPercY;
                    break;
            }

            mStartPinchLength = distance;

            mPinchInProgress = true;

            // Read by onPinchEnd to detect a quick two finger tap.
            mPinchStart = System.currentTimeMillis();

            mTiltPossible = mPinchToTiltEnabled &&
                    (angle < 40 || angle > 320 || (angle > 140 && angle < 220));

            mMapMovement = new MapMovement(mMapContext.getMapSpaceController(),
                    x, y, mMaxTiltRange);

            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onPinchStart(x, y, distance);
            }

            return true;
        }

        @Override
        synchronized public void onPinchEnd(PointF velocity, double distance, float gestScale) {
            MapSpaceController spaceController = mMapContext.getMapSpaceController();

            float density = spaceController.getDensity();
            if (!mTiltEnabled && (gestScale > MIN_SCALE_VELOCITY_TO_ANIM || gestScale < -MIN_SCALE_VELOCITY_TO_ANIM)) {
                double mpp = spaceController.getMercatorsPerPx();

                float scaleVelocity = (float) ((mpp - (1 + gestScale) * mpp) * 1000.0);

                switch (mPinchMode) {
                    case Center:
                        spaceController.startKineticMove(0, 0, scaleVelocity);
                        break;

                    case Free:
                        spaceController.startKineticMove(velocity.x * 1000, -velocity.y * 1000, scaleVelocity);
                        break;
                }
            } else if (distance / density <= 7 && (System.currentTimeMillis() - mPinchStart < 150L)) {
                spaceController.animateZoom(MapView.this.getWidth() / 2, MapView.this.getHeight() / 2, -1);
            }

            // Resets the classification so that the next pinch starts fresh; mTiltEnabled is reset
            // in onPinchStart instead.
            mPinchInProgress = false;
            mRotationEnabled = false;
            mScaleIntention = false;
            mMapMovement = null;
            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onPinchEnd();
            }
        }

        @Override
        synchronized public void onPinchDiscontinued() {
            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onPinchEnd();
            }
            mScaleIntention = false;
            mRotationEnabled = false;
            mPinchInProgress = false;
            mMapMovement = null;
        }

        @Override
        synchronized public void onPinchDistanceAvailable(double distance, double startX, double startY, double endX, double endY) {
            if (mOnMapInteractionListener != null) {
                mOnMapInteractionListener.onDistanceMeasured(startX, startY, endX, endY, distance);
            }
        }
    }

    /**
     * Lets MapContext start and stop the render view on demand.
     */
    private class MapRenderListener implements MapContext.RenderListener {
        @Override
        public void onRenderStart() {
            startRender();
        }

        @Override
        public void onRenderStop() {
            stopRender();
        }
    }

    /**
     * Callbacks from the touch path, each invoked only when a listener is set. In onPinch,
     * distanceDelta is the starting length minus the current length, dy is the total vertical
     * travel, and rotationDelta is the applied rotation or 0.
     */
    public interface OnMapInteractionListener {
        void onUserMapInteractionStart();
        void onUserMapInteractionEnd();
        void onPinchToRotate();
        void onZoomAction();
        void onPinchStart(double x, double y, double distance);
        void onDistanceMeasured(double startX, double startY, double endX, double endY, double distance);
        void onPinchEnd();
        void onPinch(double x, double y, double distance, double distanceDelta, double dy, double rotationDelta);
        void onMove();
    }

    private MapRenderListener mMapRenderListener;

    private MapContext mMapContext;
    private IMapRenderView mMapRenderView;

    /**
     * Gates loadMapState in startMap and saveMapState in stopMap.
     */
    private boolean mSaveState = true;
    /**
     * When false, startRender calls from touches or from MapContext do nothing.
     */
    private boolean mRenderEnabled = true;

    private OnMapInteractionListener mOnMapInteractionListener;

    private boolean mPinchToRotateEnabled = false;
    private boolean mPinchToTiltEnabled = false;

    private PinchMode mPinchMode = PinchMode.Free;
    private boolean mPinchInProgress = false;
    private long mPinchStart = 0;

    /**
     * Pivot position as fractions of the view size; getMapPivotX and getMapPivotY multiply these
     * by the current width and height.
     */
    private float mPivotPercX = 0.5f;
    private float mPivotPercY = 0.5f;

    /**
     * App files directory with a trailing slash, passed to MapContext.setup in startMap.
     */
    private String mInternalResourcePath;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // SznMaps.create runs before MapContext is built.
        SznMaps.create((Application)context.getApplicationContext());

        mInternalResourcePath = context.getFilesDir().getAbsolutePath();
        if (!mInternalResourcePath.endsWith("/")) mInternalResourcePath += "/";

        mMapContext = new MapContext(context);

        // Width and height are still 0 during construction; onLayout sets the real viewport.
        mViewTouchController = ViewTouchController.createControlInterface(context, getWidth(), getHeight());

        final OnTouchEventListener touchListener = new OnTouchEventListener();
        mViewTouchController.setOnClickListener(touchListener);
        mViewTouchController.setOnMoveListener(touchListener);
        mViewTouchController.setClickTimeout(150);

        MapRenderViewCreator renderViewCreator = MapRenderViewCreator.createInstance();
        mMapRenderView = renderViewCreator.createMapRenderView(context);
        final View view = mMapRenderView.getView();

        mMapRenderListener = new MapRenderListener();
        mMapContext.setRenderListener(mMapRenderListener);

        mMapRenderView.setRenderer(mMapContext.getRender());
        // render only on request
        mMapRenderView.setRenderMode(0);

        // Kept invisible until startMap shows it.
        view.setVisibility(INVISIBLE);
        this.addView(view);
    }

    /**
     * A negative saved scale (default -1) means none was saved and is replaced by the default
     * zoom. A saved style id is restored with empty attributes; otherwise the default style set is
     * used.
     */
    private void loadMapState() {
        SharedPreferences state = getContext().getSharedPreferences(MAP_STATE_PREFS, 0);

        double initLatitude = state.getFloat(MAP_STATE_LATITUDE, DEFAULT_LATITUDE);
        double initLongitude = state.getFloat(MAP_STATE_LONGITUDE, DEFAULT_LONGITUDE);
        float initMetersPerPx = state.getFloat(MAP_STATE_MERCATORSPERPX, -1);
        String initStyleId = state.getString(MAP_STATE_STYLEID, null);

        if (initMetersPerPx < 0) {
            initMetersPerPx = (float) GeoMath.zoomToMercatorsPerPixel(DEFAULT_ZOOM);
        }

        mMapContext.getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(initLatitude, initLongitude, 0));
        mMapContext.getMapSpaceController().setMercatorsPerPx(initMetersPerPx);

        if (initStyleId != null) {
            mMapContext.getStyleSetController().setStyleSet(new StyleSetCfg(initStyleId, new StyleSetCfg.Attributes()));
        } else {
            mMapContext.getStyleSetController().setDefaultStyleSet();
        }
    }

    private void saveMapState() {
        // SharedPreferences holds floats, so coordinates are narrowed to float. A style id is
        // written only when it is non-empty, so an earlier id otherwise stays. apply() saves
        // asynchronously.
        MapSpaceInfo msi = mMapContext.getMapSpaceController().getMapSpaceInfo();
        StyleSetCfg styleSetCfg = mMapContext.getStyleSetController().getStyleSetConfig().getValue();

        SharedPreferences state = getContext().getSharedPreferences(MAP_STATE_PREFS, 0);
        SharedPreferences.Editor edit = state.edit()
                .putFloat(MAP_STATE_LATITUDE, (float)msi.getLat())
                .putFloat(MAP_STATE_LONGITUDE, (float)msi.getLon())
                .putFloat(MAP_STATE_MERCATORSPERPX, msi.getMetersPerPx());

        if(styleSetCfg != null && !TextUtils.isEmpty(styleSetCfg.getStyleSetId())) {
            edit.putString(MAP_STATE_STYLEID, styleSetCfg.getStyleSetId());
        }

        edit.apply();
    }

    /**
     * Honors mRenderEnabled, unlike enableRendering, which drives the render view directly.
     */
    private void startRender() {
        if (mRenderEnabled && mMapRenderView != null) {
            mMapRenderView.startRender();
        }
    }

    private void stopRender() {
        if (mMapRenderView != null) {
            mMapRenderView.stopRender();
        }
    }

    public void destroy() {
        removeAllViews();
        // The render listener is detached before the context is destroyed, so no start or stop
        // callbacks reach this view during teardown.
        mMapContext.setRenderListener(null);
        mMapContext.destroy();
        mMapRenderView.onDestroy();

        mMapContext = null;
        mMapRenderView = null;
        mMapRenderListener = null;
        mViewTouchController = null;
        mOnMapInteractionListener = null;
    }

    /**
     * Records the flag and starts or stops the render view at once; it needs the render view, so
     * it can't be used after destroy.
     */
    public void enableRendering(boolean enable) {
        mRenderEnabled = enable;

        if (enable) {
            mMapRenderView.startRender();
        } else {
            mMapRenderView.stopRender();
        }
    }

    public MapContext getMapContext() {
        return mMapContext;
    }

    public double getMapPivotX() {
        return getWidth() * mPivotPercX;
    }

    public double getMapPivotY() {
        return getHeight() * mPivotPercY;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mViewTouchController != null) {
            // Keeps the touch controller's viewport equal to the laid-out size.
            mViewTouchController.setViewport(getWidth(), getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev)  {
    	if(mViewTouchController != null) {
            mViewTouchController.onTouchEvent(ev);
        }
    	return true;
    }

    public void setLowPowerModeEnabled(boolean enabled) {
        if(mMapRenderView != null) {
            mMapRenderView.setRenderUpdateInterval(enabled ? LOW_POWER_MODE : HIGH_POWER_MODE);
        }
    }

    /**
     * Fractions of the view size; for example (0.5, 0.75) puts the pivot at half the width and
     * three quarters of the height. The values are not clamped.
     */
    public void setMapPivot(float x, float y) {
        mPivotPercX = x;
        mPivotPercY = y;
    }

    public void setOnMapInteractionListener(OnMapInteractionListener listener) {
        mOnMapInteractionListener = listener;
    }

    public void setPinchMode(PinchMode mode) {
        mPinchMode = mode;
    }

    public void setPinchToRotateEnabled(boolean enable) {
        mPinchToRotateEnabled = enable;
    }

    public void setPinchToTiltEnabled(boolean enable) {
        mPinchToTiltEnabled = enable;
    }

    public void setRenderDrawListener(MapRender.IRenderDrawListener listener) {
        if(mMapContext != null && mMapContext.getRender() != null) {
            mMapContext.getRender().setRenderDrawListener(listener);
        }
    }

    /**
     * Should map save and load initial view state to store preferences.
     * @param saveState initial view state should be saved.
     */
    public void setSaveState(boolean saveState) {
        mSaveState = saveState;
    }

    /**
     * The context is set up and resumed before the view is shown; saved state is loaded last, on
     * the running controllers.
     */
    public void startMap() {
        mMapContext.setup(mInternalResourcePath);

        enableRendering(mRenderEnabled);

        mMapContext.onResume();
        mMapRenderView.onResume();

        mMapRenderView.getView().setVisibility(View.VISIBLE);

        MapComponentConnector.INSTANCE.onMapContextCreated(getContext(), mMapContext);

        if(mSaveState) {
            loadMapState();
        }
    }

    public MapMovement startMovement(){
    	// Anchored at the map pivot with a tilt range of 0.
    	return new MapMovement(mMapContext.getMapSpaceController(), getMapPivotX(), getMapPivotY(), 0.0f);
    }

    /**
     * Rendering stops first. The screenshot is requested before the renderer is cleared, and its
     * bitmap is posted to the main looper to become this view's background while the map is
     * paused.
     */
    public void stopMap() {
        stopRender();

        takeScreenshot(new MapRender.IMapScreenshotListener() {
            @Override
            public void onScreenshotTaken(final Bitmap bitmap) {
                new Handler(getContext().getMainLooper()).post(() ->
                        setBackground(new BitmapDrawable(getResources(), bitmap))
                );
            }

            @Override
            public void onScreenshotTakeError() { }
        });

        MapComponentConnector.INSTANCE.onMapContextDestroyed(getContext(), mMapContext);

        if(mSaveState) {
            saveMapState();
        }

        mMapContext.onPause();
        mMapRenderView.onPause();

        mMapContext.getRender().clear();
    }

    public void takeScreenshot(MapRender.IMapScreenshotListener listener) {
        mMapContext.getRender().takeScreenshot(listener);
    }
}
