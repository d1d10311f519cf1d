package cz.obrirel.libmapy;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;

import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.NMapCamera;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NRenderInfo;
import cz.obrirel.libmapy.core.jni.NStyleSetCfg;
import cz.obrirel.libmapy.core.jni.NStyleSetVector;
import cz.obrirel.libmapy.core.jni.mapobject.NMapObject;
import cz.obrirel.libmapy.core.jni.poi.NMapPoi;
import cz.obrirel.libmapy.core.jni.poi.NPoiArray;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.MapModule;
import cz.obrirel.libmapy.mapmodule.PopupModule;
import cz.obrirel.libmapy.poi.BinaryPoiId;
import cz.obrirel.libmapy.poi.IPoi;
import cz.obrirel.libmapy.poi.PoiBuilder;
import cz.obrirel.libmapy.poi.PoiIcon;
import cz.obrirel.libmapy.poi.PoiImage;
import cz.obrirel.libmapy.render.RenderReadySingle;
import cz.obrirel.libmapy.state.MapState;
import cz.obrirel.libmapy.util.DebugInfo;
import cz.obrirel.libmapy.util.RotateAnimationHelper;
import cz.obrirel.libmapy.util.RotateAnimationUtils;
import cz.obrirel.libmapy.util.SystemUtils;
import cz.obrirel.nativesharedutils.NativeCallbackClass;

import g.a.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains <strong>functions</strong> that work with map objects and provides access to domain model objects.
 */
public class MapController {

    public static final boolean LOG_MAP_CONTROLLER = true;
    public static final String LOGTAG = "MapController";
    public static final int DEFAULT_ANIM_DURATION = 300;

    private NMapControl mNMapControl;
    private NMapCamera mNMapCamera;

    private boolean mOfflineMode;
    /**
     * Non-null from onPause until loadMapState in onResume. While it exists and the camera does
     * not, the setters write into it.
     */
    private MapState mSavedState;
    private int mConnectionType;
    private RenderListener mRenderListener;
    private MapStateChangeListener mMapRenderStateListener;
    private OnMapClickListener mOnMapClickListener;
    private InternalNativeMapListener mNativeMapListener;
    private RenderStateController mRenderStateController = new RenderStateController();
    private LinkedList<MapModule> mRegisteredMapModules = new LinkedList<MapModule>();
    private LinkedList<OnMapSpaceChangedListener> mOnMapSpaceChangedListeners = new LinkedList<OnMapSpaceChangedListener>();
    /**
     * Guards mRegisteredMapModules and the native objects added to or removed from the control.
     */
    private final Object mMapModuleLock = new Object();
    private HashMap<String, Animator> mAnimations = new HashMap<String, Animator>();
    private Context mContext;
    private BroadcastReceiver mConnectivityReceiver = new ConnectivityReceiver();
    private String mInternalResourcePath;
    private PopupModule mPopupObject;
    private float mDensity;
    private DrawRequestHandler mRequestDrawHandler;
    private RenderStateHandler mRenderStateHandler;
    private MapRender mMapRender;
    private PoiVisibilityController mPoiVisibilityController = new PoiVisibilityController();
    private String mAppLocale = "en";
    private final ArrayList<IMapStyleSetCallback> mMapStyleSetCallback = new ArrayList<IMapStyleSetCallback>();
    private MapContextState mMapContextState = MapContextState.Paused;

    /**
     * Contains current map view context state
     */
    public enum MapContextState {Resumed, Paused}

    /**
     * Callback interface about MapContextState change
     */
    public interface IMapContextStateObserver {
        /**
         * Gets called when MapController state changes between Resume and Pause.
         *
         * @param state current MapContextState
         */
        void onStateChanged(MapContextState state);
    }

    private ArrayList<IMapContextStateObserver> mStateObservers = new ArrayList<IMapContextStateObserver>();

    /**
     * Listener used by the MapController to notify the registered listener
     */
    public interface OnMapClickListener {
        /**
         * Gets called when the user pressed once on the screen but not on a POI.
         *
         * @param anuLocation Location where the user clicked
         */
        void onVoidClick(AnuLocation anuLocation);

        /**
         * Gets called when the user pressed once on a POI.
         *
         * @param iPoiList    List of POIs clicked on
         * @param anuLocation Location where the user clicked
         */
        void onPoisClick(List<IPoi> iPoiList, AnuLocation anuLocation);

        /**
         * Gets called when the user long pressed somewhere on the map.
         * (No POI data)
         *
         * @param lat Latitude
         * @param lon Longitude
         */
        void onMapLongClick(double lat, double lon);
    }

    /**
     * Gets called when a map size or scale changes.
     */
    public interface OnMapSpaceChangedListener {
        /**
         * Basic callback which gets called when a map size or scale changes.
         *
         * @param mapSpaceInfo New map information
         */
        void onMapSpaceChanged(MapSpaceInfo mapSpaceInfo);
    }

    /**
     * Callback interface about new style set
     */
    public interface IMapStyleSetCallback {
        /**
         * @param style_set_id style set that was set
         * @param variant_id   style set variant
         */
        void onMapStyleSet(String style_set_id, String variant_id);
    }

    public static class StartRenderEvent {
    }

    /**
     * Listens to the different events in the Render to start/stop rendering.
     */
    @NativeCallbackClass
    public class DrawRequestHandler {
        public void requestDraw() {
            MapController.this.requestRenderDraw();
        }

        public void requestRenderStop() {
            MapController.this.requestRenderStop();
        }
    }

    @SuppressLint("HandlerLeak")
    static class RenderStateHandler extends Handler {
        private MapController mMapController;
        static final int MSG_RENDER_SIZE_CHANGED = 101;
        static final int MSG_RENDER_STOP = 102;
        static final int MSG_MAP_SURFACE_CREATED = 100;

        RenderStateHandler(MapController controller) {
            mMapController = controller;
        }

        public void handleMessage(Message msg) {
            Object obj = msg.obj;
            // A Runnable in obj takes precedence over any what code. obj is cleared after running
            // so the message does not keep the Runnable alive.
            if (obj instanceof Runnable) {
                ((Runnable) obj).run();
                msg.obj = null;
            } else {
                switch (msg.what) {
                    case MSG_MAP_SURFACE_CREATED:
                        mMapController.onMapSurfaceCreated();
                        break;
                    case MSG_RENDER_SIZE_CHANGED:
                        mMapController.onMapSizeChanged();
                        break;
                    case MSG_RENDER_STOP:
                        mMapController.requestRenderStop();
                        break;
                }
            }
        }
    }

    /**
     * returns internal path to requested POI image size
     *
     * @return empty path "".
     */
    public String getPoiImagesPath() {
        return "";
    }

    MapController(Context context) {
        mContext = context;
        // Density is read once, here, and reused for every MapSpaceInfo.
        mDensity = context.getResources().getDisplayMetrics().density;
        mNativeMapListener = new InternalNativeMapListener();
        mRequestDrawHandler = new DrawRequestHandler();
        mRenderStateHandler = new RenderStateHandler(this);
        mMapRender = new MapRender(mRequestDrawHandler, mRenderStateHandler);
    }

    /**
     * Adds a listener interested in MapContextState changes
     */
    public void addMapContextObserver(IMapContextStateObserver listener) {
        mStateObservers.add(listener);
    }

    private void clearNativeComponents() {
        // Rendering is paused and draw requests are disabled before the listeners are detached.
        // After this, every camera-guarded method falls back to the saved state or returns a
        // default.
        mMapRender.setMapControllerPaused(true);
        mMapRender.enableDrawRequests(false);
        mNMapControl.setOnMapClickListener(null);
        mNMapControl.setOnMapSpaceChangedListener(null);
        mNMapControl = null;
        mNMapCamera = null;
    }

    /**
     * Picks the map cache size according to the device RAM.
     *
     * @return cache size in bytes
     */
    private int getRecommendedCacheSizeByRAM() {
        // Cache size thresholds: up to 256 MB of RAM gives 5 MB, more than 1024 MB gives 50 MB,
        // and everything in between keeps 24 MB. For example, 2 GB gives 50 MB, 512 MB and 1 GB
        // give 24 MB, and 200 MB gives 5 MB. 1024 * MEGA is 2^30, which still fits in an int.
        final int MEGA = 1024 * 1024;
        int cacheSize = 24 * MEGA;
        long availableRAM = SystemUtils.getTotalRAM();
        if (availableRAM <= 256 * MEGA) {
            cacheSize = 5 * MEGA;
        }
        // The outer check adds nothing beyond the inner one. Values between 512 MB and 1024 MB
        // keep the 24 MB default.
        if (availableRAM > 512 * MEGA) {
            if (availableRAM > 1024 * MEGA) {
                cacheSize = 50 * MEGA;
            }
        }
        return cacheSize;
    }

    private void loadMapState() {
        if (mSavedState != null) {
            setLocation(mSavedState.location);
            setRotation(mSavedState.rotation);
            // The saved field metersPerPx holds mercators per pixel. setMercatorsPerPx stores that
            // unit into it.
            mNMapCamera.setMercatorsPerPx(mSavedState.metersPerPx);
            // Clearing the state makes getMapSpaceInfo and the setters use the camera from here
            // on.
            mSavedState = null;
        }
    }

    private void onMapSizeChanged() {
        if (mMapRenderStateListener != null) {
            mMapRenderStateListener.onMapSizeChanged();
        }
    }

    private void onMapSurfaceCreated() {
        if (mMapRenderStateListener != null)
            mMapRenderStateListener.onMapSurfaceCreated();
    }

    private void pauseMapObjects() {
        // Called under mMapModuleLock. Modules stay registered, so resumeMapObjects can recreate
        // their native objects later. Each object is removed from the control before the module
        // destroys it.
        for (MapModule module : mRegisteredMapModules) {
            /* we need to remove and clear the map objects from the map control. */
            List<NMapObject> mapObjects = module.getNativeObjects();
            if (mapObjects != null) {
                for (NMapObject object : mapObjects) {
                    mNMapControl.removeMapObject(object);
                }
            }
            module.destroyNativeObjects(mNMapControl);
            /* mark module as detached */
            module.onRemovedFromMapControl(this);
        }
    }

    private void resumeMapObjects() {
        for (MapModule module : mRegisteredMapModules) {
            /* we need to add the map objects to the map control. */
            module.onAddedToMapControl(this);
            List<NMapObject> nativeObjects = module.createNativeObjects(mNMapControl);
            if (nativeObjects != null) {
                for (NMapObject object : nativeObjects) {
                    mNMapControl.addMapObject(object);
                }
            }
        }
    }

    /**
     * Adds a module with any kind of callbacks and lifecycle.
     * Offers some default functionality like some fixed overlay for example.
     *
     * @param module the module with callbacks/lifecycle
     */
    public void addMapModule(MapModule module) {
        synchronized (mMapModuleLock) {
            // The module is registered even when no control exists yet. Its native objects are
            // then created in resumeMapObjects.
            module.onAddedToMapControl(this);
            mRegisteredMapModules.add(module);
            if (mNMapControl != null) {
                List<NMapObject> nativeObjects = module.createNativeObjects(mNMapControl);
                if (nativeObjects != null) {
                    for (NMapObject object : nativeObjects) {
                        mNMapControl.addMapObject(object);
                    }
                }
            }
        }
    }

    /**
     * Registers map style set change callback
     *
     * @param callback callback to register
     */
    public void addMapStyleSetCallback(IMapStyleSetCallback callback) {
        mMapStyleSetCallback.add(callback);
    }

    /**
     * Register for getting events about the dimension of the map space.
     *
     * @param listener listener
     */
    public void addOnMapSpaceChangedListener(OnMapSpaceChangedListener listener) {
        mOnMapSpaceChangedListeners.add(listener);
    }

    public void animateZoom(float x, float y, int direction) {
        if (mNMapCamera != null) {
            // Any direction that is zero or negative zooms out.
            if (direction > 0) {
                mNMapCamera.zoomIn(x, y);
            } else {
                mNMapCamera.zoomOut(x, y);
            }
        }
    }

    /**
     * Checks if a viewport of given size fits into min and max level of map
     *
     * @param rect viewport size to check
     * @return true if rect fits into min and max level of map
     */
    public boolean canFitViewport(RectD rect) {
        // The rect must be valid and no larger than the viewport spans at the minimal zoom.
        return rect.isValid() && rect.width() <= this.getMaxMercatorWidth() &&
                rect.height() <= this.getMaxMercatorHeight();
    }

    /**
     * cancels all animations implemented by MapController
     */
    public void cancelAnims() {
        // Only animations registered in mAnimations are cancelled, which means only rotations
        // started by rotateTo.
        for (Animator anim : mAnimations.values()) {
            anim.cancel();
        }
        mAnimations.clear();
    }

    /**
     * Cancels all camera animations
     */
    public void cancelCameraAnims() {
        if (mNMapCamera != null) {
            // The camera's touch-start handling is what stops its animations, just as a touch on
            // the map would.
            mNMapCamera.onTouchStart();
        }
    }

    /**
     * Converts mercator coords to screen coords
     *
     * @param mercatorX, mercatorY coords to convert
     * @return screen coords
     */
    public double[] convertMercatorToPx(double mercatorX, double mercatorY) {
        // Returns null, not an empty array, when the camera is not created.
        if (mNMapCamera == null) {
            return null;
        }
        Point point = new Point(0, 0);
        mNMapCamera.mercatorToPx(mercatorX, mercatorY, point);
        // Point fields are reused for pixels: index 0 is x (point.lat) and index 1 is y
        // (point.lon).
        return new double[]{point.lat, point.lon};
    }

    /**
     * Convert pixels to geographic coordinates.
     * Useful for getting geographical coordinates of user click on map.
     *
     * @param xPx screen x coord
     * @param yPx screen y coord
     * @return location in wgs84 coords
     */
    public AnuLocation convertPxToWgs(double xPx, double yPx) {
        if (mNMapCamera == null) {
            return null;
        }
        Point point = new Point(0, 0);
        mNMapCamera.pxToWgs(xPx, yPx, point);
        return AnuLocation.createLocationFromWGS(point.lat, point.lon, 0);
    }

    /**
     * Initializes builder for popup creation
     *
     * @param iPoi poi the popup is created for
     * @return builder for popup customization
     */
    public PopupBuilder createPopup(IPoi iPoi) {
        return new PopupBuilder(this, mContext, iPoi);
    }

    /**
     * Set references to null.
     */
    public void destroy() {
        // Only references are dropped here. The native control and camera are released in onPause
        // through clearNativeComponents.
        mContext = null;
        mNativeMapListener = null;
        mRequestDrawHandler = null;
        mRenderStateHandler = null;
        mMapRender = null;
    }

    /**
     * Gets the style set currently set in map.
     *
     * @return Current StyleSetCfg used by map
     */
    public NStyleSetCfg getCurrentStyleSet() {
        if (mNMapControl != null) {
            return mNMapControl.getCurrentStyleSet();
        }
        return null;
    }

    /**
     * get device display density
     *
     * @return density from resources
     */
    public float getDensity() {
        return mDensity;
    }

    /**
     * @return a MapSpaceInfo to readout information about the map.
     */
    public MapSpaceInfo getMapSpaceInfo() {
        MapSpaceInfo spaceInfo;
        // The camera is preferred, then the saved state. As a last resort a placeholder with a
        // zero-sized map space is returned, so callers never get null.
        if (mNMapCamera != null)
            spaceInfo = mNMapCamera.getMapSpaceInfo(mDensity);
        else if (mSavedState != null)
            spaceInfo = mSavedState.mapSpaceInfo;
        else {
            /* construct invalid map space */
            RectD mapSpace = new RectD(0, 0, 0, 0);
            Log.w(LOGTAG, "Map space info request while map controller is not created!!!!!");
            spaceInfo = new MapSpaceInfo(0, 0, mapSpace, mDensity,
                    16, 16.0F, mDensity, 0);
        }
        return spaceInfo;
    }

    public long getMaxMercatorHeight() {
        // This is the viewport height in pixels times the mercators per pixel at the minimal zoom.
        // Without a camera, the minimal zoom defaults to 4 and the height comes from the saved or
        // placeholder map space.
        return (long) (getMapSpaceInfo().getViewportHeight() * NMapCamera.zoomToMercatorsPerPixel(getMinimalZoom()));
    }

    public long getMaxMercatorWidth() {
        return (long) (getMapSpaceInfo().getViewportWidth() * NMapCamera.zoomToMercatorsPerPixel(getMinimalZoom()));
    }

    /**
     * @return mercators per pixel at the minimal zoom, or 0 when the camera is not created
     */
    public float getMaxMercatorsPerPx() {
        // The minimal zoom gives the largest mercators per pixel, so this is the maximum.
        // getMinMercatorsPerPx uses the maximal zoom for the same reason.
        return mNMapCamera == null ? 0 : NMapCamera.zoomToMercatorsPerPixel(mNMapCamera.getMinZoom());
    }

    /**
     * @return maximal zoom of the camera, or 18 when the camera is not created
     */
    public int getMaximalZoom() {
        return mNMapCamera != null ? mNMapCamera.getMaxZoom() : 18;
    }

    public float getMinMercatorsPerPx() {
        return mNMapCamera == null ? 0 : NMapCamera.zoomToMercatorsPerPixel(mNMapCamera.getMaxZoom());
    }

    /**
     * @return minimal zoom of the camera, or 4 when the camera is not created
     */
    public int getMinimalZoom() {
        return mNMapCamera != null ? mNMapCamera.getMinZoom() : 4;
    }

    /**
     * @return native map control, may be null
     */
    public NMapControl getNativeMapController() {
        return mNMapControl;
    }

    /**
     * @return poi visibility controller
     */
    public PoiVisibilityController getPoiVisibilityController() {
        return mPoiVisibilityController;
    }

    /**
     * gets popup pointer
     *
     * @return popup pointer
     */
    public PopupModule getPopup() {
        return mPopupObject;
    }

    /**
     * get a mapRender object
     * Check {@link cz.obrirel.libmapy.MapRender}
     *
     * @return cz.obrirel.libmapy.MapRender
     */
    MapRender getRender() {
        return mMapRender;
    }

    /**
     * Collects render debug information.
     *
     * @return DebugInfo with frames per second, draw counts and camera scale
     */
    public synchronized DebugInfo getRenderDebugInfo() {
        if (mNMapControl != null) {
            NRenderInfo mapRenderInfo = mNMapControl.getMapRenderInfo();
            DebugInfo debugInfo = new DebugInfo();
            debugInfo.fps = mMapRender.getFps();
            debugInfo.nativeFps = mapRenderInfo.getFps();
            debugInfo.drawCount = mapRenderInfo.getDrawCount();
            debugInfo.renderObjects = mapRenderInfo.getRenderObjectCount();
            debugInfo.triangles = mapRenderInfo.getTriangleCount();
            // The camera gives mercators per pixel; scale is stored as its inverse, pixels per
            // mercator.
            debugInfo.scale = 1.0F / mNMapCamera.getMercatorsPerPx();
            debugInfo.zoom = mNMapCamera.getZoom();
            return debugInfo;
        }
        return new DebugInfo();
    }

    public h_2<Boolean> getRenderReadyObservable() {
        // Without a render, or before the native render is initialized, the result comes from
        // RenderReadySingle instead of the value true.
        if (mMapRender != null && mMapRender.isNativeRenderInitialized()) {
            return h_2.b(true);
        } else {
            return h_2.a(new RenderReadySingle());
        }
    }

    /**
     * Gets the MapState
     *
     * @return the saved map state; may be null.
     */
    public MapState getSavedState() {
        return mSavedState;
    }

    /**
     * Returns all possible style sets (skins)
     *
     * @return list of available style sets
     */
    public List<StyleSet> getStyleSets() {
        if (mNMapControl == null) {
            // Without a control this returns an empty list, not null.
            return new ArrayList<>(0);
        }
        NStyleSetVector nStyleSetVector = mNMapControl.getAvailableStyleSets();
        int size = nStyleSetVector.size();
        ArrayList<StyleSet> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            list.add(new StyleSet(nStyleSetVector.at(i)));
        }
        return list;
    }

    public double getViewportHeight() {
        return mNMapCamera == null ? 0 : mNMapCamera.getViewportHeight();
    }

    public double getViewportWidth() {
        return mNMapCamera == null ? 0 : mNMapCamera.getViewportWidth();
    }

    /**
     * Hides the current popup, animated if specified.
     *
     * @param hideAnim whether the popup should be animated out
     */
    public void hidePopup(boolean hideAnim) {
        // The popup is held in a final local because mPopupObject is set to null synchronously
        // below. The end callback may also run after a new popup has replaced it. The callbacks
        // must act on this popup, not on the field.
        final PopupModule popupObject = mPopupObject;
        if (popupObject != null) {
            if (hideAnim) {
                ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(popupObject, "scale", 1f, 0.3f);
                scaleAnim.setDuration(200);
                scaleAnim.setInterpolator(new AccelerateInterpolator());
                scaleAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        lockRenderDraw();
                        requestRenderDraw();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeMapModule(popupObject);
                        popupObject.dismiss();
                        unlockRenderDraw();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                // This animator is not added to mAnimations, so cancelAnims does not affect it.
                scaleAnim.start();
            } else {
                removeMapModule(mPopupObject);
                mPopupObject.dismiss();
            }
            mPopupObject = null;
        }
    }

    /**
     * Checks if popup is visible - if its parent geo coordinates are inside viewport
     *
     * @return true, if popup is visible
     */
    public boolean isPopupVisible() {
        PopupModule popup = mPopupObject;
        if (popup == null) {
            return false;
        }
        // The popup counts as visible when its space rectangle intersects the current map space.
        RectD popupSpace = popup.getPopupSpace(getMapSpaceInfo());
        MapSpaceInfo mapSpaceInfo = getMapSpaceInfo();
        return popupSpace.intersect(mapSpaceInfo.getMapSpace());
    }

    /**
     * Begins the period in which the render should not be stopped.
     * To end it, call {@link #unlockRenderDraw()}.
     */
    public void lockRenderDraw() {
        mRenderStateController.lockRenderDraw();
    }

    /**
     * moves map by given offset from current position
     *
     * @param xPx offset in x axis in pixels
     * @param yPx offset in y axis in pixels
     */
    public void moveBy(final float xPx, final float yPx) {
        if (mNMapCamera != null) {
            // The camera call runs as an event on the render's queue, not on the calling thread.
            mMapRender.queueEvent(new Runnable() {
                public void run() {
                    mNMapCamera.moveBy(xPx, yPx);
                }
            });
        }
    }

    /**
     * Animates the map by given offset from current position
     *
     * @param xPx offset in x axis in pixels
     * @param yPx offset in y axis in pixels
     */
    public void moveByAnim(double xPx, double yPx) {
        if (mNMapCamera == null) {
            return;
        }
        // The new center is the current center minus the offset, so the content moves by (xPx,
        // yPx). On a 1080 px wide viewport, xPx = 100 centers on pixel 440 and the map moves 100
        // px right.
        double centerXPx = mNMapCamera.getViewportWidth() * 0.5;
        double centerYPx = mNMapCamera.getViewportHeight() * 0.5;
        AnuLocation targetLoc = convertPxToWgs(centerXPx - xPx, centerYPx - yPx);
        moveTo(targetLoc);
    }

    /**
     * Moves map to position based on provided GPS location. Uses current mercators per pixel.
     *
     * @param location location to which the map will be centered
     */
    public void moveTo(AnuLocation location) {
        if (mNMapCamera != null) {
            // cancelCameraAnims would stop a running zoom animation. While one runs, only the
            // center is set, so the zoom keeps animating.
            if (!mNMapCamera.isZoomAnimationRunning()) {
                cancelCameraAnims();
                mNMapCamera.moveTo(location.getMercatorX(), location.getMercatorY(), DEFAULT_ANIM_DURATION);
            } else {
                mNMapCamera.setCenter(location.getMercatorX(), location.getMercatorY());
            }
            requestRenderDraw();
        } else if (mSavedState != null) {
            mSavedState.location = location;
        }
    }

    /**
     * Represent the map click.
     *
     * @param xPx x of clicked point
     * @param yPx y of clicked point
     */
    void onClick(float xPx, float yPx) {
        if (mNMapControl != null)
            mNMapControl.onClick(xPx, yPx);
    }

    /**
     * Subscribe the start render event
     *
     * @param startRenderEvent Abstract event to start rendering action
     */
    public void onEventMainThread(StartRenderEvent startRenderEvent) {
        requestRenderDraw();
    }

    /**
     * @param xPx x of long clicked point
     * @param yPx y of long clicked point
     */
    void onLongClick(float xPx, float yPx) {
        if (mNMapControl != null)
            mNMapControl.onLongClick(xPx, yPx);
    }

    /**
     * method which is called by mapFragment
     */
    void onPause() {
        // Observers are told about the pause before any resources are released. onResume tells
        // them about the resume only after everything is restored.
        for (IMapContextStateObserver observer : mStateObservers) {
            observer.onStateChanged(MapContextState.Paused);
        }
        mPoiVisibilityController.onPause();
        // Unregistering here, before the control is cleared below, means the connectivity receiver
        // never runs while mNMapControl is null.
        mContext.unregisterReceiver(mConnectivityReceiver);
        synchronized (mMapModuleLock) {
            // The state is captured while the camera and control still exist. pauseMapObjects also
            // calls the control directly, so both must run before clearNativeComponents nulls
            // them.
            mSavedState = new MapState(this);
            //delete nativeObjects
            pauseMapObjects();
            clearNativeComponents();
        }
        cancelAnims();
        SznMaps.EVENT_BUS.p(this);
    }

    /**
     * method which is called by mapFragment
     */
    void onResume() {
        // The control is used without a null check, so setup must have run before the first
        // onResume.
        mPoiVisibilityController.onResume(mNMapControl.getHiddenPoiList());

        mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        synchronized (mMapModuleLock) {
            //load map state
            loadMapState();
            resumeMapObjects();
        }
        if (mNMapControl != null) {
            // Offline mode takes precedence over the last known connection type.
            mNMapControl.notifyNetworkTypeChanged(mOfflineMode ? 0 : mConnectionType);
        }

        SznMaps.EVENT_BUS.m(this);
        for (IMapContextStateObserver observer : mStateObservers) {
            observer.onStateChanged(MapContextState.Resumed);
        }
    }

    /**
     * Stops all animations in the map.
     */
    void onTouchStart() {
        if (mNMapCamera != null) {
            mNMapCamera.onTouchStart();
        }
    }

    public void removeMapContextStateObserver(IMapContextStateObserver observer) {
        mStateObservers.remove(observer);
    }

    /**
     * Remove a {@link MapModule} that was previously added via {@link #addMapModule(MapModule)}.
     *
     * @param module the {@code MapModule} to remove
     */
    public void removeMapModule(MapModule module) {
        synchronized (mMapModuleLock) {
            // The module is detached and unregistered even while paused. Native objects are
            // touched only when a control exists; while paused, pauseMapObjects has already
            // destroyed them.
            module.onRemovedFromMapControl(this);
            mRegisteredMapModules.remove(module);
            if (mNMapControl != null) {
                List<NMapObject> nativeObjects = module.getNativeObjects();
                //delete nativeObjects
                if (nativeObjects != null) {
                    for (NMapObject object : nativeObjects) {
                        mNMapControl.removeMapObject(object);
                    }
                }
                module.destroyNativeObjects(mNMapControl);
            }
        }
    }

    /**
     * Removes map style set change callback
     *
     * @param callback callback to remove
     */
    public void removeMapStyleSetCallback(IMapStyleSetCallback callback) {
        mMapStyleSetCallback.remove(callback);
    }

    /**
     * Unregister the listener for getting events about the dimension of the map space.
     *
     * @param listener listener to unregister
     */
    public void removeOnMapSpaceChangedListener(OnMapSpaceChangedListener listener) {
        mOnMapSpaceChangedListeners.remove(listener);
    }

    /**
     * Requests redrawing of the map and notifies the render listener.
     */
    public synchronized void requestRenderDraw() {
        mRenderStateController.requestRenderDraw();
        if (mRenderListener != null) {
            mRenderListener.onRenderStart();
        }
    }

    /**
     * Notifies the render listener to stop, unless a redraw is pending or drawing is locked
     */
    public synchronized void requestRenderStop() {
        // A stop is sent only when a render listener exists. It is withheld while a draw request
        // is pending or a lock from lockRenderDraw is held.
        if (mRenderListener != null) {
            boolean consumeState = mRenderStateController.consumeRenderDraw();
            boolean inRenderLockPeriod = mRenderStateController.isRenderDrawLocked();
            if (!consumeState && !inRenderLockPeriod) {
                mRenderListener.onRenderStop();
            }
        }
    }

    /**
     * opens popup for existing Pois
     *
     * @param iPoi poi to display
     * @return populated popup module
     */
    public PopupModule restorePopup(IPoi iPoi, float arrowTipXPx, float arrowTipYPx, float screenXpx,
                                    PopupModule.ActionIcon actionIcon, boolean singleLine) {
        // Any existing popup is removed first, so at most one popup module is registered.
        hidePopup(false);
        MapSpaceInfo info = getMapSpaceInfo();
        mPopupObject = new PopupModule(mContext, iPoi, false, arrowTipXPx, arrowTipYPx, info, actionIcon, singleLine);
        mPopupObject.setArrowOffsetX(screenXpx);
        addMapModule(mPopupObject);
        return mPopupObject;
    }

    /**
     * rotate camera by angle in degrees about point on map
     *
     * @param x, y center of rotation in pixels
     * @param angleDeg      turn angle
     */
    public void rotateBy(final float x, final float y, final double angleDeg) {
        if (mNMapCamera != null) {
            mMapRender.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mNMapCamera.rotateBy(angleDeg, x, y);
                }
            });
        }
    }

    /**
     * rotate camera to specified angle
     *
     * @param rotation degrees to rotate
     * @param duration duration of animation
     * @return the started animation, or null when the camera is not created
     */
    public Animator rotateTo(double rotation, int duration) {
        Animator anim;
        anim = mAnimations.get("rotation");
        // Cancelling the old rotation fires its listener's onAnimationEnd, which removes the
        // "rotation" key. The new animator must be put into the map after this, or it would be
        // removed.
        if (anim != null) {
            anim.cancel();
            anim = null;
        }
        if (mNMapCamera != null) {
            RotateAnimationHelper helper = new RotateAnimationHelper(mMapRender, mNMapCamera);
            double currRotation = mNMapCamera.getRotation();
            // The end value is the current rotation plus the shortest difference, so it can go
            // past 360. If the difference is 20 for a turn from 350 to 10, the animator runs 350
            // to 370 instead of turning back through 340 degrees.
            double diff = RotateAnimationUtils.getMinAngleDifference(currRotation, rotation);
            anim = ObjectAnimator.ofFloat(helper, "rotation",
                    (float) currRotation, (float) (currRotation + diff));
            anim.setDuration(duration);
            anim.addListener(new MapAnimationListener("rotation"));
            anim.start();
            mAnimations.put("rotation", anim);
        } else if (mSavedState != null) {
            mSavedState.rotation = rotation;
        }
        return anim;
    }

    /**
     * Set map locale
     *
     * @param locale App locale
     */
    public void setAppLocale(String locale) {
        mAppLocale = locale;
    }

    /**
     * Sets the default style set on the map
     */
    public void setDefaultStyleSet() {
        if (mNMapControl != null) {
            NStyleSetCfg targetStyleSet = mNMapControl.getDefaultStyleSet();
            mNMapControl.setStyleSet(targetStyleSet);
            // Callbacks run only after the native style set has been applied. Without a control,
            // nothing is applied and no callback runs.
            for (IMapStyleSetCallback callback : mMapStyleSetCallback) {
                callback.onMapStyleSet(targetStyleSet.getStyleSetId(), targetStyleSet.getVariantId());
            }
        }
    }

    /**
     * set new center of map
     *
     * @param location coords of new center
     */
    public void setLocation(AnuLocation location) {
        cancelCameraAnims();
        if (mNMapCamera != null) {
            mNMapCamera.setCenter(location.getMercatorX(), location.getMercatorY());
        } else if (mSavedState != null) {
            mSavedState.location = location;
        }
    }

    /**
     * Sets the listener for map render state changes.
     */
    public void setMapRenderStateChangeListener(MapStateChangeListener mapRenderStateChangeListener) {
        mMapRenderStateListener = mapRenderStateChangeListener;
    }

    /**
     * Sets zoom level defined by mercators per pixel.
     *
     * @param mercatorsPerPx level of zoom
     */
    public void setMercatorsPerPx(float mercatorsPerPx) {
        cancelCameraAnims();
        if (mNMapCamera != null) {
            mNMapCamera.setMercatorsPerPx(mercatorsPerPx);
        } else if (mSavedState != null) {
            mSavedState.metersPerPx = mercatorsPerPx;
        }
    }

    public void setOfflineMode(boolean offline) {
        mOfflineMode = offline;
        if (mNMapControl != null) {
            if (offline) {
                // Offline mode reports 0 to the native side, the same value the receiver uses for
                // no connectivity.
                mNMapControl.notifyNetworkTypeChanged(0);
            } else {
                mNMapControl.notifyNetworkTypeChanged(mConnectionType);
            }
        }
    }

    /**
     * Sets the listener for clicks on the map.
     *
     * @param listener listener for clicks on the map
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    void setPopup(PopupModule popup) {
        mPopupObject = popup;
    }

    /**
     * Sets the listener notified when rendering starts and stops.
     *
     * @param renderListener listener for render
     */
    void setRenderListener(RenderListener renderListener) {
        mRenderListener = renderListener;
    }

    /**
     * Set map rotation to specified angle
     *
     * @param rotation rotation angle in degrees
     */
    public void setRotation(double rotation) {
        cancelCameraAnims();
        // Besides the null check, the camera's isNull must be false before it is used.
        if (mNMapCamera != null && !mNMapCamera.isNull()) {
            mNMapCamera.setRotation(rotation);
        } else if (mSavedState != null) {
            mSavedState.rotation = rotation;
        }
    }

    /**
     * Sets new style set on map
     *
     * @param style_set_id styleSetId to set
     * @param variant_id   style set variant
     */
    public void setStyleSet(String style_set_id, String variant_id) {
        NStyleSetCfg targetStyleSet = new NStyleSetCfg(style_set_id, variant_id);
        // The control is used without a null check, so setup must have run before this.
        mNMapControl.setStyleSet(targetStyleSet);
        for (IMapStyleSetCallback callback : mMapStyleSetCallback) {
            callback.onMapStyleSet(style_set_id, variant_id);
        }
    }

    /**
     * sets map core
     *
     * @param internalResourcePath path to internal resources
     */
    boolean setup(String internalResourcePath) {
        int cacheSize = getRecommendedCacheSizeByRAM();
        mInternalResourcePath = internalResourcePath;
        // mAppLocale is read only here, so setAppLocale affects the map only when it is called
        // before setup.
        mNMapControl = new NMapControl(mContext, mInternalResourcePath, cacheSize, mAppLocale);
        // The render is bound to the native control before the camera is taken from it and before
        // the listeners are attached.
        mMapRender.setNativeRender(mNMapControl, mNMapControl.getMapRender());
        mNMapCamera = mNMapControl.getMapCamera();
        mNMapControl.setOnMapClickListener(mNativeMapListener);
        mNMapControl.setOnMapSpaceChangedListener(mNativeMapListener);
        return true;
    }

    /**
     * Moves map to look at whole rect given in Mercator coords in center of map
     *
     * @param rect boundaries in Mercator coords
     * @param paddingLeft
     * @param paddingTop
     * @param paddingRight
     * @param paddingBottom
     */
    public void showViewportSpace(RectD rect, float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        if (mNMapCamera == null) {
            return;
        }

        MapSpaceInfo mapSpaceInfo = getMapSpaceInfo();

        // Both ratios are pixels per mercator unit. A zero rect width or height makes that ratio
        // infinite, so the other axis decides the zoom.
        double xRatio = (mNMapCamera.getViewportWidth() - paddingLeft - paddingRight) / rect.width();
        double yRatio = (mNMapCamera.getViewportHeight() - paddingTop - paddingBottom) / rect.height();

        // The smaller ratio is taken so the whole rect fits on both axes.
        double zoom = Math.min(xRatio, yRatio);
        // The center is shifted by half the padding difference, converted to mercator units. For
        // example, with a ratio of 0.001, paddingLeft 100 and paddingRight 0, x moves by (0 - 100)
        // / 0.001 * 0.5 = -50,000.
        double targetX = rect.centerX() + ((paddingRight - paddingLeft) / zoom * 0.5);
        double targetY = rect.centerY() + ((paddingBottom - paddingTop) / zoom * 0.5);

        AnuLocation newLocation = convertPxToWgs(targetX, targetY);

        if (newLocation != null) {
            moveTo(newLocation, (float) (mapSpaceInfo.getMetersPerPx() / zoom));
        }
    }

    /**
     * Starts camera kinetic movement with velocity and friction provided by user.
     *
     * @param vX       vector velocity of map movement on X axis
     * @param vY       vector velocity of map movement on Y axis
     * @param friction friction, which is applied to map movement
     */
    public void startKineticMove(float vX, float vY, float friction) {
        if (mNMapCamera != null) {
            mNMapCamera.startKineticMove(vX, vY, friction);
        }
    }

    /**
     * Ends the period started by {@link #lockRenderDraw()}.
     */
    public void unlockRenderDraw() {
        mRenderStateController.unlockRenderDraw();
    }

    /**
     * set new center and zoom of map
     *
     * @param location coords of new center
     * @param zoom     zoom level described by zoom integers
     */
    public void setLocation(AnuLocation location, int zoom) {
        cancelCameraAnims();
        if (mNMapCamera != null) {
            mNMapCamera.setCenter(location.getMercatorX(), location.getMercatorY());
            mNMapCamera.setZoom(zoom);
        } else if (mSavedState != null) {
            mSavedState.location = location;
            // The zoom level is converted to mercators per pixel because the saved state stores a
            // scale, not a zoom.
            mSavedState.metersPerPx = NMapCamera.zoomToMercatorsPerPixel(zoom);
        }
    }

    /**
     * Moves map to position based on provided GPS location with animation leading to given zoom
     * animation duration is same as for move(location)
     *
     * @param location      location to which the map will be animated
     * @param mercatorPerPx animation destination scale
     */
    public void moveTo(AnuLocation location, float mercatorPerPx) {
        if (mNMapCamera != null) {
            mNMapCamera.moveTo(location.getMercatorX(), location.getMercatorY(), mercatorPerPx, DEFAULT_ANIM_DURATION);
            requestRenderDraw();
        } else {
            if (mSavedState != null) {
                mSavedState.location = location;
                mSavedState.metersPerPx = mercatorPerPx;
            }
        }
    }

    public void moveTo(AnuLocation location, float scale, RectD mercatorBBox) {
        if (mNMapCamera != null) {
            MapSpaceInfo mapSpaceInfo = getMapSpaceInfo();
            double[] mercatorLatLon = convertMercatorToPx(location.getMercatorX(), location.getMercatorY());

            // scaleRatio compares the current meters per pixel with the target scale. The bbox
            // extent divided by it gives the pixel shift applied to the location's screen point.
            double scaleRatio = mapSpaceInfo.getMetersPerPx() / scale;
            moveTo(convertPxToWgs(
                            mercatorLatLon[0] + (mercatorBBox.left - mercatorBBox.right) / scaleRatio,
                            mercatorLatLon[1] + (mercatorBBox.bottom - mercatorBBox.top) / scaleRatio * 0.5)
                    , (float) scale);
        }
    }

    private class MapAnimationListener implements Animator.AnimatorListener {

        private String mAnimType;

        private MapAnimationListener(String animType) {
            mAnimType = animType;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // The render stays locked while the animation runs. The unlock in onAnimationEnd also
            // runs after a cancel, and the key is then dropped from mAnimations.
            lockRenderDraw();
            requestRenderDraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            unlockRenderDraw();
            mAnimations.remove(mAnimType);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored while offline mode is on, so mConnectionType keeps the last
            // value seen while online. The native side is notified only when the type actually
            // changes. The control is used unchecked: the receiver is registered in onResume and
            // unregistered in onPause before clearNativeComponents nulls the control.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && !mOfflineMode) {
                int connectionType = resolveConnectionType(intent);
                if (connectionType != mConnectionType) {
                    mNMapControl.notifyNetworkTypeChanged(connectionType);
                }
                mConnectionType = connectionType;
            }
        }

        public int resolveConnectionType(Intent intent) {
            // Only 0 or 2 are produced here.
            return intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ?
                    0 : //none
                    2; //full
        }
    }

    private class InternalNativeMapListener implements NMapControl.OnMapClickListener, NMapControl.OnMapSpaceChangedListener {

        @Override
        public void onMapLongClick(double lat, double lon) {
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onMapLongClick(lat, lon);
            }
        }

        private void firePoiClickEvent(NPoiArray clickedPois, double anuLatitude, double anuLongitude) {
            if (mOnMapClickListener != null) {
                LinkedList<IPoi> iPois = new LinkedList<IPoi>();
                // An empty native array still results in onPoisClick, with an empty list.
                for (int i = 0; i < clickedPois.size(); i++) {
                    NMapPoi nMapPoi = clickedPois.getPoiAt(i);
                    iPois.add(
                            new PoiBuilder(
                                    AnuLocation.createLocationFromMercator(
                                            nMapPoi.getLocationX(),
                                            nMapPoi.getLocationY(),
                                            0)
                            )
                                    .setTitle(nMapPoi.getTitle())
                                    .setSubtitle(nMapPoi.getSubtitle())
                                    .setSubtitle2(nMapPoi.getSubtitle2())
                                    .setPoiImage(new PoiImage(0, PoiIcon.Companion.fromNativeImageSource(nMapPoi.getIconSource()), null))
                                    .setNote(nMapPoi.getNote())
                                    .setId(new BinaryPoiId(nMapPoi.getId()))
                                    .build()
                    );
                }
                mOnMapClickListener.onPoisClick(iPois, AnuLocation.createLocationFromWGS(anuLatitude, anuLongitude, 0));
            }
        }

        @Override
        public void onPoiClick(NPoiArray clickedPois, double anuLatitude, double anuLongitude) {
            firePoiClickEvent(clickedPois, anuLatitude, anuLongitude);
        }

        @Override
        public void onVoidClick(double anuLatitude, double anuLongitude) {
            if (mOnMapClickListener != null) {
                mOnMapClickListener.onVoidClick(AnuLocation.createLocationFromWGS(anuLatitude, anuLongitude, 0));
            }
        }

        public void onMapSpaceChanged() {
            // With no listeners registered, no message is posted at all.
            if (mOnMapSpaceChangedListeners.isEmpty()) {
                return;
            }
            // listeners are notified on the handler's thread
            Message message = mRenderStateHandler.obtainMessage();
            // RenderStateHandler runs a Runnable in msg.obj instead of switching on msg.what. The
            // map space info is read when the handler runs, not when the native side fired. All
            // listeners get that one snapshot.
            message.obj = new Runnable() {
                public void run() {
                    MapSpaceInfo mapSpaceInfo = getMapSpaceInfo();
                    for (OnMapSpaceChangedListener listener : mOnMapSpaceChangedListeners) {
                        listener.onMapSpaceChanged(mapSpaceInfo);
                    }
                }
            };
            mRenderStateHandler.sendMessage(message);
        }
    }

    static interface RenderListener {
        void onRenderStart();

        void onRenderStop();
    }
}
