/*
 * Exercises pinning in JourneyWatchManager end to end: each test searches StandInServer for
 * journeys from andel to mustek, pins one, then starts NotificationsService from the intent the
 * manager queued and checks the posted notification, its action buttons, the AlarmManager alarms
 * and the PinnedJourneyDao rows. setUp points AppPrefs at a newly started server, closes and
 * clears the static AppDatabase instance and installs a new JourneyWatchManager, in that order, so
 * the manager reads this test's database. Neighbour searches run on real threads and end on the
 * main looper, so tests poll with MainLooper.waitFor and finish with waitForSearches before
 * tearDown stops the server and deletes every stored pin.
 */
package cz.dalretra.pubtran.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import app.data.PinnedJourney;
import app.data.PinnedJourneyDao;
import app.exceptions.JourneySearchTask;
import app.util.AppPrefs;
import app.util.LoadState;
import app.util.TimeUtils;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.ResultsActivity;
import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.standin.StandInServer;
import cz.dalretra.pubtran.testing.MainLooper;

import hirondelle.date4j.DateTime;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Pinned journeys against the stand-in server: the notification, its buttons, the alarms and the end of a pin. */
@RunWith(RobolectricTestRunner.class)
public class JourneyWatchTest {

    private final Place andel = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place mustek = new Place(null, 50.0834, 14.4237, 107, "Můstek", "Praha", null, Place.Type.METRO_B, "pubtran");

    /**
     * Started anew in each setUp and stopped in each tearDown, so no test sees another's server.
     */
    private StandInServer server;
    private Application app;
    /**
     * Stays null until startService runs; tearDown destroys it only when set, so a test that never
     * starts the service skips that step.
     */
    private ServiceController<NotificationsService> service;
    /** The notification the manager handed to the foreground service when the journey was pinned. */
    private Notification first;
    /**
     * Set by pinTomorrow to the id the manager gives the pinned journey; tests pass it to
     * setDepartureOffset and use it as the notification id.
     */
    private int pinnedId;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // Written before any search or pin, so JourneySearchTask and the manager reach this test's
        // server and not one left from an earlier test.
        AppPrefs.putString("BACKEND_URL", server.backendUrl());
        // The settings outlive a test (AppPrefs holds the first one's preferences): alerts off, as on a first run.
        AppPrefs.putInt("WATCH_SECS_BEFORE_DEPARTURE", -1);
        AppPrefs.putInt("WATCH_SECS_BEFORE_ARRIVAL", -1);
        app = RuntimeEnvironment.getApplication();
        // Lets the manager schedule exact alarms; departureAlertSchedulesAnExactWakeUpAlarm
        // expects one of type RTC_WAKEUP.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Each test is a fresh start of the app: this test's database, and a manager that reads it.
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "instance");
        // Null when no database has been opened yet in this run; otherwise the previous test's
        // connection is closed before the field is cleared.
        if (database != null) {
            database.close();
        }
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        // Built only after the database field is cleared; a manager made earlier would still hold
        // the pins it loaded from the previous database.
        JourneyWatchManager.instance = new JourneyWatchManager();
    }

    @After
    public void tearDown() {
        // Null when the test never reached startService, as in the arrived-pin test.
        if (service != null) {
            service.destroy();
        }
        server.stop();
        // No pin of this test stays with the manager that later tests find.
        for (PinnedJourney pinned : PinnedJourneyDao.get().getAll()) {
            PinnedJourneyDao.get().deleteById(pinned.getId());
        }
        // Replaced only after the rows are deleted, so this manager has nothing left to load.
        JourneyWatchManager.instance = new JourneyWatchManager();
    }

    /**
     * Noon in the Prague zone, days from today: noonOf(1) is tomorrow at 12:00, still ahead at any
     * hour the test runs, and noonOf(-1) is yesterday at 12:00, whose journeys have already
     * arrived.
     */
    private SearchOptions noonOf(int days) {
        // The day is taken in the Prague zone and not the JVM default zone, so near midnight it is
        // the same day the app computes.
        LocalDate day = LocalDate.now(TimeUtils.pragueZone.toZoneId()).plusDays(days);
        long time = day.atTime(LocalTime.NOON).atZone(TimeUtils.pragueZone.toZoneId()).toInstant().toEpochMilli();
        return new SearchOptions(andel, mustek, time, true);
    }

    /**
     * Runs the search for one result page, picked by setSearchIndex; every test here asks for
     * index 0.
     */
    private static List<Journey> search(SearchOptions options, int index) throws Exception {
        SearchOptions page = new SearchOptions(options);
        page.setSearchIndex(index);
        return new JourneySearchTask(page).getResult();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Pins the journey and lets the system start the foreground service the manager asks for. */
    private int pin(Journey journey, SearchOptions options) {
        // Order matters: watchJourney stores the pin and asks for the service, startService takes
        // that request, and only then is the stored id looked up by hash.
        JourneyWatchManager.instance.watchJourney(journey, options);
        startService();
        // The id is narrowed to an int because notification ids are ints; if no pin has that hash,
        // intValue on the null result throws a NullPointerException.
        return JourneyWatchManager.instance.findIdByHash(journey.hash()).intValue();
    }

    /** Pins the first of tomorrow's journeys from noon on; returns all that the stand-in found. */
    private List<Journey> pinTomorrow() throws Exception {
        SearchOptions options = noonOf(1);
        List<Journey> journeys = search(options, 0);
        // Pins index 0, so the neighbour the Next button moves to is index 1 of the same list.
        pinnedId = pin(journeys.get(0), options);
        return journeys;
    }

    private void startService() {
        // getNextStartedService removes the intent from the shadow's queue, so each pin must be
        // followed by exactly one startService call; null means the manager never asked for the
        // service.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("the foreground service was not started", start);
        // Kept before the service runs, so tests can check the notification as it was at the
        // moment of pinning.
        first = NotificationsService.ServiceIntents.getNotification(start);
        // create and startCommand run onCreate and onStartCommand as the system would, with flags
        // 0 and start id 1.
        service = Robolectric.buildService(NotificationsService.class, start).create().startCommand(0, 1);
    }

    /** Waits until no neighbour search of a pin is running, so none outlives the test. */
    private static void waitForSearches() {
        MainLooper.waitFor("the neighbour searches", () -> {
            // Reads the manager's private map by reflection; an empty map also counts as done.
            Map<Long, JourneyWatchManager.WatchedJourney> pins = ReflectionHelpers.getField(JourneyWatchManager.instance, "watchedJourneys");
            for (JourneyWatchManager.WatchedJourney wj : pins.values()) {
                if (wj.state == LoadState.LOADING) return false;
            }
            return true;
        });
    }

    /** The scheduled alarm of that type (the manager keeps one of each). */
    private ShadowAlarmManager.ScheduledAlarm alarm(int type) {
        // Returns the first scheduled alarm of that type or null: RTC is the refresh alarm,
        // RTC_WAKEUP the departure alert.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.type == type) return alarm;
        }
        return null;
    }

    private Notification.Action action(int id, int title) {
        // Reads the notification as currently posted under that id, so later calls see the
        // manager's reposts.
        return action(shadowOf(notifications()).getNotification(id), title);
    }

    private Notification.Action action(Notification notification, int title) {
        if (notification.actions == null) return null;
        for (Notification.Action action : notification.actions) {
            // Matches by the visible title against the string resource, so button order does not
            // matter; null means no such button yet, which is what the waitFor loops poll for.
            if (action.title.toString().equals(app.getString(title))) return action;
        }
        return null;
    }

    @Test
    public void pinningFromTheResultsScreenStoresTheJourneyAndPostsItsTimes() throws Exception {
        // Granted before the activity starts, so the permission holds when the pin menu item runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SearchOptions options = noonOf(1);
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                ResultsActivity.ResultsIntents.searchIntent(app, options, false)).setup().get();
        ListView list = results.findViewById(R.id.list);
        // The list fills after the search finishes on another thread, so the pin item is pressed
        // only once a row exists.
        MainLooper.waitFor("the journeys", () -> list.getAdapter().getCount() > 0);
        // Presses the toolbar's pin item through onOptionsItemSelected, as a tap would; the
        // assertions below check which journey it pinned.
        results.onOptionsItemSelected(((Toolbar) results.findViewById(R.id.toolbar)).getMenu().findItem(R.id.pin));
        startService();

        List<PinnedJourney> stored = PinnedJourneyDao.get().getAll();
        assertEquals(1, stored.size());
        Journey journey = stored.get(0).getJourney();
        assertTrue(JourneyWatchManager.instance.isWatching(journey.hash()));
        boolean found = false;
        // Scans the whole first page; found becomes true when any journey has the pinned journey's
        // hash.
        for (Journey shown : search(options, 0)) found |= shown.hash() == journey.hash();
        assertTrue("the pinned journey is not one of the results", found);

        // The notification id is the stored pin's id narrowed to an int.
        Notification notification = shadowOf(notifications()).getNotification((int) stored.get(0).getId());
        assertNotNull(notification);
        // Masks the flags so only the ongoing bit is compared.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        JourneyPartRide ride = journey.getRide(0);
        String title = notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString();
        String text = notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString();
        String big = notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString();
        assertTrue(title, title.startsWith(app.getString(R.string.departs)));
        assertTrue(text, text.contains(ride.getLongName()) && text.contains(ride.getStartStopName()));
        // Departure and arrival times must both appear in the expanded text, each formatted as
        // TimeUtils.formatTime formats it.
        assertTrue(big, big.contains(TimeUtils.formatTime(ride.getDepartureTime(), false)));
        assertTrue(big, big.contains(TimeUtils.formatTime(ride.getArrivalTime(), true)));
        assertNotNull("no refresh alarm", alarm(AlarmManager.RTC));
        // Waits for the searches the pin started, so none is still running when tearDown stops the
        // server.
        waitForSearches();
    }

    @Test
    public void nextAndPreviousMoveThePinToTheNeighbour() throws Exception {
        List<Journey> journeys = pinTomorrow();
        Journey journey = journeys.get(0);
        int id = pinnedId;
        // Alone in its list at first: only the stop button, no neighbour to move to.
        assertEquals(1, first.actions.length);
        assertEquals(app.getString(R.string.cancel), first.actions[0].title.toString());
        // The Next button appears only after the neighbour searches finish and the manager reposts
        // the notification.
        MainLooper.waitFor("the neighbour journeys", () -> action(id, R.string.next) != null);

        // send fires the button's PendingIntent as a tap would; the move then runs asynchronously,
        // hence the wait.
        action(id, R.string.next).actionIntent.send();
        MainLooper.waitFor("the move to the next journey", () -> JourneyWatchManager.instance.isWatching(journeys.get(1).hash()));
        assertFalse(JourneyWatchManager.instance.isWatching(journey.hash()));
        // The move rewrites the single stored row instead of adding one, so get(0) holds the new
        // journey.
        assertEquals(journeys.get(1).hash(), PinnedJourneyDao.get().getAll().get(0).getJourney().hash());

        // The notification id stays the same after a move, so the Previous button is read from the
        // same id.
        action(id, R.string.previous).actionIntent.send();
        MainLooper.waitFor("the move back", () -> JourneyWatchManager.instance.isWatching(journey.hash()));
        assertEquals(journey.hash(), PinnedJourneyDao.get().getAll().get(0).getJourney().hash());
        waitForSearches();
    }

    @Test
    public void departureAlertSchedulesAnExactWakeUpAlarm() throws Exception {
        Journey journey = pinTomorrow().get(0);
        // The offset is in seconds: 5 * 60 = 300 s before departure.
        JourneyWatchManager.instance.setDepartureOffset(pinnedId, 5 * 60);

        ShadowAlarmManager.ScheduledAlarm wakeUp = alarm(AlarmManager.RTC_WAKEUP);
        assertNotNull(wakeUp);
        // 10 ms past the alert, so the alert counts as due when the alarm runs.
        assertEquals(journey.getRide(0).getDelayedDepartureTime() - 5 * 60 * 1000 + 10, wakeUp.triggerAtTime);
        // Type 1 marks the alert alarm; the arrived-pin test sends type 0 as the refresh alarm.
        assertEquals(1, shadowOf(wakeUp.operation).getSavedIntent().getIntExtra("type", -1));
        waitForSearches();
    }

    @Test
    public void refreshOfAJourneyOverAnHourAwayWaitsUntilTheEndOfTheDay() throws Exception {
        Journey journey = pinTomorrow().get(0);

        ShadowAlarmManager.ScheduledAlarm refresh = alarm(AlarmManager.RTC);
        assertNotNull(refresh);
        long now = System.currentTimeMillis();
        // End of today in the Prague zone, read after the pin, in milliseconds.
        long endOfDay = DateTime.forInstant(now, TimeUtils.pragueZone).getEndOfDay().getMilliseconds(TimeUtils.pragueZone);
        long hourBefore = journey.getRide(0).getDelayedDepartureTime() - 60 * 60 * 1000;
        // The refresh fires at the earlier of the end of today and one hour before the delayed
        // departure, plus 10 ms; with a journey from tomorrow noon, the hour before is at 11:00
        // tomorrow or later, so the end of today always wins here.
        assertEquals(Math.min(endOfDay, hourBefore) + 10, refresh.triggerAtTime);
        waitForSearches();
    }

    @Test
    public void arrivedPinIsDroppedAndItsNotificationCancelled() throws Exception {
        // A pin left by an earlier run whose journey (yesterday's) has arrived meanwhile, with its notification.
        SearchOptions options = noonOf(-1);
        // Yesterday's first journey, so by now it has arrived.
        Journey journey = search(options, 0).get(0);
        long id = PinnedJourneyDao.get().insert(new PinnedJourney(options, journey, -1, -1));
        // Posted under the same id the manager uses for the pin, so the test can see the manager
        // cancel it; the builder needs a small icon to build.
        notifications().notify((int) id, new NotificationCompat.Builder(app, "pinned_journeys")
                .setSmallIcon(R.drawable.ic_stat_watch).build());
        // Built only after the row exists, so it loads the pin as on an app start; the next line
        // confirms it did.
        JourneyWatchManager.instance = new JourneyWatchManager();
        assertTrue(JourneyWatchManager.instance.isWatching(journey.hash()));

        // The refresh alarm comes.
        PendingIntent alarm = NotificationsReceiver.ReceiverIntents.createForType(0);
        alarm.send();
        // Runs the main looper so the receiver and the manager's handling of the refresh both
        // complete before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // An arrived pin is gone from the manager, from the database and from the notification
        // shade, and an unwatch broadcast is sent.
        assertFalse(JourneyWatchManager.instance.isWatching(journey.hash()));
        assertTrue(PinnedJourneyDao.get().getAll().isEmpty());
        assertNull(shadowOf(notifications()).getNotification((int) id));
        boolean unwatched = false;
        // Other broadcasts may be sent too, so every one is scanned for the "journey_unwatched"
        // action.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            unwatched |= "journey_unwatched".equals(broadcast.getAction());
        }
        assertTrue(unwatched);
    }
}
