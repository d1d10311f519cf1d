/*
 * Checks the ride screen (RouteActivity) under Robolectric against the server that LocalServerApp
 * starts. One test reaches the screen the way a user does, from the results list through the
 * journey detail. The others open it directly with the first ride of a search. The shared helpers
 * turn Prague wall times on DAY into epoch millis, run the main looper until it is idle, and read
 * the rows of the stop list. Each test therefore follows the order search, open, idle, then
 * inspect views. The pointer test sets the system clock before the screen is created and then
 * moves the looper's clock forward.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.exceptions.JourneySearchTask;
import app.model.RideDetailView;
import app.model.RideViewPager;
import app.viewmodel.ResultsViewModel;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.testing.MainLooper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stop list of a ride against the stand-in server: bus B1 leaves Beroun, Sídliště every 20 min
 * from 5:05 and stops at Beroun (platform 5) after 4 min, Husovo náměstí after 7, Plzeňská after 10
 * and Závodí after 14, all in zone 4. RouteView reads the clock of the test (instrumented), so the
 * vehicle's pointer can be put anywhere on the ride.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "cs", instrumentedPackages = "cz.dalretra.pubtran.view.RouteView")
public class RouteScreenTest {

    /**
     * Wall times are converted through this zone, so "07:00" is always 7:00 in Prague on DAY,
     * whatever the JVM's default zone is.
     */
    private static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");
    private static final LocalDate DAY = LocalDate.of(2030, 6, 3);

    /**
     * Search endpoints: the user boards at Beroun and gets off at Plzeňská, which decides the
     * highlighted rows expected below.
     */
    private static final Place BEROUN = new Place(null, 49.9596, 14.0752, 201, "Beroun", "Beroun", null, Place.Type.BUS, "pubt");
    private static final Place PLZENSKA = new Place(null, 49.9618, 14.0640, 203, "Beroun, Plzeňská", "Beroun", null, Place.Type.BUS, "pubt");

    /**
     * For example, "07:09:59" becomes the epoch millis of that second on DAY in Prague. The same
     * helper gives the search time and the value handed to SystemClock.
     */
    private static long at(String time) {
        return DAY.atTime(LocalTime.parse(time)).atZone(PRAGUE).toInstant().toEpochMilli();
    }

    /** Beroun → Plzeňská at 7:00: the 7:05 bus from Sídliště, boarded at 7:09. */
    private static SearchOptions search() {
        // The last argument is what isDeparture() reports (the start-screen test checks false
        // round-tripping to false), so 7:00 is a departure time here.
        return new SearchOptions(BEROUN, PLZENSKA, at("07:00"), true);
    }

    /**
     * Runs every task already queued on the main looper without moving its clock, unlike idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bus of the first journey, as the server sends it. */
    private static JourneyPartRide ride() throws Exception {
        // Takes ride 0 of journey 0 from getResult(). The cast is needed because the elements are
        // not typed as Journey.
        return ((Journey) new JourneySearchTask(search()).getResult().get(0)).getRide(0);
    }

    private static RouteActivity open(JourneyPartRide ride) {
        // setup() drives create, start, resume and visible. idle() then runs work the screen
        // posted before any view is read.
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, RouteActivity.RouteIntents.createIntent(ride)).setup().get();
        idle();
        return activity;
    }

    private static ViewGroup stops(RouteActivity activity) {
        // Rows are the direct children in ride order, so child 0 is the first stop of the whole
        // ride, not the user's boarding stop.
        return activity.findViewById(R.id.stops);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden views read as empty, so a row whose zone view is gone dumps as "... | " with
        // nothing after the bar.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Middle of a view, in the stop list's coordinates. */
    private static float middle(View view) {
        // The height is halved as a float: top 100 and height 45 give 122.5. getTop is relative to
        // the direct parent.
        return view.getTop() + view.getHeight() / 2f;
    }

    @Test
    public void aRideFromTheJourneyDetailListsAllItsStopsWithTheUsersPartHighlighted() throws Exception {
        // Builds the route screen's intent through the real chain of screens instead of by hand.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                ResultsActivity.ResultsIntents.searchIntent(RuntimeEnvironment.getApplication(), search(), false)).setup().get();
        ListView list = results.findViewById(R.id.list);
        // Waits for at least two adapter items, because position 1 is clicked next.
        MainLooper.waitFor("the journeys", () -> list.getAdapter().getCount() > 1);
        // The click only records the next started activity on the shadow; the test builds
        // JourneyActivity from that intent itself.
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_content).performClick();
        JourneyActivity detail = Robolectric.buildActivity(JourneyActivity.class, shadowOf(results).getNextStartedActivity()).setup().get();
        idle();
        RideViewPager pager = null;
        ViewGroup parts = detail.findViewById(R.id.journey_parts);
        // Takes the first RideViewPager among the journey's parts; the pager == null condition
        // ends the loop as soon as one is found.
        for (int i = 0; i < parts.getChildCount() && pager == null; i++) {
            if (parts.getChildAt(i) instanceof RideViewPager) pager = (RideViewPager) parts.getChildAt(i);
        }
        // ViewModelProvider on results returns the view model that activity already holds, so its
        // journey 0 is the reference ride.
        Journey journey = (Journey) new ViewModelProvider(results).get(ResultsViewModel.class).getJourneys().get(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are matched by the departure time of the ride in their tag, and the page for
            // journey 0's first ride is clicked.
            if (((JourneyPartRide) pager.getChildAt(i).getTag()).getDepartureTime() == journey.getRide(0).getDepartureTime()) {
                ((RideDetailView) pager.getChildAt(i)).performClick();
            }
        }

        // The page click must have started RouteActivity; its intent is replayed to build that
        // screen.
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());
        RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        idle();

        assertEquals("Autobus B1", activity.getTitle().toString());
        StringBuilder shown = new StringBuilder();
        // A row counts as part of the user's trip when its time is drawn in R.color.text.
        int highlighted = ContextCompat.getColor(activity, R.color.text);
        for (int i = 0; i < stops(activity).getChildCount(); i++) {
            View row = stops(activity).getChildAt(i);
            boolean user = ((TextView) row.findViewById(R.id.time)).getCurrentTextColor() == highlighted;
            shown.append(user ? "* " : "  ").append(text(row, R.id.time)).append(" ").append(text(row, R.id.text))
                    .append(" | ").append(text(row, R.id.zone)).append("\n");
        }
        // 7:05 plus the offsets 4, 7, 10 and 14 minutes gives 7:09, 7:12, 7:15 and 7:19. The stars
        // cover boarding through alighting only.
        assertEquals("  7:05 Beroun, Sídliště | 4\n"
                + "* 7:09 Beroun (nást. 5) | 4\n"
                + "* 7:12 Beroun, Husovo náměstí | 4\n"
                + "* 7:15 Beroun, Plzeňská | 4\n"
                + "  7:19 Beroun, Závodí | 4\n", shown.toString());
        assertEquals("Arriva Středočeský kraj", ((TextView) activity.findViewById(R.id.agency)).getText().toString());
    }

    @Test
    public void thePointerFollowsTheClockBetweenTwoStops() throws Exception {
        JourneyPartRide ride = ride();
        SystemClock.setCurrentTimeMillis(at("07:09:59"));
        RouteActivity activity = open(ride);
        View pointer = activity.findViewById(R.id.pointer);
        // Child 0 is Sídliště, so children 1 and 2 are Beroun (7:09) and Husovo náměstí (7:12).
        View beroun = stops(activity).getChildAt(1), husovo = stops(activity).getChildAt(2);

        // the screen moves it every second (and the list is laid out by then): at 7:10 between
        // Beroun (7:09) and Husovo náměstí (7:12), a third of the way
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, pointer.getVisibility());
        // From 7:09 to 7:12 is 180 s, and at 7:10 60 s have passed, so the pointer should be one
        // third of the way from Beroun's middle, within 1 px.
        assertEquals(middle(beroun) + (middle(husovo) - middle(beroun)) / 3, middle(pointer), 1);

        // at 7:11:30 five sixths of the way
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // 1.5 s plus 90 s puts the clock at about 7:11:30, which is 150 of 180 s, or five sixths.
        assertEquals(middle(beroun) + (middle(husovo) - middle(beroun)) * 5 / 6, middle(pointer), 1);

        // after the last stop it is gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        // Eight more minutes give about 7:19:30, past 7:19 at Závodí, the last row.
        assertEquals(View.GONE, pointer.getVisibility());
    }

    @Test
    public void tappingAStopOpensItOnTheMap() throws Exception {
        JourneyPartRide ride = ride();
        RouteActivity activity = open(ride);

        // Child 2 is Husovo náměstí, a row inside the user's part that is neither the boarding nor
        // the alighting stop.
        stops(activity).getChildAt(2).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapStopActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Beroun, Husovo náměstí", MapStopActivity.StopIntent.getName(intent));
        // Husovo náměstí is not one of the search places, so these coordinates must come from the
        // ride's own stop data.
        assertEquals(49.9640, MapStopActivity.StopIntent.getLat(intent), 1e-6);
        assertEquals(14.0718, MapStopActivity.StopIntent.getLon(intent), 1e-6);
    }
}
