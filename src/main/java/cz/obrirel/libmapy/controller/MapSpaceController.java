/*
 * Wraps the native map control and gesture processor for the Android side, converting between
 * device pixels, which the public pixel methods take and return, and the host units the native
 * calls use. Values going out are multiplied by the density, and values coming in are multiplied
 * by its inverse. connectMapControl must run first to hand over the native handles; until then,
 * and after disconnectMapControl, nearly every method returns a neutral default such as null, zero
 * or a fixed zoom instead of calling native code. Camera moves either start native animations or
 * Android animators kept by name, and most moves request a redraw. Native map-space changes are
 * forwarded as a fresh MapSpaceInfo to a listener list guarded by its own lock.
 */
package cz.obrirel.libmapy.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.RenderStateController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.GeoMath;
import cz.obrirel.libmapy.core.jni.GestureProcessor;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapControlCore;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.core.jni.datatype.Vector3d;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.util.RotateAnimationHelper;
import cz.obrirel.libmapy.util.RotateAnimationUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class MapSpaceController implements INativeController {

    /**
     * Duration passed to the native position animations started by the moveTo overloads.
     */
    private static final int DEFAULT_ANIM_DURATION = 300;
    /**
     * Upper bound that setTiltAngle clamps to; the lower bound is zero.
     */
    public static final double MAX_TILT_ANGLE = 65;
    private static final String LOGTAG = "MapSpaceController";

    private final float mDensity;
    /**
     * Cached reciprocal used to turn device pixels into host units by multiplying; at density 2,
     * device pixel 300 becomes host 150.
     */
    private final float mInvDensity;
    private final RenderStateController mRenderStateController;

    /**
     * Running Android animators keyed by name; only rotateTo adds here, under "rotation", and each
     * animator's listener removes its own entry when it ends.
     */
    private final HashMap<String, Animator> mAnimations = new HashMap<>();
    /**
     * Outside listeners for map-space changes; adding, removing and iterating all lock on this
     * list itself.
     */
    private final LinkedList<MapContext.OnMapSpaceChangedListener> mOnMapSpaceChangedListeners = new LinkedList<>();
    /**
     * Single native-side listener, registered on connect and cleared on disconnect, that fans each
     * change out to the list above.
     */
    private final OnMapSpaceChangeListener mNativeListener = new OnMapSpaceChangeListener();

    /**
     * Both handles are null until connectMapControl and again after disconnectMapControl, and
     * methods also check isNull before each native call.
     */
    private GestureProcessor mGestureProcessor;
    private NMapControlCore mMapControl;

    public MapSpaceController(float density, RenderStateController renderStateController) {
        this.mDensity = density;
        this.mInvDensity = 1.f / density;

        mRenderStateController = renderStateController;
    }

    public void addOnMapSpaceChangedListener(MapContext.OnMapSpaceChangedListener listener) {
        synchronized (mOnMapSpaceChangedListeners) {
            mOnMapSpaceChangedListeners.add(listener);
        }
    }

    /**
     * Forwards a zoom tap at the point converted to host units: a positive taps count goes to the
     * double-tap handler, and zero or negative goes to the two-finger-tap handler. Which way the
     * zoom goes is left to those native handlers.
     */
    public void animateZoom(float posX, float posY, int taps) {

        if (mGestureProcessor == null || mGestureProcessor.isNull()) {
            return;
        }

        if (taps > 0) {
            mGestureProcessor.onDoubleTap(new Vector2d(posX * mInvDensity, posY * mInvDensity));
        } else {
            mGestureProcessor.onTwoFingerTap(new Vector2d(posX * mInvDensity, posY * mInvDensity));
        }
    }

    /**
     * A viewport fits only if it is valid and no larger, in mercator units, than the host size
     * times the maximum mercators per pixel; while disconnected both limits are zero, so any
     * positive width or height fails.
     */
    public boolean canFitViewport(RectD viewport) {
        return viewport.isValid() && viewport.width() <= getMaxMercatorWidth() && viewport.height() <= getMaxMercatorHeight();
    }

    /**
     * Cancels each stored Android animator, then clears the map; native camera animations are
     * stopped separately by cancelCameraAnims.
     */
    public void cancelAnims() {

        Collection<Animator> anims = mAnimations.values();
        for (Animator anim : anims) {
            anim.cancel();
        }
        mAnimations.clear();
    }

    public void cancelCameraAnims() {

        if (mGestureProcessor != null && !mGestureProcessor.isNull()) {
            mGestureProcessor.stopAllAnimations();
        }
    }

    /**
     * Takes both native handles from the same core control and subscribes the forwarding listener;
     * the other methods do nothing beyond returning defaults until this has run.
     */
    @Override
    public void connectMapControl(NMapControl mapControl) {
        this.mGestureProcessor = mapControl.getMapControl().getGestureProcessor();
        this.mMapControl = mapControl.getMapControl();
        mapControl.setOnMapSpaceChangedListener(mNativeListener);
    }

    /**
     * Asks the native side for host pixels and scales them by the density, so at density 2 host
     * point (120, 80) comes back as (240, 160); returns a new two-element array [x, y], or null
     * when disconnected.
     */
    public double[] convertMercatorToPx(double x, double y) {

        if (mMapControl == null || mMapControl.isNull()) {
            return null;
        }
        Vector2d mercatorPos = new Vector2d(x, y);
        Vector2d screenPixelPosition = new Vector2d();

        mMapControl.mapPositionToHostPixel(mercatorPos, screenPixelPosition);

        final double[] result = new double[2];
        result[0] = screenPixelPosition.getX() * mDensity;
        result[1] = screenPixelPosition.getY() * mDensity;

        return result;
    }

    /**
     * Device pixels are divided down to host units before the native lookup, so at density 2 pixel
     * (300, 200) is looked up as host (150, 100); null when disconnected.
     */
    public Vector3d convertPxToMapPosition(double x, double y) {

        if (mMapControl == null || mMapControl.isNull()) {
            return null;
        }

        Vector2d hostPosition = new Vector2d(x * mInvDensity, y * mInvDensity);

        Vector3d result = new Vector3d();

        mMapControl.hostPixelToMapPosition3d(hostPosition, result);

        return result;
    }

    /**
     * Chains convertPxToMapPosition with a mercator-to-WGS conversion, keeping only x and y; null
     * when disconnected.
     */
    public Vector2d convertPxToWgs(double x, double y) {

        Vector3d mercatorPos = convertPxToMapPosition(x, y);

        if (mercatorPos != null) {
            Vector2d mercatorPos2d = new Vector2d(mercatorPos.getX(), mercatorPos.getY());
            return GeoMath.mercatorToWGS(mercatorPos2d);
        }
        return null;
    }

    /**
     * Unsubscribes first so no change callback arrives during teardown, then stops native and
     * Android animations while the handles are still set, because cancelCameraAnims needs the
     * gesture processor; only after that are the handles cleared.
     */
    @Override
    public void disconnectMapControl(NMapControl mapControl) {
        mapControl.setOnMapSpaceChangedListener(null);
        cancelCameraAnims();
        cancelAnims();

        mGestureProcessor = null;
        mMapControl = null;
    }

    public float getDensity() {
        return mDensity;
    }

    public Vector2d getMapPosition() {
        if (mMapControl == null || mMapControl.isNull()) {
            return null;
        }
        return mMapControl.getMapPosition();
    }

    /**
     * Builds a snapshot of the current camera: host size, visible mercator bounds, density,
     * integer and fractional zoom derived from mercators per pixel, that scale itself, heading and
     * tilt.
     */
    public MapSpaceInfo getMapSpaceInfo() {

        // When disconnected, a placeholder with zero size and bounds and fixed zoom values is
        // logged and returned instead of null, so callers always get an object.
        if (mMapControl == null || mMapControl.isNull()) {
            RectD mapSpaceValues = new RectD(0, 0, 0, 0);
            Log.w(LOGTAG, "Map space info request while map controller is not created!!!!!");
            return new MapSpaceInfo(0, 0, mapSpaceValues, mDensity, 16, 16.0f, mDensity, 0.0, 0.0);
        }

        Vector2d screenSize = mMapControl.getHostSize();

        // The whole host area, in host units, is converted as one viewport to get the visible
        // mercator bounds.
        RectD hostRect = new RectD(0, 0, screenSize.getX(), screenSize.getY());

        double mercatorsPerPx = mMapControl.getMercatorsPerPixel();

        // The casts truncate the host size, so 411.6 by 731.9 becomes 411 by 731.
        return new MapSpaceInfo((int) screenSize.getX(), (int) screenSize.getY(),
                viewportToMercators(hostRect), mDensity,
                GeoMath.mercatorsPerPixelToZoom(mercatorsPerPx),
                (float) GeoMath.mercatorsPerPixelToFloatZoom(mercatorsPerPx),
                (float) mercatorsPerPx, mMapControl.getHeadingAngle(), mMapControl.getTiltAngle());
    }

    /**
     * Host height times the maximum mercators per pixel, truncated to a long; a host height of 800
     * at 100 mercators per pixel gives 80000. Zero when disconnected.
     */
    public long getMaxMercatorHeight() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        Vector2d screenSize = mMapControl.getHostSize();

        return (long) (screenSize.getY() * mMapControl.getMaxMercatorsPerPixel());
    }

    /**
     * Width counterpart of getMaxMercatorHeight, using the host width.
     */
    public long getMaxMercatorWidth() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        Vector2d screenSize = mMapControl.getHostSize();

        return (long) (screenSize.getX() * mMapControl.getMaxMercatorsPerPixel());
    }

    public float getMaxMercatorsPerPx() {
        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        return (float) mMapControl.getMaxMercatorsPerPixel();
    }

    /**
     * The smallest mercators-per-pixel value is the most zoomed-in scale, so it yields the maximal
     * zoom level; 18 is returned when disconnected.
     */
    public int getMaximalZoom() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 18;
        }

        double minMercPerPixel = mMapControl.getMinMercatorsPerPixel();

        return GeoMath.mercatorsPerPixelToZoom(minMercPerPixel);
    }

    public double getMercatorsPerPx() {

        if (mMapControl != null) {
            return mMapControl.getMercatorsPerPixel();
        } else {
            return 0;
        }
    }

    public float getMinMercatorsPerPx() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        return (float)mMapControl.getMinMercatorsPerPixel();
    }

    /**
     * Mirror of getMaximalZoom: the largest mercators per pixel is the farthest-out scale and
     * yields the minimal zoom; 4 when disconnected.
     */
    public int getMinimalZoom() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 4;
        }
        double maxMercPerPixel = mMapControl.getMaxMercatorsPerPixel();

        return GeoMath.mercatorsPerPixelToZoom(maxMercPerPixel);
    }

    public double getRotation() {

        if (mMapControl != null) {
            return mMapControl.getHeadingAngle();
        } else {
            return 0;
        }
    }

    public double getTiltAngle() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        return mMapControl.getTiltAngle();
    }

    /**
     * Host height scaled back to device pixels; zero when disconnected, and getViewportWidth below
     * does the same for the width.
     */
    public double getViewportHeight() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        Vector2d screenSize = mMapControl.getHostSize();

        return screenSize.getY() * mDensity;
    }

    public double getViewportWidth() {

        if (mMapControl == null || mMapControl.isNull()) {
            return 0;
        }

        Vector2d screenSize = mMapControl.getHostSize();

        return screenSize.getX() * mDensity;
    }

    /**
     * Pans by a device-pixel offset by finding the map point at the screen centre minus the offset
     * and animating there. An offset of (100, 0) centres the point 100 pixels left of the current
     * centre, which shifts the content 100 pixels right.
     */
    public void moveByAnim(double relOffsetX, double relOffsetY) {

        if (mMapControl == null || mMapControl.isNull()) {
            return;
        }
        Vector2d hostSize = mMapControl.getHostSize();

        double hostX = hostSize.getX() * mDensity * 0.5;
        double hostY = hostSize.getY() * mDensity * 0.5;

        Vector3d mapMiddle = convertPxToMapPosition(hostX - relOffsetX, hostY - relOffsetY);

        if (mapMiddle != null) {
            moveTo(mapMiddle.getX(), mapMiddle.getY());
        }
    }

    /**
     * Animates to the location unless a zoom animation is running; in that case it sets the
     * position directly without stopping the zoom. Other native animations are stopped before a
     * new position animation starts, and a redraw is requested even when disconnected.
     */
    public void moveTo(AnuLocation location) {

        if (mMapControl != null && !mMapControl.isNull() &&
                mGestureProcessor != null && !mGestureProcessor.isNull()) {

            if (!mGestureProcessor.isZoomAnimationRunning()) {
                mGestureProcessor.stopAllAnimations();
                mMapControl.animToPosition(
                        new Vector2d(location.getMercatorX(), location.getMercatorY()), DEFAULT_ANIM_DURATION);
            } else {
                mMapControl.setMapPosition(new Vector2d(location.getMercatorX(), location.getMercatorY()));
            }
        }

        mRenderStateController.requestRenderDraw();
    }

    /**
     * Same decision as the location overload, using raw mercator coordinates.
     */
    public void moveTo(double mapX, double mapY) {

        if (mMapControl != null && !mMapControl.isNull() &&
                mGestureProcessor != null && !mGestureProcessor.isNull()) {

            if (!mGestureProcessor.isZoomAnimationRunning()) {
                mGestureProcessor.stopAllAnimations();
                mMapControl.animToPosition(
                        new Vector2d(mapX, mapY), DEFAULT_ANIM_DURATION);
            } else {
                mMapControl.setMapPosition(new Vector2d(mapX, mapY));
            }
        }

        mRenderStateController.requestRenderDraw();
    }

    /**
     * Animates position and scale together; unlike the two-argument overloads it neither stops
     * gesture animations nor checks for a running zoom, and it requests a redraw only when
     * connected.
     */
    public void moveTo(double mapX, double mapY, float mercatorsPerPx) {
        if (mMapControl != null && !mMapControl.isNull()) {
            Vector2d position = new Vector2d(mapX, mapY);
            mMapControl.animToPosAndMercatorsPerPixel(position, mercatorsPerPx, DEFAULT_ANIM_DURATION);
            mRenderStateController.requestRenderDraw();
        }
    }

    public void moveTo(AnuLocation location, float mercatorsPerPx) {
        if (mMapControl != null && !mMapControl.isNull()) {
            Vector2d position = new Vector2d(location.getMercatorX(), location.getMercatorY());
            mMapControl.animToPosAndMercatorsPerPixel(position, mercatorsPerPx, DEFAULT_ANIM_DURATION);
            mRenderStateController.requestRenderDraw();
        }
    }

    /**
     * Moves to the location at the given scale while shifting it away from the screen centre
     * according to the region of interest. The map point under the shifted pixel becomes the
     * target. Does nothing while disconnected, because convertMercatorToPx then returns null.
     */
    public void moveTo(AnuLocation location, float mercatorsPerPx, RectD roi) {

        MapSpaceInfo spaceInfo = getMapSpaceInfo();

        double locationX = location.getMercatorX();
        double locationY = location.getMercatorY();

        double[] locationPos = convertMercatorToPx(locationX, locationY);

        if (locationPos != null) {

            // The divisor equals the value from getMetersPerPx divided by the requested scale; for
            // 10 and 20 it is 0.5, so offsets below are doubled.
            double currentVisibleHalfWorldWidth = spaceInfo.getMetersPerPx();
            double targetVisibleHalfWorldWidth = currentVisibleHalfWorldWidth / mercatorsPerPx;

            // Left minus right and bottom minus top: a roi from 100 to 300 horizontally gives
            // -200, which at divisor 0.5 shifts the pixel by -400.
            double offsetX = roi.left - roi.right;
            double offsetY = roi.bottom - roi.top;

            double centeredPxX = locationPos[0] + offsetX / targetVisibleHalfWorldWidth;
            // The vertical shift is halved after scaling, so -200 at divisor 0.5 moves it by -200
            // rather than -400.
            double centeredPxY = locationPos[1] + offsetY / targetVisibleHalfWorldWidth * 0.5;

            Vector2d targetLocation = convertPxToWgs(centeredPxX, centeredPxY);

            // convertPxToWgs gives longitude in x and latitude in y.
            moveTo(AnuLocation.createLocationFromWGS(targetLocation.getY(), targetLocation.getX(), 0), mercatorsPerPx);
        }
    }

    public void removeOnMapSpaceChangedListener(MapContext.OnMapSpaceChangedListener listener) {
        synchronized (mOnMapSpaceChangedListeners) {
            mOnMapSpaceChangedListeners.remove(listener);
        }
    }

    /**
     * Replaces any earlier rotation animator with an Android float animation on a
     * RotateAnimationHelper property named "rotation". It runs from the current heading to that
     * heading plus the difference returned by getMinAngleDifference, rather than to endAngle
     * directly. Returns the new animator, or null when disconnected; the old animator is cancelled
     * in both cases.
     */
    public Animator rotateTo(double endAngle, int duration) {
        Animator rotationAnim = mAnimations.get("rotation");

        if (rotationAnim != null) {
            rotationAnim.cancel();
            // Cleared so that null is returned when no new animator is created below.
            rotationAnim = null;
        }

        if (mMapControl != null && !mMapControl.isNull()) {
            double currentAng = mMapControl.getHeadingAngle();

            RotateAnimationHelper animHelper = new RotateAnimationHelper(this);

            double diff = RotateAnimationUtils.getMinAngleDifference(currentAng, endAngle);

            rotationAnim = ObjectAnimator.ofFloat(animHelper, "rotation", (float) currentAng, (float) (currentAng + diff));
            rotationAnim.setDuration(duration);

            // The listener locks rendering on start and, on end, unlocks it and removes the
            // "rotation" entry.
            rotationAnim.addListener(new MapAnimationListener("rotation"));
            rotationAnim.start();

            mAnimations.put("rotation", rotationAnim);
        }

        return rotationAnim;
    }

    /**
     * Stops native camera animations before the handle check, then sets the position without
     * animation and without requesting a redraw.
     */
    public void setLocation(AnuLocation location) {

        NMapControlCore mapControl = mMapControl;
        cancelCameraAnims();

        if (mapControl == null || mapControl.isNull()) {
            return;
        }

        mapControl.setMapPosition(new Vector2d(location.getMercatorX(), location.getMercatorY()));

    }

    /**
     * Same as setLocation, using raw mercator coordinates.
     */
    public void setMapPosition(double mercatorX, double mercatorY) {

        NMapControlCore mapControl = mMapControl;
        cancelCameraAnims();

        if (mapControl == null || mapControl.isNull()) {
            return;
        }

        mapControl.setMapPosition(new Vector2d(mercatorX, mercatorY));

    }

    /**
     * Sets the scale directly, without stopping running camera animations and without requesting a
     * redraw.
     */
    public void setMercatorsPerPx(float mercatorsPerPx) {

        if (mMapControl != null && !mMapControl.isNull()) {
            mMapControl.setMercatorsPerPixel(mercatorsPerPx);
        }
    }

    /**
     * Stops native camera animations first, then sets the heading; Android animators in
     * mAnimations are not cancelled here.
     */
    public void setRotation(double rotation) {

        cancelCameraAnims();

        if (mMapControl != null && !mMapControl.isNull()) {
            mMapControl.setHeadingAngle(rotation);
        }
    }

    /**
     * Clamps to the range 0 to MAX_TILT_ANGLE, so 80 becomes 65 and -5 becomes 0; the clamp runs
     * even when disconnected, though nothing is applied then.
     */
    public void setTiltAngle(double tilt) {

        if (tilt > MAX_TILT_ANGLE) {
            tilt = MAX_TILT_ANGLE;
        } else if (tilt < 0) {
            tilt = 0;
        }

        if (mMapControl != null && !mMapControl.isNull()) {
            mMapControl.setTiltAngle(tilt);
        }
    }

    /**
     * Fits a mercator viewport into the screen minus device-pixel insets, start and end for U
     * horizontally and V vertically. The result is animated with a new scale equal to the value
     * from getMetersPerPx divided by the fit factor.
     */
    public void showViewportSpace(RectD viewport, float startPixelU, float startPixelV, float endPixelU, float endPixelV) {
        if (mMapControl != null && !mMapControl.isNull()) {
            MapSpaceInfo spaceInfo = getMapSpaceInfo();

            Vector2d screenSize = mMapControl.getHostSize();

            Vector3d centerPos = convertPxToMapPosition(screenSize.getX() * mDensity / 2.f, screenSize.getY() * mDensity / 2.f);

            double visibleMapWidth = screenSize.getX() * mDensity - startPixelU - endPixelU;
            double visibleMapHeight = screenSize.getY() * mDensity - startPixelV - endPixelV;

            // A screen 1080 device pixels wide with insets 40 and 40 leaves 1000; for a viewport
            // 5000 wide that gives 0.2, and the smaller of the two axis ratios wins so both axes
            // fit.
            double newMapZoom = Math.min(visibleMapWidth / viewport.width(), visibleMapHeight / viewport.height());

            // Unequal insets shift the centre by half their difference in viewport units: insets
            // 100 and 300 at factor 0.2 give 200 / 0.2 = 1000, so the centre moves by 500.
            double offsetX = (endPixelU - startPixelU) / newMapZoom;
            double offsetY = (endPixelV - startPixelV) / newMapZoom;

            double newMapCenterX = viewport.centerX() + offsetX * 0.5;
            double newMapCenterY = viewport.centerY() + offsetY * 0.5;

            // The current screen centre's third coordinate is passed as the altitude for this
            // lookup.
            Vector3d newMapCenter = convertPxToMapPosition(newMapCenterX, newMapCenterY, centerPos.getZ());

            if (newMapCenter != null) {

                float newZoom = (float) (spaceInfo.getMetersPerPx() / newMapZoom);
                moveTo(newMapCenter.getX(), newMapCenter.getY(), newZoom);
            }
        }
    }

    /**
     * Converts the fling velocity from device pixels to host units and hands it to the gesture
     * processor as the end of a manipulation, together with maxMovementTransparency.
     */
    public void startKineticMove(float velX, float velY, float maxMovementTransparency) {

        if (mGestureProcessor != null && !mGestureProcessor.isNull()) {
            mGestureProcessor.manipulationCompleted(new Vector2d(velX * mInvDensity, velY * mInvDensity), maxMovementTransparency);
        }
    }

    /**
     * Returns the smallest mercator rectangle containing all four projected corners; with rotation
     * or tilt these need not stay axis-aligned, so each edge takes the min or max over all four.
     * Corners go to the native call without density scaling, and getMapSpaceInfo passes the host
     * rectangle. Returns an empty RectD when disconnected.
     */
    public RectD viewportToMercators(RectD viewport) {

        if (mMapControl == null || mMapControl.isNull()) {
            return new RectD();
        }

        Vector2d topLeftCorner = new Vector2d(viewport.left, viewport.top);
        Vector2d botLeftCorner = new Vector2d(viewport.left, viewport.bottom);
        Vector2d topRightCorner = new Vector2d(viewport.right, viewport.top);
        Vector2d bottRightCorner = new Vector2d(viewport.right, viewport.bottom);


        Vector2d targetTopLeftCorner = new Vector2d();
        Vector2d targetBotLeftCorner = new Vector2d();
        Vector2d targetTopRightCorner = new Vector2d();
        Vector2d targetBottRightCorner = new Vector2d();

        mMapControl.hostPixelToMapPosition(topLeftCorner, targetTopLeftCorner);
        mMapControl.hostPixelToMapPosition(botLeftCorner, targetBotLeftCorner);
        mMapControl.hostPixelToMapPosition(topRightCorner, targetTopRightCorner);
        mMapControl.hostPixelToMapPosition(bottRightCorner, targetBottRightCorner);

        double mercLeft = Math.min(Math.min(targetTopLeftCorner.getX(), targetBotLeftCorner.getX()), Math.min(targetTopRightCorner.getX(), targetBottRightCorner.getX()));
        double mercTop = Math.min(Math.min(targetTopLeftCorner.getY(), targetBotLeftCorner.getY()), Math.min(targetTopRightCorner.getY(), targetBottRightCorner.getY()));

        double mercRight = Math.max(Math.max(targetTopLeftCorner.getX(), targetBotLeftCorner.getX()), Math.max(targetTopRightCorner.getX(), targetBottRightCorner.getX()));
        double mercBottom = Math.max(Math.max(targetTopLeftCorner.getY(), targetBotLeftCorner.getY()), Math.max(targetTopRightCorner.getY(), targetBottRightCorner.getY()));

        return new RectD(mercLeft, mercTop, mercRight, mercBottom);
    }

    /**
     * After stopping native camera animations, jumps to the location and sets the scale converted
     * from the integer zoom level.
     */
    public void setLocation(AnuLocation location, int zoom) {
        NMapControlCore mapControl = mMapControl;
        cancelCameraAnims();

        if (mapControl == null || mapControl.isNull()) {
            return;
        }

        mapControl.setMapPosition(new Vector2d(location.getMercatorX(), location.getMercatorY()));
        mapControl.setMercatorsPerPixel(GeoMath.zoomToMercatorsPerPixel(zoom));
    }

    /**
     * Pixels must be scaled to device pixels.
     */
    public Vector3d convertPxToMapPosition(double x, double y, double altitude) {

        if (mMapControl == null || mMapControl.isNull()) {
            return null;
        }

        // Divided by the density as in the two-argument overload, then resolved by the native call
        // at the given altitude.
        Vector2d hostPosition = new Vector2d(x * mInvDensity, y * mInvDensity);

        Vector3d result = new Vector3d();

        mMapControl.hostPixelToMapPosition(hostPosition, altitude, result);

        return result;
    }

    /**
     * Brackets each Android map animation with render lock and unlock calls and removes the
     * animator from mAnimations under the name it was created with.
     */
    private class MapAnimationListener implements Animator.AnimatorListener {

        private String mAnimType;

        private MapAnimationListener(String animationType) {
            this.mAnimType = animationType;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Locks render drawing until the animation ends and asks for a frame at once.
            mRenderStateController.lockRenderDraw();
            mRenderStateController.requestRenderDraw();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Android calls onAnimationEnd after onAnimationCancel as well, so a cancelled
            // animator also unlocks and drops its entry here.
            mRenderStateController.unlockRenderDraw();
            mAnimations.remove(mAnimType);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Bridges the native change callback to the outside listeners, building one MapSpaceInfo per
     * change and passing the same object to each listener.
     */
    private class OnMapSpaceChangeListener implements NMapControl.OnMapSpaceChangedListener {
        @Override
        public void onMapSpaceChanged() {

            // Skips building the snapshot, which takes several native calls, when nobody is
            // listening; this check is made outside the lock.
            if (mOnMapSpaceChangedListeners.isEmpty()) {
                return;
            }
            // The snapshot is built before the lock is taken, so only the iteration runs while the
            // list is held.
            MapSpaceInfo spaceInfo = getMapSpaceInfo();
            synchronized (mOnMapSpaceChangedListeners) {
                for (MapContext.OnMapSpaceChangedListener listener : mOnMapSpaceChangedListeners) {
                    listener.onMapSpaceChanged(spaceInfo);
                }
            }
        }
    }
}
