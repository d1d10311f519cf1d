/*
 * Exercises SmsTicketsActivity under Robolectric against the server of LocalServerApp. The tests
 * cover which town's ticket groups it shows (by location, by the user's pick, or by a journey's
 * fare), the SMS a ticket tap starts, what shows when the server is unreachable, and that the
 * bundled asset matches the server's groups. Before each test the LocationProvider singleton is
 * reset. locateAt feeds a platform fix and keeps the provider's LiveData observed forever until
 * @After removes that observer. openLoaded waits in real time for the groups to reach the list.
 * shown() flattens the town header and its rows into one string, which is compared with PRAHA or
 * BEROUN.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import app.exceptions.SmsTicketLoader;
import app.ui.TownPickerDialog;
import app.util.AppPrefs;
import app.util.LocationProvider;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Fare;
import cz.dalretra.pubtran.domain.SmsTicket;
import cz.dalretra.pubtran.domain.SmsTicketGroup;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SMS tickets screen against the stand-in server's "smstickets" (towns Praha and Beroun). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class SmsTicketsScreenTest {

    /**
     * A no-op observer whose only job is to observe the location LiveData; keeping one instance
     * lets stopLocation remove exactly this observer.
     */
    private final Observer<Object> anyLocation = l -> { };

    @Before
    public void freshLocationProvider() throws Exception {
        // The singleton outlives the application of an earlier test; the screen must read this one's.
        Field instance = LocationProvider.class.getDeclaredField("instance");
        // setAccessible is needed because the test cannot reach the static field otherwise;
        // writing null drops the old instance.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopLocation() {
        // Without this removal the forever-observer would stay on the provider after the test
        // ends.
        LocationProvider.getInstance().getLocationLiveData().removeObserver(anyLocation);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes (lat, lon) the user's last location, through the platform provider the app listens to. */
    private void locateAt(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // The fine-location permission is granted before the fix is simulated on the shadow
        // LocationManager.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Observing forever keeps the LiveData observed outside any lifecycle; idle() then
        // delivers what was posted to the main looper.
        LocationProvider.getInstance().getLocationLiveData().observeForever(anyLocation);
        idle();
    }

    private static SmsTicketsActivity open(Fare fare) {
        // A null fare opens the screen with no journey context, as most tests here do.
        return Robolectric.buildActivity(SmsTicketsActivity.class,
                SmsTicketsActivity.SmsTicketIntents.createIntent(fare, RuntimeEnvironment.getApplication())).setup().get();
    }

    /** Opens the screen and waits for the server's groups. */
    private static SmsTicketsActivity openLoaded(Fare fare) throws InterruptedException {
        SmsTicketsActivity activity = open(fare);
        ListView list = activity.findViewById(R.id.list);
        // Up to 400 rounds of 25 ms is about 10 s. Sleeping lets background work finish, and
        // idling delivers its posted result. If the limit passes, the method returns anyway and
        // the assertions fail on the empty list.
        for (int i = 0; i < 400 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown town and its rows as "title / description / price". */
    private static String shown(SmsTicketsActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        // The town header lives outside the list, so it is read from the decor view.
        StringBuilder sb = new StringBuilder(text(activity.getWindow().getDecorView(), R.id.selected_town));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convertView inflates a fresh row each time, so rows can be read without
            // the list being laid out.
            View row = list.getAdapter().getView(i, null, list);
            sb.append("\n").append(text(row, R.id.title)).append(" / ").append(text(row, R.id.description))
                    .append(" / ").append(text(row, R.id.price));
        }
        return sb.toString();
    }

    /**
     * Each constant is a town's header line followed by one "title / description / price" line per
     * ticket, in server order.
     */
    private static final String PRAHA = "SMS jízdenky PID"
            + "\nJízdenka na 30 minut / Platí v Praze (pásmo P) ve všech prostředcích PID. / 31 Kč"
            + "\nJízdenka na 90 minut / Platí v Praze (pásmo P) ve všech prostředcích PID. / 42 Kč";
    private static final String BEROUN = "SMS jízdenky Beroun"
            + "\nJízdenka na 45 minut / Platí v městské dopravě v Berouně. / 20 Kč";

    @Test
    public void showsTheGroupsOfTheNearestTown() throws Exception {
        // These coordinates lie next to the Beroun stops of the route test (49.9596, 14.0752), so
        // Beroun is the nearest town, not Praha.
        locateAt(49.96, 14.07);

        assertEquals(BEROUN, shown(openLoaded(null)));
    }

    @Test
    public void townPickedByTypingWithoutDiacriticsIsShownAndRemembered() throws Exception {
        SmsTicketsActivity activity = openLoaded(null);
        assertEquals(PRAHA, shown(activity)); // no location: the town nearest to Prague

        // The dropdown adds TownPickerDialog as a fragment; idle() runs that transaction, and the
        // dialog is then found by its type.
        activity.findViewById(R.id.town_dropdown).performClick();
        idle();
        TownPickerDialog picker = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TownPickerDialog) {
                picker = (TownPickerDialog) f;
            }
        }
        ((EditText) picker.getDialog().findViewById(R.id.input)).setText("sms jizdenky be");
        ListView towns = picker.getDialog().findViewById(R.id.list);
        assertEquals(1, towns.getAdapter().getCount());
        View town = towns.getAdapter().getView(0, null, towns);
        assertEquals("SMS jízdenky Beroun", ((TextView) town).getText().toString());
        // Position 0 picks Beroun; idle() runs what the pick posts before the screen is read
        // again.
        towns.performItemClick(town, 0, 0);
        idle();

        assertEquals(BEROUN, shown(activity));
        // The pick is stored under SMS_TOWN, so a new screen with no location shows Beroun instead
        // of the Praha default.
        assertEquals("SMS jízdenky Beroun", AppPrefs.getString("SMS_TOWN"));
        assertEquals(BEROUN, shown(openLoaded(null)));
    }

    @Test
    public void tappingATicketComposesItsSms() throws Exception {
        SmsTicketsActivity activity = openLoaded(null);
        ListView list = activity.findViewById(R.id.list);

        // Row 1 of Praha is the 90-minute ticket at 42 Kč.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The tap starts an ACTION_VIEW intent with an sms: URI to the ticket's phone number and
        // its message as sms_body.
        assertEquals("sms:90206", sms.getDataString());
        assertEquals("DPT42", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aJourneysFareOpensItsTownWithItsTicketMarked() throws Exception {
        // A fare's payment map carries an "sms" array of {message, phone, price}; this one entry
        // matches Beroun's 20 Kč ticket.
        HashMap<String, Object> sms = new HashMap<>();
        sms.put("message", "BER20");
        sms.put("phone", "90206");
        sms.put("price", 20.0);
        HashMap<String, Object> payment = new HashMap<>();
        payment.put("sms", new Object[]{sms});

        // With no location set, the fare alone must select Beroun over the Praha default.
        SmsTicketsActivity activity = openLoaded(new Fare(MapAnucStruct.fromHashMap(payment)));

        assertEquals(BEROUN, shown(activity));
        ListView list = activity.findViewById(R.id.list);
        // The marked row's background must be a ColorDrawable in sms_highlight; the cast fails if
        // the row is drawn any other way.
        assertEquals(activity.getColor(R.color.sms_highlight),
                ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
    }

    @Test
    public void withTheServerDownTheCachedGroupsShow() throws Exception {
        openLoaded(null);
        // The first load has already run; the backend is then pointed at an address where the
        // request is expected to fail.
        AppPrefs.putString("BACKEND_URL", "http://127.0.0.1:9/api/v1/");

        SmsTicketsActivity offline = open(null);
        // The cached Praha groups are shown right after setup, before any network result arrives.
        assertEquals(PRAHA, shown(offline));
        Thread.sleep(200);
        idle();
        // After 200 ms and idle(), the failed refresh must have left the cached list in place.
        assertEquals(PRAHA, shown(offline));
    }

    /**
     * The bundled fallback holds the stand-in's groups, in the layout Android's Parcel.marshall
     * gives them (Robolectric's Parcel has its own format, so it is read here by hand).
     */
    @Test
    public void bundledGroupsAreTheServersGroups() throws Exception {
        ByteBuffer parcel;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ticket_groups-cs")) {
            // Parcel data is read as little-endian.
            parcel = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        }
        StringBuilder bundled = new StringBuilder();
        // The asset is a group count. Each group then holds an int that must be 1, lat and lon as
        // doubles, two strings and a ticket count.
        for (int g = parcel.getInt(); g > 0; g--) {
            assertEquals(1, parcel.getInt());
            bundled.append(parcel.getDouble()).append(",").append(parcel.getDouble()).append(" ")
                    .append(string(parcel)).append(" / ").append(string(parcel)).append("\n");
            // Each ticket holds an int that must be 1, four strings (message, phone, title,
            // description) and the price as an int.
            for (int t = parcel.getInt(); t > 0; t--) {
                assertEquals(1, parcel.getInt());
                String message = string(parcel), phone = string(parcel), title = string(parcel), description = string(parcel);
                bundled.append("  ").append(title).append(" / ").append(description).append(" / sms:").append(phone)
                        .append(" ").append(message).append(" / ").append(parcel.getInt()).append("\n");
            }
        }
        // No bytes may remain, so an asset with extra data fails here.
        assertEquals(0, parcel.remaining());

        // Points the loader at the running local server before asking for the groups.
        AppPrefs.putString("BACKEND_URL", LocalServerApp.server().backendUrl());
        StringBuilder served = new StringBuilder();
        // getTickets() is called directly, and its result is cast to a typed list.
        for (SmsTicketGroup group : (List<SmsTicketGroup>) new SmsTicketLoader().getTickets()) {
            served.append(group.lat).append(",").append(group.lon).append(" ").append(group.title).append(" / ")
                    .append(group.description).append("\n");
            for (SmsTicket t : group.tickets) {
                served.append("  ").append(t.title).append(" / ").append(t.description).append(" / sms:")
                        .append(t.phoneNumber).append(" ").append(t.message).append(" / ").append(t.priceCzk).append("\n");
            }
        }
        // Both sides are rendered in one format, so any difference in coordinates, texts, phone,
        // message or price shows in the compared strings.
        assertEquals(served.toString(), bundled.toString());
    }

    /** A Parcel string: its length in UTF-16 units, the units and a 0 unit, padded to 4 bytes. */
    private static String string(ByteBuffer parcel) {
        int length = parcel.getInt();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = parcel.getChar();
        }
        // The expression groups as ((length + 1) * 2 + 3) & ~3. For length 5, 10 bytes of units
        // are read; the units plus the 0 unit take 12 bytes, which stays 12 when rounded up to a
        // multiple of 4, so 2 more bytes are skipped.
        parcel.position(parcel.position() + ((length + 1) * 2 + 3 & ~3) - length * 2);
        return new String(chars);
    }
}
