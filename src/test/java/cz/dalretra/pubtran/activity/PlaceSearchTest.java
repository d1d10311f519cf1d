package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.data.SearchHistoryDao;
import app.stops.StopsCache;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.autocomplete.AutocompleteHelper;
import cz.dalretra.pubtran.autocomplete.AutocompleteJni;
import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RankedPlace;
import cz.dalretra.pubtran.domain.StartEndVia;
import cz.dalretra.pubtran.start.LocalServerApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The place search against the stand-in server (LocalServerApp points the app at it). The bundled
 * places file holds the server's towns and its stops of data version 1; Na Knížecí (106) and
 * Beroun, Závodí (204) came with version 2, so only the server's suggestions and its stops sync
 * know them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class PlaceSearchTest {

    @Before
    public void freshStart() {
        // Each test is a fresh start of the app: the native library's one instance, the database and
        // the search history start over on this test's files (no past searches).
        ReflectionHelpers.setStaticField(AutocompleteJni.class, "instance", null);
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(SearchHistoryDao.class, "cachedHistory", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AutocompleteActivity openPicker(Intent intent) {
        AutocompleteActivity picker = Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    /** Types the text and waits until the offline rows and the server's suggestions are shown. */
    private static void type(AutocompleteActivity picker, String text) throws InterruptedException {
        ((EditText) picker.findViewById(R.id.edit_text)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (long end = System.currentTimeMillis() + 10000; picker.loading && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertFalse("suggestions never came", picker.loading);
    }

    /** The place rows shown: title, then "offline" or "online". */
    private static List<String> rows(AutocompleteActivity picker) {
        ListView list = picker.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != 0) continue;
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.info)).getText());
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void twoLettersListStopsFromTheFileThenTheServer() throws Exception {
        AutocompleteActivity picker = openPicker(AutocompleteActivity.LaunchIntents.createIntent(StartEndVia.START, null, null, null));

        type(picker, "na");

        // The file's matches first (a name starting with the query, then any word starting with it,
        // shorter names first), then what only the server knows; a stop from both is listed once.
        assertEquals(List.of("Národní divadlo Praha, okres Hlavní město Praha",
                "Karlovo náměstí Praha, okres Hlavní město Praha",
                "Smíchovské nádraží Praha, okres Hlavní město Praha",
                "Beroun, Husovo náměstí Beroun, okres Beroun",
                "Na Knížecí Zastávka autobusu, Praha"), rows(picker));
    }

    @Test
    public void emptyQueryShowsNoRows() throws Exception {
        AutocompleteActivity picker = openPicker(AutocompleteActivity.LaunchIntents.createIntent(StartEndVia.END, null, null, null));
        type(picker, "mů");
        assertEquals(1, rows(picker).size());

        type(picker, "");

        assertEquals(List.of(), rows(picker));
        ListView list = picker.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void keyboardPicksTheTopRowAndTappingARowReturnsItToTheForm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        // Start: "an" and the keyboard's action takes the top row; the form then asks for the end.
        main.findViewById(R.id.departure).performClick();
        ShadowActivity.IntentForResult startPick = shadowOf(main).getNextStartedActivityForResult();
        AutocompleteActivity picker = openPicker(startPick.intent);
        type(picker, "an");
        ((EditText) picker.findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(startPick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Anděl", text(main.findViewById(R.id.departure), R.id.text));

        // End: "mů" and a tap on the row.
        ShadowActivity.IntentForResult endPick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StartEndVia.END, AutocompleteActivity.LaunchIntents.getStartEndVia(endPick.intent));
        picker = openPicker(endPick.intent);
        type(picker, "mů");
        ListView list = picker.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(endPick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();

        assertEquals("Anděl", text(main.findViewById(R.id.departure), R.id.text));
        assertEquals("Můstek", text(main.findViewById(R.id.arrival), R.id.text));
        assertEquals(Integer.valueOf(107), ((cz.dalretra.pubtran.view.FromToView) main.findViewById(R.id.from_to)).getEnd().getId());
    }

    @Test
    public void syncReplacesThePlacesFileWithTheServersList() {
        assertEquals(List.of(), AutocompleteHelper.findPlaces("na kn", StartEndVia.START, null, null, 10));
        assertEquals(1, AutocompleteJni.getInstance().version());

        assertTrue(StopsCache.refresh());

        assertEquals(2, AutocompleteJni.getInstance().version());
        List<RankedPlace> found = AutocompleteHelper.findPlaces("na kn", StartEndVia.START, null, null, 10);
        assertEquals(1, found.size());
        Place place = found.get(0).getPlace();
        assertEquals(Integer.valueOf(106), place.getId());
        assertEquals("Na Knížecí", place.getName());
        assertEquals("Praha", place.getMunicipality());
        assertEquals(List.of(Place.Type.BUS), place.getTypes());
        assertFalse(place.isFromOnline());
        assertEquals("Beroun, Závodí", AutocompleteJni.getInstance().placeName(204));
    }
}
