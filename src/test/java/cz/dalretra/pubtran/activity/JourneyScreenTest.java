/*
 * Tests JourneyActivity reached as a user reaches it. open searches on ResultsActivity against
 * LocalServerApp's server and moves back the delay load time of the first journey's rides. It then
 * runs an optional hook, taps the first card and builds the detail from the intent the results
 * screen started. pager and page find the n-th ride's pager and the page whose tag is that group's
 * current ride. shown renders every row into one string, so a single assertEquals covers
 * durations, times, stop counts and platforms. Model state is read from JourneyViewModel through
 * ViewModelProvider. The Czech qualifier and the Prague zone make texts Czech and times fixed.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.model.RideDetailView;
import app.util.AppPrefs;
import app.util.LoadState;
import app.model.RideViewPager;
import app.model.WalkWaitView;
import app.viewmodel.JourneyViewModel;
import app.viewmodel.ResultsViewModel;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Fare;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.view.PanelMapView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The journey detail, opened from the results screen, against the stand-in server: tram 9 leaves
 * Národní divadlo every 10 min from 5:00, passes Anděl and reaches Smíchovské nádraží in 10 min;
 * train S7 leaves there every 30 min from 5:10 and reaches Beroun in 31 min, 4 min late on trips
 * starting 6:00-9:00.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "cs")
public class JourneyScreenTest {

    private static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");
    /**
     * A fixed day keeps timetable times independent of today; only the delay test uses a day
     * relative to now.
     */
    private static final LocalDate DAY = LocalDate.of(2030, 6, 3);

    private static Place stop(int id, String name, String town, double lat, double lon) {
        return new Place(null, lat, lon, id, name, town, null, Place.Type.TRAM, "pubt");
    }

    private static final Place NARODNI_DIVADLO = stop(103, "Národní divadlo", "Praha", 50.0812, 14.4133);
    private static final Place SMICHOVSKE_NADRAZI = stop(102, "Smíchovské nádraží", "Praha", 50.0608, 14.4088);
    private static final Place BEROUN = stop(201, "Beroun", "Beroun", 49.9596, 14.0752);

    /**
     * For example, at(DAY, "07:10") is 7:10 Prague time on DAY as epoch milliseconds, the form
     * getDepartureTime returns.
     */
    private static long at(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(PRAGUE).toInstant().toEpochMilli();
    }

    private static SearchOptions search(Place from, Place to, LocalDate day) {
        // Every search asks from 7:00, so tram 9 at 7:20 is the first journey the expected texts
        // show.
        return new SearchOptions(from, to, at(day, "07:00"), true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times with 25 ms sleeps, about 10 s, idling the main looper each time so
     * posted callbacks run. It fails with "timed out" if the condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Searches on the results screen and taps its first card: the detail opens with the intent the
     * results screen starts. The journey's delays were loaded with it half a minute ago.
     */
    private static JourneyActivity open(SearchOptions options) throws Exception {
        return open(options, journey -> { });
    }

    /** As open(options), running beforeDetail on the first journey once the results are shown, before the tap. */
    private static JourneyActivity open(SearchOptions options, Consumer<Journey> beforeDetail) throws Exception {
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                ResultsActivity.ResultsIntents.searchIntent(RuntimeEnvironment.getApplication(), options, false)).setup().get();
        ListView list = results.findViewById(R.id.list);
        // The card tapped below is at adapter position 1, so a count above one means it exists.
        await(() -> list.getAdapter().getCount() > 1);
        Journey journey = (Journey) new ViewModelProvider(results).get(ResultsViewModel.class).getJourneys().get(0);
        for (int i = 0; i < journey.getRideCount(); i++) {
            // 31 * 1000 is 31 000 ms subtracted on the ride objects the results screen holds,
            // before the card is tapped and the detail intent built.
            journey.getRide(i).getDelay().loadAttemptTime -= 31 * 1000;
        }

        beforeDetail.accept(journey);
        // getView with no convert view inflates a new row for position 1; clicking its card
        // content starts the detail as a tap would.
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_content).performClick();

        Intent intent = shadowOf(results).getNextStartedActivity();
        JourneyActivity activity = Robolectric.buildActivity(JourneyActivity.class, intent).setup().get();
        // Idling runs the work the detail posted while starting, before any test reads it.
        idle();
        return activity;
    }

    private static ViewGroup parts(JourneyActivity activity) {
        return activity.findViewById(R.id.journey_parts);
    }

    private static RideViewPager pager(JourneyActivity activity, int ride) {
        ViewGroup parts = parts(activity);
        for (int i = 0, r = 0; i < parts.getChildCount(); i++) {
            // r++ compares before counting, so ride 0 is the first pager; walks and waits never
            // advance r. With children pager, wait, pager, ride 1 is child 2.
            if (parts.getChildAt(i) instanceof RideViewPager && r++ == ride) {
                return (RideViewPager) parts.getChildAt(i);
            }
        }
        throw new AssertionError("no ride " + ride);
    }

    /** The page of the ride the group shows now. */
    private static RideDetailView page(JourneyActivity activity, int ride) {
        RideViewPager pager = pager(activity, ride);
        JourneyPartRide current = rideGroup(activity, ride).getCurrentRide();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Tags are compared by identity with the group's current ride object, since the pager
            // may also hold pages for the neighbouring rides.
            if (pager.getChildAt(i).getTag() == current) {
                return (RideDetailView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page of ride " + ride);
    }

    private static Journey journey(JourneyActivity activity) {
        return new ViewModelProvider(activity).get(JourneyViewModel.class).getJourney();
    }

    private static RideGroup rideGroup(JourneyActivity activity, int ride) {
        return journey(activity).getRides().get(ride);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every row of the detail: rides as "name | start | stops | end", walks and waits as their text. */
    private static String shown(JourneyActivity activity) {
        // The first line is the duration from the detail header. Then comes one line per row; a
        // row that is neither a ride nor a walk or wait adds an empty line.
        StringBuilder sb = new StringBuilder(text(activity.findViewById(R.id.journey_detail), R.id.duration));
        ViewGroup parts = parts(activity);
        for (int i = 0, ride = 0; i < parts.getChildCount(); i++) {
            View row = parts.getChildAt(i);
            sb.append("\n");
            if (row instanceof RideViewPager) {
                // ride counts pagers separately from the child index i, so page gets the ride's
                // position among rides.
                RideDetailView page = page(activity, ride++);
                sb.append(text(page, R.id.name)).append(" | ").append(text(page, R.id.start_time)).append(" ")
                        .append(text(page, R.id.start_name)).append(" | ").append(text(page, R.id.stops_title))
                        .append(" | ").append(text(page, R.id.end_time)).append(" ").append(text(page, R.id.end_name));
            } else if (row instanceof WalkWaitView) {
                sb.append(text(row, R.id.big_text)).append(text(row, R.id.normal_text));
            }
        }
        return sb.toString();
    }

    @Test
    public void showsTheRidesStopsAndTimesOfTheJourney() throws Exception {
        JourneyActivity activity = open(search(NARODNI_DIVADLO, BEROUN, DAY));

        // Tram 9 leaves at 7:20 and arrives 7:30, followed by a 10 min wait and S7 from 7:40 to
        // 8:11: 51 min in all.
        assertEquals("trvá 51 min"
                + "\nTramvaj 9 | 7:20 Národní divadlo | 2 zastávky, směr Smíchovské nádraží | 7:30 Smíchovské nádraží"
                + "\nČekání 10 min"
                + "\nS7 | 7:40 Smíchovské nádraží (nást. 3) | 1 zastávka, směr Beroun | 8:11 Beroun (nást. 1)",
                shown(activity));
    }

    @Test
    public void swipingARideToTheNextDepartureLoadsItAndUpdatesTheJourney() throws Exception {
        JourneyActivity activity = open(search(NARODNI_DIVADLO, BEROUN, DAY));
        // The single ride of each group gets its neighbours at once (getnextdepartures).
        await(() -> rideGroup(activity, 0).getSize() == 3);
        assertEquals(at(DAY, "07:10"), rideGroup(activity, 0).get(0).getDepartureTime());
        assertEquals(at(DAY, "07:30"), rideGroup(activity, 0).get(2).getDepartureTime());

        // Page 2 is the 7:30 ride; selecting it makes the journey depart then.
        pager(activity, 0).setCurrentItem(2);
        idle();

        assertEquals(at(DAY, "07:30"), journey(activity).getDepartureTime());
        assertEquals("7:30", text(page(activity, 0), R.id.start_time));
        // The last page reached: the departure after it is loaded too.
        await(() -> rideGroup(activity, 0).getSize() == 4);
        assertEquals(at(DAY, "07:40"), rideGroup(activity, 0).get(3).getDepartureTime());
    }

    @Test
    public void aDelayAndAPlatformFromTheServerShowOnTheRide() throws Exception {
        // Yesterday's 7:10 train, shown without a delay or a start platform; the refresh asks
        // gettripinfos.
        JourneyActivity activity = open(search(SMICHOVSKE_NADRAZI, BEROUN, LocalDate.now(PRAGUE).minusDays(1)),
                journey -> journey.getRide(0).route.get(journey.getRide(0).startStopIndex).setPlatform(null));
        View delay = page(activity, 0).findViewById(R.id.delay);

        await(() -> delay.getVisibility() == View.VISIBLE);
        assertEquals("zpoždění 4 min", ((TextView) ((ViewGroup) delay).getChildAt(0)).getText().toString());
        // The refreshed platform shows as the suffix "(nást. 3)" after the stop name.
        await(() -> text(page(activity, 0), R.id.start_name).endsWith("3)"));
    }

    @Test
    public void aMapGeometryThatFailedLoadsAgainOnRetry() throws Exception {
        String standIn = AppPrefs.getString("BACKEND_URL");
        // The hook breaks BACKEND_URL only after the results loaded, so just the detail's later
        // requests, such as the map geometry, fail.
        JourneyActivity activity = open(search(NARODNI_DIVADLO, BEROUN, DAY),
                journey -> AppPrefs.putString("BACKEND_URL", "http://127.0.0.1:9/api/v1/"));
        PanelMapView panel = activity.findViewById(R.id.panel_map_view);
        // A device has an id, which the map library sends to its servers.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The map is created when the panel is first slid away.
        panel.onPanelSlide(null, 0f);
        View retry = activity.findViewById(R.id.map_loading_retry);
        await(() -> retry.getVisibility() == View.VISIBLE);

        // Restoring the URL before retry lets the second load succeed.
        AppPrefs.putString("BACKEND_URL", standIn);
        retry.performClick();

        JourneyViewModel viewModel = new ViewModelProvider(activity).get(JourneyViewModel.class);
        // DEFAULT load state means the retry finished; then the retry view is gone and part 0 has
        // its geometry.
        await(() -> viewModel.getLoadState() == LoadState.DEFAULT);
        assertEquals(View.GONE, retry.getVisibility());
        assertTrue(journey(activity).getPart(0).getGeometry() != null);
    }

    @Test
    public void sharingGivesTheJourneyAsTextWithALinkToTheSearch() throws Exception {
        JourneyActivity activity = open(search(NARODNI_DIVADLO, BEROUN, DAY));

        shadowOf(activity).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent travels wrapped in the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Spojení → Beroun", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The date is written as day and month joined by a hair space (U+200A), and the text ends
        // with a link to the search.
        assertEquals("Spojení Národní divadlo → Beroun, 7:20–8:11, po 3.\u200A6. (51 min)"
                + "\n\nTramvaj 9 \n- Národní divadlo 7:20\n- Smíchovské nádraží 7:30\n"
                + "\nVlak S7 \n- Smíchovské nádraží 7:40\n- Beroun 8:11\n"
                + "\n\nhttps://www.obrirel.cz/jizdnirady/pubt:103:9g.tFxXv0c-%3Epubt:201:9gBPzxXKmD/2030-06-03T07:00:00+0200:d",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theSmsFareOpensTheTicketsScreen() throws Exception {
        // Both stops lie in Praha, whose SMS tickets the stand-in offers with the fare.
        JourneyActivity activity = open(search(NARODNI_DIVADLO, SMICHOVSKE_NADRAZI, DAY));
        // The first item of the fare list is the Praha fare the test reads.
        View fare = ((ViewGroup) activity.findViewById(R.id.fare).findViewById(R.id.items)).getChildAt(0);
        assertEquals("Dopravní podnik hl. m. Prahy", text(fare, R.id.subtitle));
        assertEquals("SMS jízdenka", text(fare, R.id.buy_label));

        fare.findViewById(R.id.buy).performClick();

        Intent tickets = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsTicketsActivity.class.getName(), tickets.getComponent().getClassName());
        // The fare travels to the tickets screen in the intent; its SMS text and price must match
        // exactly, with a delta of 0.
        Fare sent = SmsTicketsActivity.SmsTicketIntents.getFare(tickets);
        assertEquals("DPT31", sent.smsMessage);
        assertEquals(31.0, sent.smsPrice, 0);
    }
}
