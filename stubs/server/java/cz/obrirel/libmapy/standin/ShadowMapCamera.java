package cz.obrirel.libmapy.standin;

import android.os.Handler;
import android.os.Looper;

import cz.obrirel.libmapy.core.jni.GeoMath;
import cz.obrirel.libmapy.core.jni.NMapControl;
import cz.obrirel.libmapy.core.jni.NMapControlCore;
import cz.obrirel.libmapy.core.jni.NMapRender;
import cz.obrirel.libmapy.core.jni.datatype.Vector2d;
import cz.obrirel.libmapy.core.jni.datatype.Vector3d;
import cz.obrirel.libmapy.core.jni.mapobject.ArrowMapping;
import cz.obrirel.libmapy.core.jni.mapobject.FrameDescriptor;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.resource.NTexture;
import cz.obrirel.libmapy.location.AnuLocation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the camera of the native map engine, on top of ShadowNMapControl (which keeps no
 * camera). A test of a map screen adds it and its nested Core, Render, Vector2, Vector3, Geo and
 * TexturedObject with {@code @Config(shadows = ...)}. The engine then has a core (NMapControlCore) that keeps a
 * centre (mercator metres, as AnuLocation computes them), a scale (mercators per host pixel) and a
 * host size (the surface size NMapRender was given, divided by the density; 0 x 0 until then). It
 * draws nothing: camera moves and animations end at once, host pixels and mercators convert on a
 * flat north-up map, the scale stays between zoom 3 and 20 (zoom z = 2 pi R / (256 * 2^z)
 * mercators per pixel) and non-finite moves are ignored. After each move it reports the change to
 * the Java side as the engine does (NMapControl.onMapSpaceChanged, posted to the main thread). No
 * gesture processor: camera calls that need one (MapSpaceController.moveTo(AnuLocation), zoom
 * taps) do nothing.
 */
@Implements(NMapControl.class)
public class ShadowMapCamera extends ShadowNMapControl {

    private static final double WORLD = 2 * Math.PI * 6378137;

    @RealObject
    private NMapControl control;
    private NMapControlCore core;
    private NMapRender render;

    @Implementation
    @Override
    protected NMapControlCore getMapControl() {
        if (core == null) {
            core = new NMapControlCore();
            // a native object exists, so the Java side takes its connected paths
            ReflectionHelpers.setField(core, "address", 1L);
            ((Core) Shadow.extract(core)).control = control;
        }
        return core;
    }

    @Implementation
    @Override
    protected NMapRender getMapRender() {
        if (render == null) {
            render = super.getMapRender();
            ((Render) Shadow.extract(render)).core = Shadow.extract(getMapControl());
        }
        return render;
    }

    private static double mpp(double zoom) {
        return WORLD / 256 / Math.pow(2, zoom);
    }

    private static Vector2 v(Vector2d vector) {
        return Shadow.extract(vector);
    }

    @Implements(NMapControlCore.class)
    public static class Core {

        private NMapControl control;
        private double x, y;
        private double scale = mpp(16);
        private double width, height;

        private void move(double newX, double newY, double newScale) {
            if (!Double.isFinite(newX) || !Double.isFinite(newY) || !Double.isFinite(newScale) || newScale <= 0) {
                return;
            }
            x = newX;
            y = newY;
            scale = Math.max(mpp(20), Math.min(mpp(3), newScale));
            NMapControl reported = control;
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(reported, "onMapSpaceChanged"));
        }

        private double mapX(double hostX) {
            return x + (hostX - width / 2) * scale;
        }

        private double mapY(double hostY) {
            // host y grows down, mercator y grows north
            return y - (hostY - height / 2) * scale;
        }

        @Implementation
        protected void setMapPosition(Vector2d position) {
            move(v(position).x, v(position).y, scale);
        }

        @Implementation
        protected void setMapPositionAndMpp(Vector2d position, double mercatorsPerPixel) {
            move(v(position).x, v(position).y, mercatorsPerPixel);
        }

        @Implementation
        protected Vector2d getMapPosition() {
            return new Vector2d(x, y);
        }

        @Implementation
        protected double getMercatorsPerPixel() {
            return scale;
        }

        @Implementation
        protected void setMercatorsPerPixel(double mercatorsPerPixel) {
            move(x, y, mercatorsPerPixel);
        }

        @Implementation
        protected double getMinMercatorsPerPixel() {
            return mpp(20);
        }

        @Implementation
        protected double getMaxMercatorsPerPixel() {
            return mpp(3);
        }

        @Implementation
        protected void animToPosAndMercatorsPerPixel(Vector2d position, double mercatorsPerPixel, int duration) {
            move(v(position).x, v(position).y, mercatorsPerPixel);
        }

        @Implementation
        protected void animToPosition(Vector2d position, int duration) {
            move(v(position).x, v(position).y, scale);
        }

        @Implementation
        protected void mapPositionToHostPixel(Vector2d mapPos, Vector2d hostPixel) {
            v(hostPixel).x = width / 2 + (v(mapPos).x - x) / scale;
            v(hostPixel).y = height / 2 - (v(mapPos).y - y) / scale;
        }

        @Implementation
        protected void hostPixelToMapPosition(Vector2d hostPixel, Vector2d mapPos) {
            v(mapPos).x = mapX(v(hostPixel).x);
            v(mapPos).y = mapY(v(hostPixel).y);
        }

        @Implementation
        protected void hostPixelToMapPosition3d(Vector2d hostPixel, Vector3d mapPos) {
            hostPixelToMapPosition(hostPixel, 0, mapPos);
        }

        @Implementation
        protected void hostPixelToMapPosition(Vector2d hostPixel, double mercatorZ, Vector3d mapPos) {
            Vector3 out = Shadow.extract(mapPos);
            out.x = mapX(v(hostPixel).x);
            out.y = mapY(v(hostPixel).y);
            out.z = mercatorZ;
        }

        @Implementation
        protected Vector2d getHostSize() {
            return new Vector2d(width, height);
        }
    }

    /** The surface size reaches the core, in host pixels. */
    @Implements(NMapRender.class)
    public static class Render {

        private Core core;

        @Implementation
        protected void onSurfaceChanged(int width, int height) {
            float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
            core.width = width / density;
            core.height = height / density;
        }
    }

    @Implements(Vector2d.class)
    public static class Vector2 {

        double x, y;

        @Implementation
        protected void allocate(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Implementation
        protected double getX() {
            return x;
        }

        @Implementation
        protected double getY() {
            return y;
        }
    }

    /** Its x and y are those of Vector2. */
    @Implements(Vector3d.class)
    public static class Vector3 extends Vector2 {

        private double z;

        @Implementation
        protected void allocate(double x, double y, double z) {
            allocate(x, y);
            this.z = z;
        }

        // Robolectric takes only the methods a shadow class declares itself.
        @Implementation
        @Override
        protected double getX() {
            return super.getX();
        }

        @Implementation
        @Override
        protected double getY() {
            return super.getY();
        }

        @Implementation
        protected double getZ() {
            return z;
        }
    }

    /**
     * The engine creates the sprites it is given (ImageModule reads a null native object as "none
     * exists", and MapModule.enable expects one once the module is on the map).
     */
    @Implements(NTexturedObject.class)
    public static class TexturedObject {

        @RealObject
        private NTexturedObject object;

        @Implementation
        protected void allocate(Object bitmap, int mode, int omode, float density) {
            ReflectionHelpers.setField(object, "address", 1L);
        }

        @Implementation
        protected void allocate(NTexture texture, int mode, int omode, float density) {
            ReflectionHelpers.setField(object, "address", 1L);
        }

        @Implementation
        protected void allocate(NTexture texture, int mode, int omode, float density,
                                FrameDescriptor clipBuffer, ArrowMapping clipScale) {
            ReflectionHelpers.setField(object, "address", 1L);
        }
    }

    /** Web-mercator zoom, and WGS (x = longitude, y = latitude) as AnuLocation converts it. */
    @Implements(GeoMath.class)
    public static class Geo {

        @Implementation
        protected static double mercatorsPerPixelToFloatZoom(double mercatorsPerPixel) {
            return Math.log(WORLD / 256 / mercatorsPerPixel) / Math.log(2);
        }

        @Implementation
        protected static int mercatorsPerPixelToZoom(double mercatorsPerPixel) {
            return (int) Math.round(mercatorsPerPixelToFloatZoom(mercatorsPerPixel));
        }

        @Implementation
        protected static double zoomToMercatorsPerPixel(double z) {
            return mpp(z);
        }

        @Implementation
        protected static Vector2d mercatorToWGS(Vector2d mercator) {
            double[] wgs = AnuLocation.mercatorToWgs(v(mercator).x, v(mercator).y);
            return new Vector2d(wgs[1], wgs[0]);
        }

        @Implementation
        protected static Vector2d wgsToMercator(Vector2d wgs) {
            double[] mercator = AnuLocation.wgsToMercator(v(wgs).y, v(wgs).x);
            return new Vector2d(mercator[0], mercator[1]);
        }
    }
}
