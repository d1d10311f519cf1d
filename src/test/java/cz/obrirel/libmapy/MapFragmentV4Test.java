/*
 * Runs MapFragmentV4 inside a Robolectric FragmentActivity, with the map engine replaced as the
 * class comment says. Each test starts with the fragment added and the main looper idled. One test
 * drives camera calls and the activity lifecycle and checks the map context state. The other feeds
 * a two-finger touch to the map view and reads back what the interaction listener reports. Both
 * tests destroy the activity at the end.
 */
package cz.obrirel.libmapy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.util.BaseMapInteractionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The map under the engine stand-in (robolectric.properties: instrumented bindings, ShadowNMapControl).
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentV4Test {

    private ActivityController<FragmentActivity> activity;
    private MapFragmentV4 fragment;

    @Before
    public void startMapFragment() {
        // a device always has one; Robolectric's settings start empty
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new MapFragmentV4();
        // commitNow attaches the fragment synchronously, so its view exists before the looper is
        // idled.
        activity.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Idling runs the work the fragment posted to the main thread during start-up, before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapStartsResumesAndPausesAndTakesCameraCalls() {
        assertTrue(SznMaps.isNativeLibrariesLoaded());
        MapContext map = fragment.getMapContext();
        // After setup the map context is Resumed, matching the resumed activity.
        assertEquals(MapContext.MapContextState.Resumed, map.getMapContextState().getValue());

        MapSpaceController space = map.getMapSpaceController();
        space.setLocation(AnuLocation.createLocationFromWGS(50.08, 14.42, 0));
        space.moveTo(AnuLocation.createLocationFromWGS(50.1, 14.5, 0), 2f, new RectD(0, 0, 100, 100));
        space.setMercatorsPerPx(2f);
        space.animateZoom(10, 10, 1);
        space.rotateTo(90, 300);
        space.setTiltAngle(80);
        assertNotNull(space.getMapSpaceInfo());
        map.getStyleSetController().setDefaultStyleSet();

        // Pausing and stopping, then idling, makes the state change posted to the looper visible.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MapContext.MapContextState.Paused, map.getMapContextState().getValue());
        activity.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After resume the context is fetched from the fragment again rather than reusing map.
        assertEquals(MapContext.MapContextState.Resumed, fragment.getMapContext().getMapContextState().getValue());
        activity.pause().stop().destroy();
    }

    @Test
    public void twoFingersReportTheirPointsAndDistance() {
        MapView view = fragment.getMapView();
        // The listener stores start x, start y, end x, end y and distance, in that order.
        double[] measured = new double[5];
        view.setOnMapInteractionListener(new BaseMapInteractionListener() {
            @Override
            public void onDistanceMeasured(double startX, double startY, double endX, double endY, double distance) {
                measured[0] = startX;
                measured[1] = startY;
                measured[2] = endX;
                measured[3] = endY;
                measured[4] = distance;
            }
        });

        long t = SystemClock.uptimeMillis();
        // The first finger goes down at (100,100).
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[0].y = 100;
        at[1].x = 100;
        at[1].y = 400;
        // The second pointer goes down: pointer index 1 in the action bits, with two pointers, ids
        // 0 and 1, at (100,100) and (100,400).
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));

        // The reported points are the two fingers, and the distance is 400 − 100 = 300 because x
        // is the same.
        assertArrayEquals(new double[]{100, 100, 100, 400, 300}, measured, 1e-9);
        activity.pause().stop().destroy();
    }
}
