/*
 * Drives three map screens under Robolectric with shadowed map engine classes and a Geocoder
 * shadow, then checks where the map camera ends up and what each screen shows. The helpers idle or
 * poll the main looper, find the map fragment by its "map" tag, and replay the surface callback
 * that a GL thread would make. They also project a journey's geometry to pixels to test that it
 * fits above the card pager. The results-map test fetches the journeys itself first, opens the
 * screen on index 1, waits for geometry and swipes to index 2. The picker test moves the camera
 * and waits for the reverse-geocoded street before pressing done.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.exceptions.JourneySearchTask;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.MapRender;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.standin.ShadowMapCamera;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The results map, the place picker and the stop map under the map engine stand-in with its
 * camera (ShadowMapCamera), the journeys and their geometry from the stand-in server, and a street
 * geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "cs", shadows = {ShadowMapCamera.class,
        ShadowMapCamera.Core.class, ShadowMapCamera.Render.class, ShadowMapCamera.Vector2.class,
        ShadowMapCamera.Vector3.class, ShadowMapCamera.Geo.class, ShadowMapCamera.TexturedObject.class,
        MapScreensTest.StreetGeocoder.class})
public class MapScreensTest {

    // Turns the fixed local departure time of the results-map search into epoch millis, so the
    // instant does not depend on the machine's zone.
    private static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");

    // Start and end of the results-map search and of the picker. NARODNI_DIVADLO's coordinates
    // equal the first geocoder point, so the picker opens on a point that has a street.
    private static final Place NARODNI_DIVADLO = new Place(null, 50.0812, 14.4133, 103, "Národní divadlo", "Praha", null, Place.Type.TRAM, "pubt");
    private static final Place SMICHOVSKE_NADRAZI = new Place(null, 50.0608, 14.4088, 102, "Smíchovské nádraží", "Praha", null, Place.Type.TRAM, "pubt");

    /** Answers with the street of a known point within 100 m, as a device geocoder would. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {

        /**
         * Parallel arrays: STREETS[i] is the address answered for POINTS[i]. The second point is
         * where the picker test moves the map.
         */
        private static final double[][] POINTS = {{50.0812, 14.4133}, {50.0755, 14.4378}};
        private static final String[] STREETS = {"Národní 2, Praha 1", "Vinohradská 8, Praha 2"};

        /**
         * Replaces Geocoder.getFromLocation and returns the first known point within 100 m as a
         * one-line Address, or an empty list. At most one address comes back, whatever maxResults
         * is. For example, (50.0755, 14.4378) is 0 m from the second point and gives "Vinohradská
         * 8, Praha 2".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int maxResults) {
            for (int i = 0; i < POINTS.length; i++) {
                // The two points are about 1.86 km apart (about 634 m north-south and 1.75 km
                // east-west), so at most one can match.
                if (metres(lat, lon, POINTS[i][0], POINTS[i][1]) < 100) {
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, STREETS[i]);
                    return Collections.singletonList(address);
                }
            }
            return Collections.emptyList();
        }
    }

    // Equirectangular estimate. It takes the latitude difference in radians and the longitude
    // difference in radians scaled by the cosine of the first latitude, then multiplies their
    // Euclidean length by the 6,371,000 m Earth radius. For example, 0.001° of latitude gives
    // about 111 m, just outside the geocoder's 100 m radius.
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians(lat1));
        return 6371000 * Math.hypot(dLat, dLon);
    }

    @Before
    public void deviceId() {
        // a device always has one; Robolectric's settings start empty (the map library reads it)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    // Runs the main-looper tasks that are due now, without advancing the looper clock.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Polls up to 400 rounds. Each round sleeps 25 ms of real time so background work such as
    // server calls and geocoding can progress, then advances the looper clock by 100 ms so posted
    // and delayed callbacks run. That allows about 10 s of real time and 40 s of looper time.
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checks once more so a condition that became true in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static MapFragmentV4 map(AppCompatActivity activity) {
        // findFragmentByTag gives null when no fragment has the tag, and callers would then fail
        // on the null.
        return (MapFragmentV4) activity.getSupportFragmentManager().findFragmentByTag("map");
    }

    private static MapSpaceInfo camera(AppCompatActivity activity) {
        // The camera state: latitude, longitude and zoom, which the tests assert on.
        return map(activity).getMapContext().getMapSpaceController().getMapSpaceInfo();
    }

    /** What the GL thread does when the map's surface appears; Robolectric runs none. */
    private static void surfaceAppears(MapFragmentV4 map) {
        // The renderer is reached through reflection. It then gets the view's laid-out size as its
        // surface size; the GL argument is null.
        MapRender render = ReflectionHelpers.callInstanceMethod(map.getMapContext(), "getRender");
        render.onSurfaceChanged(null, map.getView().getWidth(), map.getView().getHeight());
        // Runs whatever the surface callback posted to the main thread.
        idle();
    }

    /** The page the pager shows now. */
    private static View currentCard(ViewPager pager) {
        // Checks only the page views the pager has attached. It relies on the adapter's
        // getItemPosition returning the page index for a view, which is then matched against the
        // current item.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View card = pager.getChildAt(i);
            if (pager.getAdapter().getItemPosition(card) == pager.getCurrentItem()) {
                return card;
            }
        }
        throw new AssertionError("no card shown");
    }

    // Sends a horizontal drag: DOWN at fromX, ten MOVEs 10 ms apart at evenly spaced x, and UP at
    // toX after 110 ms, all at height y. For example, from 800 to 100 the moves land at 730, 660,
    // …, 100. The event times let the pager compute a swipe velocity.
    private static void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Every point of the journey is on the map, above the cards. */
    private static boolean fits(ResultsMapActivity activity, Journey journey) {
        MapSpaceController space = map(activity).getMapContext().getMapSpaceController();
        View map = map(activity).getView();
        View pager = activity.findViewById(R.id.pager);
        // Each point goes from WGS-84 to Mercator and then to map pixels. It must lie within the
        // map view's width and between its top and the pager's top.
        for (Point p : journey.getGeometry()) {
            AnuLocation point = AnuLocation.createLocationFromWGS(p.lat, p.lon, 0);
            double[] px = space.convertMercatorToPx(point.getMercatorX(), point.getMercatorY());
            if (px[0] < 0 || px[0] > map.getWidth() || px[1] < 0 || px[1] > pager.getTop()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void resultsMapOpensOnTheChosenJourneyAndSwipingShowsTheNext() throws Exception {
        // The journeys are fetched before the screen opens, so the test knows which journey each
        // page should hold.
        SearchOptions options = new SearchOptions(NARODNI_DIVADLO, SMICHOVSKE_NADRAZI,
                LocalDate.of(2030, 6, 3).atTime(7, 0).atZone(PRAGUE).toInstant().toEpochMilli(), true);
        ArrayList<Journey> journeys = new ArrayList<>(new JourneySearchTask(options).getResult());
        // At least three are needed, so that indexes 1 and 2 both exist for the opening page and
        // the swipe.
        assertTrue(journeys.size() >= 3);

        // The last argument, 1, is the index of the journey the screen opens on, which the next
        // assertions check.
        ResultsMapActivity activity = Robolectric.buildActivity(ResultsMapActivity.class,
                ResultsMapActivity.ResultsIntents.createIntent(journeys, options, 1)).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The surface size is given after setup and idle, so the map view already has its laid-out
        // width and height.
        surfaceAppears(map(activity));

        assertEquals(1, pager.getCurrentItem());
        assertTrue(currentCard(pager).getHeight() > 0);
        Journey shown = (Journey) currentCard(pager).getTag();
        // Departure times are compared because the card's tag is the screen's own Journey object,
        // into which geometry is loaded later.
        assertEquals(journeys.get(1).getDepartureTime(), shown.getDepartureTime());
        // its geometry comes from the server, and the map fits it
        await(() -> shown.getGeometry() != null && !shown.getGeometry().isEmpty() && fits(activity, shown));

        // The drag runs across the centre of the leaves_in view. Its window y is converted into
        // pager coordinates by subtracting the pager's window y.
        View times = currentCard(pager).findViewById(R.id.leaves_in);
        int[] at = new int[2];
        times.getLocationInWindow(at);
        int[] pagerAt = new int[2];
        pager.getLocationInWindow(pagerAt);
        // Swiping left across 70 % of the width, from 80 % to 10 %, moves to the next page.
        drag(pager, pager.getWidth() * 0.8f, pager.getWidth() * 0.1f, at[1] - pagerAt[1] + times.getHeight() / 2f);
        idle();

        assertEquals(2, pager.getCurrentItem());
        Journey next = (Journey) currentCard(pager).getTag();
        assertEquals(journeys.get(2).getDepartureTime(), next.getDepartureTime());
        // Only loading is checked for the next journey's geometry, not whether it fits.
        await(() -> next.getGeometry() != null && !next.getGeometry().isEmpty());
    }

    @Test
    public void pickerReturnsThePlaceAtTheMapCentreWithItsStreetName() throws Exception {
        // Opens the picker for the start field, with the current start and end places.
        Intent intent = MapSelectActivity.StartEndViaIntent.createIntent(RuntimeEnvironment.getApplication(),
                StartEndVia.START, NARODNI_DIVADLO, SMICHOVSKE_NADRAZI);
        MapSelectActivity activity = Robolectric.buildActivity(MapSelectActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.place_name);

        // the map opens on the start, and its street is looked up
        await(() -> name.getText().toString().equals("Národní 2, Praha 1"));
        // 1e-4 degrees is about 11 m of latitude.
        assertEquals(50.0812, camera(activity).getLat(), 1e-4);
        assertEquals(14.4133, camera(activity).getLon(), 1e-4);

        // the user moves the map
        map(activity).getMapContext().getMapSpaceController().setLocation(AnuLocation.createLocationFromWGS(50.0755, 14.4378, 0));
        // The label changes only once the new centre has been reverse-geocoded, hence the wait.
        await(() -> name.getText().toString().equals("Vinohradská 8, Praha 2"));
        activity.findViewById(R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned place has the street as its name and the map centre's coordinates.
        Place place = MapSelectActivity.SelectedPlaceIntent.getPlace(shadowOf(activity).getResultIntent());
        assertEquals("Vinohradská 8, Praha 2", place.getName());
        assertEquals(50.0755, place.getLat(), 1e-4);
        assertEquals(14.4378, place.getLon(), 1e-4);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopMapOpensCentredOnTheStop() {
        // Opens the stop map with the stop's name and coordinates.
        Intent intent = MapStopActivity.StopIntent.createIntent(RuntimeEnvironment.getApplication(), "Anděl", 50.0706, 14.4036);
        MapStopActivity activity = Robolectric.buildActivity(MapStopActivity.class, intent).setup().get();
        idle();

        assertEquals("Anděl", activity.getSupportActionBar().getTitle().toString());
        MapSpaceInfo camera = camera(activity);
        assertEquals(50.0706, camera.getLat(), 1e-4);
        assertEquals(14.4036, camera.getLon(), 1e-4);
        // A stop opens at zoom level 16.
        assertEquals(16, camera.getZoom());
        assertNotNull(map(activity).getView());
    }
}
