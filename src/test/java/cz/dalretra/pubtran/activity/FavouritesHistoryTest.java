/*
 * Tests the favourites and history screens the way a user reaches them: each test opens
 * MainActivity, clicks a drawer row, and builds the next screen from the intent the start screen
 * recorded. It then waits on the main looper until the list adapter holds the expected row count.
 * Favourites are made either from the results screen's menu or directly through
 * FavouriteDao.toggle. History entries come from searchAndLeave, which runs a search on
 * ResultsActivity and destroys it. freshDatabase drops the static database before each test, and
 * closeScreens tears down every controller built through open after it, so no test sees another's
 * rows or observers.
 */
package cz.dalretra.pubtran.activity;

import static cz.dalretra.pubtran.testing.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.data.FavouriteDao;
import app.data.HistoryDao;
import app.util.AppPrefs;
import app.util.AppUtils;

import com.sun.net.httpserver.HttpServer;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The favourites and history screens, opened from the start screen's drawer, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class FavouritesHistoryTest {

    /**
     * The two places every test searches between. Tests compare them by equals against the start
     * and end read back from started intents.
     */
    private final Place andel = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place mustek = new Place(null, 50.0834, 14.4237, 107, "Můstek", "Praha", null, Place.Type.METRO_B, "pubtran");
    /**
     * Filled only by open. searchAndLeave builds its own ResultsActivity controller outside this
     * list and destroys it itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * The null check covers the first test of a run, when no instance exists yet. Closing before
     * dropping the reference releases the previous test's database rather than only forgetting it.
     */
    @Before
    public void freshDatabase() {
        // The database instance outlives a test: this test's favourites and history start empty.
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
    }

    /** Screens are closed as the user would close them, so nothing they observe outlives the test. */
    @After
    public void closeScreens() {
        // Each controller here came from open, which always ran setup, so this lifecycle order is
        // valid for it.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * setup() takes the activity through create, start and resume to visible, so its views exist
     * when the caller reads them.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test at the lookup rather
     * than at a later assertion.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row shown for a list position, after laying the list out. */
    private static View row(ListView list, int position) {
        // Idling first lets adapter changes posted to the main looper reach the list. The list has
        // no window to lay it out, so without the measure and layout at a fixed 480x800 it would
        // have no children.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible position: with first visible 0, position 1
        // is child 1. A position scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens a drawer row of a new start screen and the screen it starts. */
    private <T extends Activity> T fromDrawer(MainActivity main, int rowId, Class<T> screen) {
        // The click does not launch anything under Robolectric; the shadow only records the
        // intent, which the next line takes and checks.
        main.findViewById(rowId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent itself keeps the extras the start screen put in it.
        return open(screen, intent).get();
    }

    /**
     * Loading is asynchronous, so the wait polls until the adapter holds exactly count rows. The
     * label only appears in the timeout message.
     */
    private FavouritesActivity favourites(int count) {
        MainActivity main = open(MainActivity.class, null).get();
        FavouritesActivity activity = fromDrawer(main, R.id.drawer_favourites, FavouritesActivity.class);
        ListView list = activity.findViewById(R.id.list);
        waitFor(count + " favourites", () -> list.getAdapter().getCount() == count);
        return activity;
    }

    /** The search the screen started: its options, checked to be a new search on the results screen. */
    private static SearchOptions startedSearch(Activity activity) {
        // getNextStartedActivity consumes the intent, so each started search can be read only
        // once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("search", ResultsActivity.ResultsIntents.getSearchType(intent));
        return ResultsActivity.ResultsIntents.getSearchOptions(intent);
    }

    /** Searches on the results screen and leaves it, which stores the search in the history. */
    private void searchAndLeave() {
        // Runs through the results screen rather than HistoryDao, so the entry is stored the way
        // the app stores it.
        SearchOptions options = new SearchOptions(andel, mustek, System.currentTimeMillis(), true);
        ActivityController<ResultsActivity> results = Robolectric.buildActivity(ResultsActivity.class,
                ResultsActivity.ResultsIntents.searchIntent(RuntimeEnvironment.getApplication(), options, false)).setup();
        ListView list = results.get().findViewById(R.id.list);
        // A count above two is what these tests take as journeys loaded.
        waitFor("the journeys", () -> list.getAdapter().getCount() > 2);
        // Leaving is what stores the search; the next line polls because the entry appears some
        // time after destroy, not at once.
        results.pause().stop().destroy();
        waitFor("the history entry", () -> !HistoryDao.getInstance().getAll().isEmpty());
    }

    @Test
    public void favouriteMadeOnTheResultsScreenIsListedAndTappingItSearchesIt() {
        SearchOptions options = new SearchOptions(andel, mustek, System.currentTimeMillis(), true);
        ResultsActivity results = open(ResultsActivity.class,
                ResultsActivity.ResultsIntents.searchIntent(RuntimeEnvironment.getApplication(), options, false)).get();
        Toolbar toolbar = results.findViewById(R.id.toolbar);
        // The favourite menu item is hidden until its state is known, so clicking before this wait
        // could find nothing to toggle.
        waitFor("the favourite state", () -> toolbar.getMenu().findItem(R.id.favourite).isVisible());
        shadowOf(results).clickMenuItem(R.id.favourite);

        // Opens a new start screen and its favourites screen, waiting for the single row just
        // made.
        FavouritesActivity activity = favourites(1);
        ListView list = activity.findViewById(R.id.list);
        View row = row(list, 0);
        assertEquals("Anděl", text(row, R.id.start));
        assertEquals("Můstek", text(row, R.id.end));

        // Position 0 with id 0 is the row read above.
        list.performItemClick(row, 0, 0);
        SearchOptions search = startedSearch(activity);
        assertEquals(andel, search.getStart());
        assertEquals(mustek, search.getEnd());
        // Tapping searches from the current time; one minute of slack covers the test's own
        // running time.
        assertTrue(Math.abs(search.getTimeMillis() - System.currentTimeMillis()) < 60 * 1000);
    }

    @Test
    public void swapSearchesFromEndToStart() {
        // The database starts empty here, so one toggle makes these options a favourite, which
        // favourites(1) then confirms.
        FavouriteDao.getInstance().toggle(new SearchOptions(andel, mustek, System.currentTimeMillis(), true));
        FavouritesActivity activity = favourites(1);

        // The swap button sits inside the row, so clicking it reverses start and end rather than
        // taking the row click.
        row(activity.findViewById(R.id.list), 0).findViewById(R.id.swap).performClick();
        SearchOptions search = startedSearch(activity);
        assertEquals(mustek, search.getStart());
        assertEquals(andel, search.getEnd());
    }

    @Test
    public void swipingTheFavouriteAwayLeavesTheListEmpty() {
        SearchOptions options = new SearchOptions(andel, mustek, System.currentTimeMillis(), true);
        FavouriteDao.getInstance().toggle(options);
        FavouritesActivity activity = favourites(1);
        ListView list = activity.findViewById(R.id.list);

        // Half the height of row 0 puts the drag on that row in the list's own coordinates.
        int y = row(list, 0).getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // DOWN at x 40, fifteen MOVE events from 50 to 400 in steps of 25, then UP at 400. That is
        // a 360 px rightward drag across the 480 px list, all stamped with the same time t.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
        for (int x = 50; x <= 400; x += 25) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 400, y, 0));

        // After the swipe the adapter empties, the empty view shows, the DAO no longer holds the
        // options, and no search was started, so the swipe was not taken as a tap.
        waitFor("the empty list", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertFalse(FavouriteDao.getInstance().isFavourite(options));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchIsInHistoryUnderTodayAndReopensItsStoredResultsWithoutTheServer() throws Exception {
        searchAndLeave();
        MainActivity main = open(MainActivity.class, null).get();
        HistoryActivity activity = fromDrawer(main, R.id.drawer_history, HistoryActivity.class);
        ListView list = activity.findViewById(R.id.list);
        // Two rows: the day header and the single entry under it.
        waitFor("the history", () -> list.getAdapter().getCount() == 2);
        // The header is the today string with its first letter changed to upper case by
        // changeFirstCase.
        assertEquals(AppUtils.changeFirstCase(activity.getString(R.string.today), true), text(row(list, 0), R.id.header));
        View entry = row(list, 1);
        assertEquals("Anděl", text(entry, R.id.start));
        assertEquals("Můstek", text(entry, R.id.end));

        // From here on the backend only records what is asked of it.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back below; a backlog of 0 leaves the
        // system default.
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        backend.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // Every request gets 500 with no body (length -1), so any call that reached it would
            // fail; its path is recorded first.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        backend.start();
        // The previous value is restored in finally, together with stopping the server, even when
        // an assertion fails.
        String standIn = AppPrefs.getString("BACKEND_URL");
        try {
            AppPrefs.putString("BACKEND_URL", "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/v1/");
            list.performItemClick(entry, 1, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // show_results marks an intent that reopens stored journeys, unlike the search type
            // the favourites tests check.
            assertEquals("show_results", ResultsActivity.ResultsIntents.getSearchType(intent));
            ResultsActivity results = open(ResultsActivity.class, intent).get();
            ListView journeys = results.findViewById(R.id.list);
            waitFor("the stored journeys", () -> journeys.getAdapter().getCount() > 2);
            // Only a getroutesopt request counts as searching again; other requests to the server
            // are allowed.
            for (String path : asked) {
                assertFalse("searched again: " + path, path.endsWith("getroutesopt"));
            }
        } finally {
            AppPrefs.putString("BACKEND_URL", standIn);
            backend.stop(0);
        }
    }

    @Test
    public void editReturnsTheOptionsToTheSearchForm() {
        searchAndLeave();
        MainActivity main = open(MainActivity.class, null).get();
        main.findViewById(R.id.drawer_history).performClick();
        // The history screen is started for a result, which is how edit hands options back to the
        // form.
        ShadowActivity.IntentForResult history = shadowOf(main).getNextStartedActivityForResult();
        HistoryActivity activity = open(HistoryActivity.class, history.intent).get();
        ListView list = activity.findViewById(R.id.list);
        waitFor("the history", () -> list.getAdapter().getCount() == 2);

        row(list, 1).findViewById(R.id.edit).performClick();
        // Edit finishes the history screen at once.
        assertTrue(activity.isFinishing());
        // Robolectric does not deliver results by itself; this passes the finished screen's code
        // and intent to the start screen.
        shadowOf(main).receiveResult(history.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Idling runs what the start screen posted while handling the result, before its fields
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Anděl", text(main.findViewById(R.id.departure), R.id.text));
        assertEquals("Můstek", text(main.findViewById(R.id.arrival), R.id.text));
    }

    @Test
    public void clearAllEmptiesTheHistory() {
        searchAndLeave();
        MainActivity main = open(MainActivity.class, null).get();
        HistoryActivity activity = fromDrawer(main, R.id.drawer_history, HistoryActivity.class);
        ListView list = activity.findViewById(R.id.list);
        waitFor("the history", () -> list.getAdapter().getCount() == 2);

        // The menu action clears everything; the adapter, the empty view and HistoryDao must all
        // agree afterwards.
        shadowOf(activity).clickMenuItem(R.id.delete_history);
        waitFor("the empty history", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertTrue(HistoryDao.getInstance().getAll().isEmpty());
    }
}
