/*
 * Runs the results screen under Robolectric against the local test server, reaching it either from
 * the start form or from a built intent. The helpers open ResultsActivity and wait for its first
 * list rows, force list layouts, scroll to a row and read the first ride's line and departure off
 * each card. They also build the expected strings from the journeys JourneySearchTask returns
 * directly for the same options and page index. The tests compare those lists in order, page later
 * and earlier, follow a not-found search back to the form's error dialog, toggle a favourite and
 * wait for a delay to appear on a card.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static cz.dalretra.pubtran.testing.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.data.FavouriteDao;
import app.exceptions.JourneySearchTask;
import app.model.JourneyView;
import app.model.RidePager;
import app.ui.ErrorDialog;
import app.util.TimeUtils;
import app.viewmodel.ResultsViewModel;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.view.DelayView;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The results screen against the stand-in server: cards, paging, favourite, delays, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class ResultsScreenTest {

    /**
     * The ids match the server's stops. andel and mustek are the usual start and end; sidliste is
     * the end that no direct journey reaches; smichov and beroun make up the delay search.
     */
    private final Place andel = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place mustek = new Place(null, 50.0834, 14.4237, 107, "Můstek", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place smichov = new Place(null, 50.0608, 14.4088, 102, "Smíchovské nádraží", "Praha", null, Place.Type.TRAIN, "pubtran");
    private final Place beroun = new Place(null, 49.9596, 14.0752, 201, "Beroun", "Beroun", null, Place.Type.TRAIN, "pubtran");
    private final Place sidliste = new Place(null, 49.9530, 14.0860, 205, "Beroun, Sídliště", "Beroun", null, Place.Type.BUS, "pubtran");

    /** Prague wall-clock time of a day as millis. */
    private static long prague(LocalDate day, LocalTime time) {
        // The zone handles summer time: noon on a June day in Prague is 10:00 UTC.
        return day.atTime(time).atZone(TimeUtils.pragueZone.toZoneId()).toInstant().toEpochMilli();
    }

    private static ResultsActivity results(Intent intent) {
        // setup runs the whole lifecycle; waitFor then blocks until the adapter has at least one
        // row.
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor("the first journeys", () -> list.getAdapter().getCount() > 0);
        return activity;
    }

    private static ResultsActivity results(SearchOptions options) {
        // Wraps the options into the same intent the search form would send.
        return results(ResultsActivity.ResultsIntents.searchIntent(RuntimeEnvironment.getApplication(), options, false));
    }

    private static Menu menu(ResultsActivity activity) {
        // The menu items live on the screen's toolbar.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Lays the list out now, as the next frame would. */
    private static void layout(ListView list) {
        // Idles first so pending adapter changes apply. Then a forced measure and layout at the
        // list's current size and bounds update its children at once for the new selection.
        shadowOf(Looper.getMainLooper()).idle();
        list.forceLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The journeys the screen's view model holds. */
    private static List<Journey> journeys(ResultsActivity activity) {
        return new ViewModelProvider(activity).get(ResultsViewModel.class).getJourneys();
    }

    /** The card in list row `row` (row 0 is the spacer), scrolled into view. */
    private static JourneyView card(ResultsActivity activity, int row) {
        ListView list = activity.findViewById(R.id.list);
        // The row is placed at the list's top, so after layout it is a visible child whose index
        // is row minus the first visible position. The card is the first child of the row's view
        // group.
        list.setSelectionFromTop(row, 0);
        layout(list);
        return (JourneyView) ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())).getChildAt(0);
    }

    /** The ride page a card shows for its first ride. */
    private static View firstRide(JourneyView card) {
        // Searches journey_parts for a RidePager, then that pager's pages for one tagged with a
        // JourneyPartRide, and returns the first match found.
        ViewGroup parts = card.findViewById(R.id.journey_parts);
        for (int i = 0; i < parts.getChildCount(); i++) {
            if (parts.getChildAt(i) instanceof RidePager) {
                RidePager pager = (RidePager) parts.getChildAt(i);
                for (int j = 0; j < pager.getChildCount(); j++) {
                    if (pager.getChildAt(j).getTag() instanceof JourneyPartRide) {
                        return pager.getChildAt(j);
                    }
                }
            }
        }
        throw new AssertionError("card without a ride");
    }

    /** "line departure" of the first ride of the cards in rows 1 to count, in list order. */
    private static List<String> shown(ResultsActivity activity, int count) {
        // Each card is scrolled into view in turn, so count may exceed the rows that fit on
        // screen. Each entry reads "name start_time".
        List<String> shown = new ArrayList<>();
        for (int row = 1; row <= count; row++) {
            View ride = firstRide(card(activity, row));
            shown.add(((TextView) ride.findViewById(R.id.name)).getText() + " " + ((TextView) ride.findViewById(R.id.start_time)).getText());
        }
        return shown;
    }

    /** The same for journeys the stand-in answers directly. */
    private static List<String> expected(List<Journey> journeys) {
        List<String> expected = new ArrayList<>();
        for (Journey journey : journeys) {
            JourneyPartRide ride = journey.getRide(0);
            // Uses the ride's long name and TimeUtils.formatTime; the card must format its ride
            // the same way for the two lists to compare equal.
            expected.add(ride.getLongName() + " " + TimeUtils.formatTime(ride.getDepartureTime(), false));
        }
        return expected;
    }

    private static List<Journey> standIn(SearchOptions options, int index) throws Exception {
        // Copies the options so the caller's index stays as it was. Index 0 is the first page,
        // DOWNLOAD_LIMIT the page after it, and -DOWNLOAD_LIMIT the page before it.
        SearchOptions page = new SearchOptions(options);
        page.setSearchIndex(index);
        return new JourneySearchTask(page).getResult();
    }

    /** Picks a place on the start screen the way the place picker answers. */
    private static void pick(MainActivity main, int fieldId, StartEndVia which, Place place) {
        // Taps the field and takes the picker intent the form started. It then answers that intent
        // with a result built as the picker builds it, without running the picker.
        main.findViewById(fieldId).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                AutocompleteActivity.ResultIntents.createResultIntent(which, AnnotatedPlace.fromAutocomplete(place, 0, 1, 0), false));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFromTheFormShowsTheStandInJourneysInOrder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(main, R.id.departure, StartEndVia.START, andel);
        pick(main, R.id.arrival, StartEndVia.END, mustek);
        // Pressing search starts the results screen for a result; that intent is reused to open
        // the screen directly.
        main.findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;

        ResultsActivity activity = results(search);

        SearchOptions options = ResultsActivity.ResultsIntents.getSearchOptions(search);
        // The first DOWNLOAD_LIMIT cards must match, in order, the server's page 0 for the options
        // carried in the intent.
        assertEquals(expected(standIn(options, 0)), shown(activity, SearchOptions.DOWNLOAD_LIMIT));
    }

    @Test
    public void laterAppendsAndEarlierPrependsJourneys() throws Exception {
        // Searches today at noon in Prague. The screen gets a copy, so these options stay
        // unchanged for the later page requests.
        SearchOptions options = new SearchOptions(andel, mustek, prague(LocalDate.now(TimeUtils.pragueZone.toZoneId()), LocalTime.NOON), true);
        ResultsActivity activity = results(new SearchOptions(options));
        ListView list = activity.findViewById(R.id.list);
        int page = SearchOptions.DOWNLOAD_LIMIT;

        // Later: scrolling to the "load more" row at the end.
        list.setSelection(list.getAdapter().getCount() - 1);
        // Laying out with the last row selected makes the "load more" row visible.
        layout(list);
        waitFor("a later page", () -> journeys(activity).size() >= 2 * page);
        List<String> pages = expected(standIn(options, 0));
        pages.addAll(expected(standIn(options, page)));
        // The first two pages of cards must equal page 0 followed by the page at index
        // DOWNLOAD_LIMIT.
        assertEquals(pages, shown(activity, 2 * page));

        // Earlier: pulling the list down at its top.
        Journey top = journeys(activity).get(0);
        // Returns to the top first, because the pull-down is acted on only there.
        list.setSelection(0);
        layout(list);
        ViewGroup swipe = activity.findViewById(R.id.swipe_refresh);
        // A pull from y 100 to 1500 in 10 px steps, then release, all with one timestamp.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 1500; y += 10) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1500, 0));
        // The layout refreshes when its spinner animation ends; frames of it are drawn here, as the
        // test screen draws none itself.
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        // drawChild is protected on ViewGroup, so it is made accessible before being invoked.
        drawChild.setAccessible(true);
        // An off-screen 480 × 800 canvas, used only as the drawing target.
        Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Each poll draws every child that has a running animation at the current uptime, which
        // moves the spinner animation forward. The wait ends when the first journey is a different
        // object, meaning earlier journeys were put in front.
        waitFor("an earlier page", () -> {
            for (int i = 0; i < swipe.getChildCount(); i++) {
                if (swipe.getChildAt(i).getAnimation() != null) {
                    try {
                        drawChild.invoke(swipe, screen, swipe.getChildAt(i), SystemClock.uptimeMillis());
                    } catch (ReflectiveOperationException e) {
                        // The lambda cannot throw a checked exception, so a reflection failure
                        // fails the test as an assertion error.
                        throw new AssertionError(e);
                    }
                }
            }
            return journeys(activity).get(0) != top;
        });
        // Expected order is the earlier page (index -DOWNLOAD_LIMIT), then the two pages already
        // checked, for 3 × DOWNLOAD_LIMIT cards in all.
        List<String> all = expected(standIn(options, -page));
        all.addAll(pages);
        assertEquals(all, shown(activity, 3 * page));
    }

    @Test
    public void searchTheServerAnswers404ComesBackAsTheFormsErrorDialog() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(main, R.id.departure, StartEndVia.START, andel);
        pick(main, R.id.arrival, StartEndVia.END, sidliste);
        // Only direct journeys: none goes from Anděl to Beroun, Sídliště, so the server answers 404.
        main.findViewById(R.id.options).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // The options screen is built from the intent the form started. After only_direct is
        // ticked, its result is handed back to the form.
        OptionsActivity optionsScreen = Robolectric.buildActivity(OptionsActivity.class, opened.intent).setup().get();
        optionsScreen.findViewById(R.id.only_direct).performClick();
        optionsScreen.finish();
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(optionsScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();

        // The screen finishes by itself once the server refuses the search, and returns
        // resultError.
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class, search.intent).setup().get();
        waitFor("the results screen to close", activity::isFinishing);
        assertEquals(ResultsActivity.resultError, shadowOf(activity).getResultCode());
        // The form gets the same result code and intent, as it would on return from the screen.
        shadowOf(main).receiveResult(search.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is a child of the "search" fragment; the loop keeps the last ErrorDialog it
        // finds.
        Fragment form = main.getSupportFragmentManager().findFragmentByTag("search");
        DialogFragment dialog = null;
        for (Fragment child : form.getChildFragmentManager().getFragments()) {
            if (child instanceof ErrorDialog) {
                dialog = (DialogFragment) child;
            }
        }
        assertNotNull("no error dialog", dialog);
        // The title is read from the dialog window's AppCompat alertTitle view.
        TextView title = dialog.getDialog().getWindow().getDecorView().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.err_not_found_title), title.getText().toString());
    }

    @Test
    public void favouriteIsStoredAndRemoved() {
        SearchOptions options = new SearchOptions(andel, mustek, System.currentTimeMillis(), true);
        // The database outlives a test; a favourite another test left is removed first.
        if (FavouriteDao.getInstance().isFavourite(options)) {
            FavouriteDao.getInstance().toggle(options);
        }
        ResultsActivity activity = results(options);
        // Waits until the screen has loaded the favourite state and shown the menu item.
        waitFor("the favourite state", () -> menu(activity).findItem(R.id.favourite).isVisible());
        assertFalse(FavouriteDao.getInstance().isFavourite(options));

        // The toast and the stored state change at the click; the menu title is updated later,
        // hence the wait.
        shadowOf(activity).clickMenuItem(R.id.favourite);
        assertEquals(activity.getString(R.string.added_to_favourites), ShadowToast.getTextOfLatestToast());
        assertTrue(FavouriteDao.getInstance().isFavourite(options));
        waitFor("the checked favourite", () -> menu(activity).findItem(R.id.favourite).getTitle()
                .toString().equals(activity.getString(R.string.remove_from_favourites)));

        // A second click removes the stored favourite again.
        shadowOf(activity).clickMenuItem(R.id.favourite);
        assertEquals(activity.getString(R.string.removed_from_favourites), ShadowToast.getTextOfLatestToast());
        assertFalse(FavouriteDao.getInstance().isFavourite(options));
    }

    @Test
    public void delayFromTripInfosAppearsOnTheCard() {
        // Yesterday 7:00 the S7 trains from Smíchovské nádraží run 4 minutes late (stand-in data).
        LocalDate yesterday = LocalDate.now(TimeUtils.pragueZone.toZoneId()).minusDays(1);
        ResultsActivity activity = results(new SearchOptions(smichov, beroun, prague(yesterday, LocalTime.of(7, 0)), true));
        // Delays come with the results; they are asked for again once the results are 30 s old.
        for (Journey journey : journeys(activity)) {
            // Moving each first ride's last attempt time back by 30,000 ms makes the delay due at
            // once, without waiting 30 s of real time.
            journey.getRide(0).getDelay().loadAttemptTime -= 30 * 1000;
        }

        // The card in row 1 is re-read on every poll, because scrolling and layout can replace the
        // row views.
        waitFor("the delay", () -> firstRide(card(activity, 1)).findViewById(R.id.delay).getVisibility() == View.VISIBLE);
        DelayView delay = firstRide(card(activity, 1)).findViewById(R.id.delay);
        // The shown text must equal the delay string formatted with 4 minutes, read from the
        // DelayView's first child.
        assertEquals(activity.getString(R.string.delay, 4), ((TextView) delay.getChildAt(0)).getText().toString());
    }
}
