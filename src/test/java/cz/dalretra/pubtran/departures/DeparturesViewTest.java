/*
 * Tests DeparturesView inside MainActivity, which shows next departures for searches from the
 * user's search history. Each test seeds history through SearchHistoryDao and feeds location
 * fixes, either through Robolectric's shadow LocationManager or straight to onLocationChanged. It
 * then checks the view's visibility, rows and departure items after the lookup has answered. The
 * first test follows the data from history and a precise fix to rows, items and then
 * JourneyActivity. The second checks that a lookup for an earlier location is not shown after a
 * far move. Departures load through AsyncTask's thread pool, so MainLooper.waitFor polls until the
 * views reflect the answer.
 */
package cz.dalretra.pubtran.departures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.SearchHistoryDao;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.activity.MainActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.testing.MainLooper;
import cz.telsavan.location.AnuLocation;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start screen's next departures against the stand-in server: near Beroun station the user
 * searched Beroun → Beroun, Plzeňská three times (bus B1 every 20 min) and Beroun → Smíchovské
 * nádraží once; a search from Prague is too far away. The fixes come from the platform location
 * manager, as on a device without Play services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class DeparturesViewTest {

    /**
     * Beroun and Plzeňská lie under a kilometre apart, while Smíchovské nádraží and Anděl are in
     * Prague, tens of kilometres east.
     */
    private static final Place BEROUN = new Place(null, 49.9596, 14.0752, 201, "Beroun", "Beroun", null, Place.Type.BUS, "pubt");
    private static final Place PLZENSKA = new Place(null, 49.9618, 14.0640, 203, "Beroun, Plzeňská", "Beroun", null, Place.Type.BUS, "pubt");
    private static final Place SMICHOV = new Place(null, 50.0608, 14.4088, 102, "Smíchovské nádraží", "Praha", null, Place.Type.TRAIN, "pubt");
    private static final Place ANDEL = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubt");

    /**
     * Accuracy is in metres and is what separates the ignored last known fix (500) from the
     * accepted one (20) in the first test.
     */
    private static Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void showsNextDeparturesOfTheHabitualSearchNearTheUser() {
        long now = System.currentTimeMillis();
        // Three entries for the same pair at now, now - 1000 and now - 2000 ms, so this search
        // counts three times in history.
        for (int i = 0; i < 3; i++) {
            SearchHistoryDao.get().addEntry(BEROUN, PLZENSKA, now - i * 1000);
        }
        // The Beroun → Smíchovské nádraží pair is searched only once, and the Anděl search starts
        // in Prague, too far from the fix.
        SearchHistoryDao.get().addEntry(BEROUN, SMICHOV, now);
        SearchHistoryDao.get().addEntry(ANDEL, SMICHOV, now);

        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted so the activity may register for updates with the platform
        // location manager.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // An inaccurate last known fix starts nothing.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(49.9598, 14.0750, 500));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.departures_container);
        DeparturesView departures = (DeparturesView) container.findViewWithTag("departures");
        // Hidden until an accepted fix arrives.
        assertEquals(View.GONE, departures.getVisibility());

        // Delivers the 20 m fix to the listeners registered on the location manager, and the idle
        // that follows runs what they posted.
        shadowOf(locationManager).simulateLocation(fix(49.9598, 14.0750, 20));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = departures.findViewById(R.id.rows);
        assertEquals(View.VISIBLE, departures.getVisibility());
        // One row: the second search near here was made only once.
        assertEquals(1, rows.getChildCount());
        // The row title is built from the start and end place names.
        assertEquals("Z Beroun do Beroun, Plzeňská", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());

        ViewGroup items = rows.getChildAt(0).findViewById(R.id.items);
        // The row is laid out before its departures arrive, so filled-in vehicle symbol text on
        // the first item shows that the answer has been rendered.
        MainLooper.waitFor("departures", () -> ((TextView) items.getChildAt(0).findViewById(R.id.vehicle_symbol)).getText().length() > 0);
        // A row shows at least one and at most four departures.
        assertTrue(items.getChildCount() > 0 && items.getChildCount() <= 4);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            assertEquals("B1", ((TextView) item.findViewById(R.id.vehicle_symbol)).getText().toString());
            // "5 min" or "13:05", without the preposition ("za", "v", "ve").
            String time = ((TextView) item.findViewById(R.id.time_to_departure)).getText().toString();
            // The first alternative allows an optional space before "<1 min", the second anything
            // starting with a digit such as "5 min" or "13:05", and the third a word before a one-
            // or two-digit hour clock time.
            assertTrue(time, time.matches("\\s?<1 min|\\d.*|.* \\d{1,2}:\\d{2}"));
        }

        // A tap opens the journey.
        items.getChildAt(0).performClick();
        // A plain start, not one for a result, unlike the screens the search form opens.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JourneyActivity.class.getName(), started.getComponent().getClassName());
        Journey journey = started.getParcelableExtra("journey");
        assertEquals("B1", journey.getRide(0).getName());
        // The opened journey departs no earlier than the moment the test began.
        assertTrue(journey.getDepartureTime() >= now);
        JourneyActivity detail = Robolectric.buildActivity(JourneyActivity.class, started).setup().get();
        // The detail screen also loads asynchronously; its pinned view existing shows it has
        // finished.
        MainLooper.waitFor("journey detail", () -> detail.findViewById(R.id.pinned) != null);
    }

    @Test
    public void aMoveFarAwayWhileDeparturesLoadDropsTheirResults() {
        // A single entry is enough here, since the test checks only that the answer is dropped.
        SearchHistoryDao.get().addEntry(BEROUN, PLZENSKA, System.currentTimeMillis());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.departures_container);
        DeparturesView departures = (DeparturesView) container.findViewWithTag("departures");

        // The search from Beroun starts; before it answers the user is in Brno, where none starts.
        departures.onLocationChanged(new AnuLocation(fix(49.9598, 14.0750, 20)));
        departures.onLocationChanged(new AnuLocation(fix(49.1951, 16.6068, 20)));
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and queue show when
        // the lookup started from Beroun has finished.
        ThreadPoolExecutor searches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        MainLooper.waitFor("the search", () -> searches.getActiveCount() == 0 && searches.getQueue().isEmpty());
        // AsyncTask posts its result to the main thread, so the late Beroun answer is handled only
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        // Still hidden, so the answer for the old location was discarded rather than shown.
        assertEquals(View.GONE, departures.getVisibility());
    }
}
