/*
 * Drives MainActivity under Robolectric through its search form. Each test gets a fresh activity
 * from startScreen and fills place fields through pick, which answers the AutocompleteActivity
 * request that a field click starts. It then checks either the next activity the form starts for a
 * result or the dialog fragment it shows instead. After each click that posts work, idle drains
 * the main looper, so fragment transactions and result handling have run before any assertion.
 * shownChild looks for dialogs among the child fragments of the fragment tagged "search", and
 * searchErrorTitle pairs a Search press with the check that nothing was started.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.ui.DateTimeDialog;
import app.ui.ErrorDialog;
import app.util.TimeUtils;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.AnnotatedPlace;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.view.DateTimePicker;
import cz.dalretra.pubtran.view.ExtendedOptionsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The start screen's search form, its options screen and its time dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class StartScreenTest {

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), the unit DateTimePicker times are
     * compared in; the trailing 1000L makes the product a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * The form's SearchOptions must carry Place objects equal to these after the round trip
     * through the picker's result intent.
     */
    private final Place andel = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place mustek = new Place(null, 50.0834, 14.4237, 107, "Můstek", "Praha", null, Place.Type.METRO_B, "pubtran");

    /**
     * Rebuilt for every test by startScreen, so no field values or options carry over between
     * tests.
     */
    private MainActivity activity;

    @Before
    public void startScreen() {
        // setup() takes the activity through its normal start-up callbacks, and the idle that
        // follows lets anything they posted run before a test touches the views.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Runs the tasks now due on the main looper; without this, work posted by a click would
        // not yet be visible when the next line asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a place field and answers the place picker it asks for, as the picker answers. */
    private void pick(int fieldId, StartEndVia which, Place place) {
        activity.findViewById(fieldId).performClick();
        // Taking the request removes it from the shadow's queue, so a later call sees only newer
        // requests.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker must be told which field it fills, and the same value goes back in the result
        // so the activity can route the place to that field.
        assertEquals(which, picker.intent.getSerializableExtra("startEndVia"));
        // receiveResult matches the request intent to its request code and hands the result to the
        // activity, as if the picker had finished with RESULT_OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                AutocompleteActivity.ResultIntents.createResultIntent(which, AnnotatedPlace.fromAutocomplete(place, 0, 1, 0), false));
        idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first child fragment of the given type, or null when none is shown; it relies on
     * the "search" fragment being present.
     */
    private <T extends Fragment> T shownChild(Class<T> cls) {
        Fragment form = activity.getSupportFragmentManager().findFragmentByTag("search");
        for (Fragment child : form.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(child)) {
                return cls.cast(child);
            }
        }
        return null;
    }

    /** Presses Search where the form must refuse: no results screen, an error dialog instead. */
    private String searchErrorTitle() {
        activity.findViewById(R.id.search).performClick();
        idle();

        // Null means the refused search started neither the results screen nor any other activity
        // for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        DialogFragment dialog = shownChild(ErrorDialog.class);
        assertNotNull("no error dialog", dialog);
        // ErrorDialog shows an AppCompat alert, so its title is read from the alertTitle view in
        // the dialog's window.
        return text(dialog.getDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    @Test
    public void searchAsksForResultsWithTheChosenPlaces() {
        pick(R.id.departure, StartEndVia.START, andel);
        pick(R.id.arrival, StartEndVia.END, mustek);
        assertEquals("Anděl", text(activity.findViewById(R.id.departure), R.id.text));
        assertEquals("Můstek", text(activity.findViewById(R.id.arrival), R.id.text));

        activity.findViewById(R.id.search).performClick();
        idle();

        ShadowActivity.IntentForResult results = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ResultsActivity.class.getName(), results.intent.getComponent().getClassName());
        SearchOptions options = results.intent.getParcelableExtra("options");
        assertEquals(andel, options.getStart());
        assertEquals(mustek, options.getEnd());
        // With the time dialog untouched, the search is for a departure.
        assertTrue(options.isDeparture());
        // "Now" is resolved to the moment of the search.
        assertTrue(Math.abs(options.getTimeMillis() - TimeUtils.pragueTimeNowMillis()) < 60 * 1000);
        // The default of true makes this fail when the extra is missing, so the form must send
        // forceOnline explicitly as false.
        assertFalse(results.intent.getBooleanExtra("forceOnline", true));
        // A valid search shows no error dialog.
        assertNull(shownChild(ErrorDialog.class));
    }

    @Test
    public void missingPlaceGivesItsErrorDialog() {
        pick(R.id.departure, StartEndVia.START, andel);

        // Only the departure is filled, so the missing arrival gives the input-missing error.
        assertEquals(activity.getString(R.string.err_input_missing), searchErrorTitle());
    }

    @Test
    public void samePlaceTwiceGivesItsErrorDialog() {
        pick(R.id.departure, StartEndVia.START, andel);
        // A separate Place object with the same fields as andel, so the form must treat places as
        // the same by equality rather than by identity.
        pick(R.id.arrival, StartEndVia.END, new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran"));

        assertEquals(activity.getString(R.string.err_start_end_equal), searchErrorTitle());
    }

    @Test
    public void optionsScreenReturnsChangedOptionsThatTheFormShows() {
        // With default options the summary row and the clear button both start hidden.
        ExtendedOptionsInfo info = activity.findViewById(R.id.extended_options_info);
        assertEquals(View.GONE, info.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clear_options).getVisibility());

        activity.findViewById(R.id.options).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OptionsActivity.class.getName(), opened.intent.getComponent().getClassName());

        // On the options screen: buses off, only direct journeys.
        OptionsActivity optionsScreen = Robolectric.buildActivity(OptionsActivity.class, opened.intent).setup().get();
        ((ViewGroup) optionsScreen.findViewById(R.id.bus)).getChildAt(0).performClick();
        // Turns on the only-direct filter, the second change that later shows up as an icon on the
        // start screen.
        optionsScreen.findViewById(R.id.only_direct).performClick();
        // By the time it finishes, the options screen must have set RESULT_OK and its options,
        // which the shadow then exposes exactly as the start screen would receive them.
        optionsScreen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(optionsScreen).getResultCode());
        Intent result = shadowOf(optionsScreen).getResultIntent();
        SearchOptions returned = OptionsActivity.OptionsResultIntent.getOptions(result);
        // Tapping the first child of the bus row leaves exactly one disabled mode, BUS.
        assertEquals(Arrays.asList(SearchOptions.TransportMode.BUS), returned.getDisabledTransportModes());
        assertTrue(returned.onlyDirect());

        // Feeds the options screen's result back to the start screen as the answer to the original
        // request.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        idle();

        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_options).getVisibility());
        // The icon row is the summary's first child, and each ImageView reports the drawable
        // resource it was created from; the expected order puts disabled modes before the filter
        // icon.
        ViewGroup icons = (ViewGroup) info.getChildAt(0);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < icons.getChildCount(); i++) {
            shown.add(shadowOf(((ImageView) icons.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(R.drawable.bus_disabled, R.drawable.filter_direct), shown);

        // Opened again, the options screen shows buses off, with the off icon.
        activity.findViewById(R.id.options).performClick();
        // The new request carries the options the form now holds, so the reopened screen starts
        // from them rather than from defaults.
        optionsScreen = Robolectric.buildActivity(OptionsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ImageView busIcon = optionsScreen.findViewById(R.id.bus).findViewById(R.id.icon);
        assertEquals(R.drawable.bus_disabled, shadowOf(busIcon.getDrawable()).getCreatedFromResId());
        optionsScreen.finish();

        // "Clear options" goes back to all modes and no filter.
        activity.findViewById(R.id.clear_options).performClick();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void timeDialogSetsArrivalOrDepartureAndTime() {
        TextView timeText = activity.findViewById(R.id.time_text);
        // The time label always ends with a trailing space, whether it shows "now" or a chosen
        // time.
        assertEquals(activity.getString(R.string.now) + " ", timeText.getText().toString());

        // Arrival, one hour later than offered.
        activity.findViewById(R.id.time_container).performClick();
        idle();
        // The time dialog is a child fragment of the search form; it is cast to AlertDialog to
        // reach its positive button.
        AlertDialog dialog = (AlertDialog) shownChild(DateTimeDialog.class).getDialog();
        dialog.findViewById(R.id.arrival).performClick();
        DateTimePicker picker = dialog.findViewById(R.id.picker);
        // The offered time is whatever the dialog opens with, here the current time, so the test
        // compares differences rather than absolute values.
        long offered = picker.getTime();
        dialog.findViewById(R.id.plus_hour).performClick();
        long picked = picker.getTime();
        // The hour step stays within the day: 23:xx goes to 00:xx of the same day.
        assertTrue(picked - offered == HOUR || picked - offered == -23 * HOUR);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The expected label is built with the same TimeUtils formatters, so the check holds
        // whatever day and hour the test runs at.
        assertEquals(activity.getString(R.string.arrival) + " " + TimeUtils.formatRelativeDay(picked, false, activity)
                + " " + TimeUtils.formatTime(picked, false) + " ", timeText.getText().toString());
        // A chosen time makes the reset button visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_time).getVisibility());

        // Reopened on that time: departure, one day later.
        activity.findViewById(R.id.time_container).performClick();
        idle();
        dialog = (AlertDialog) shownChild(DateTimeDialog.class).getDialog();
        picker = dialog.findViewById(R.id.picker);
        // The reopened dialog starts at the previously chosen time, not at now.
        assertEquals(picked, picker.getTime());
        dialog.findViewById(R.id.departure).performClick();
        dialog.findViewById(R.id.plus_day).performClick();
        long nextDay = picker.getTime();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(activity.getString(R.string.departure) + " " + TimeUtils.formatRelativeDay(nextDay, false, activity)
                + " " + TimeUtils.formatTime(nextDay, false) + " ", timeText.getText().toString());

        // Back to now.
        activity.findViewById(R.id.reset_time).performClick();
        assertEquals(activity.getString(R.string.now) + " ", timeText.getText().toString());
        // INVISIBLE rather than GONE, so the hidden reset button keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reset_time).getVisibility());
    }
}
