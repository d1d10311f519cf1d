/*
 * Checks three start-screen features under Robolectric with the LocalServerApp server. The first
 * is the announcement loaded by AnnouncementHelper, which pops up once per announcement and can be
 * reopened from a button. The second is web search links, built by SearchUrlBuilder and read back
 * into SearchOptions. The third is the rating dialog, driven by a launch counter in AppPrefs.
 * AnnouncementHelper's static state is read and written through reflection, so a test can reset it
 * and plant a different stored announcement. Where the order of lifecycle calls matters, the start
 * screen is driven step by step with an ActivityController; elsewhere setup() runs them all.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.ui.RatingRequestDialog;
import app.ui.SearchFragment;
import app.util.AppPrefs;
import app.util.IntentParser;
import app.util.SearchUrlBuilder;
import app.util.TimeUtils;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.announcement.Announcement;
import cz.dalretra.pubtran.announcement.AnnouncementDialog;
import cz.dalretra.pubtran.announcement.AnnouncementHelper;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.testing.MainLooper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The start screen's extras: the server's announcement, web links of searches, the rating request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class StartScreenExtrasTest {

    /**
     * Their ids and coordinates must survive the round trip through a link.
     */
    private final Place andel = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place mustek = new Place(null, 50.0834, 14.4237, 107, "Můstek", "Praha", null, Place.Type.METRO_B, "pubtran");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AnnouncementHelper keeps its state in statics, which outlive a test: reached by name. */
    private static Field helperField(String name) throws ReflectiveOperationException {
        Field field = AnnouncementHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Announcement loadedAnnouncement() {
        try {
            // Reflection errors become AssertionError, so the method can be called inside waitFor
            // lambdas without declaring them.
            return (Announcement) helperField("announcement").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String shownAnnouncementTitle(MainActivity main) {
        // Fails unless the dialog tagged "announcement" is an AnnouncementDialog. It then
        // dismisses the dialog and idles, so the next check starts with none shown.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("announcement");
        assertTrue("no announcement shown", dialog instanceof AnnouncementDialog);
        String title = ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        dialog.dismiss();
        idle();
        return title;
    }

    @Test
    public void announcementPopsUpOnceAndAgainFromTheWarningButton() throws Exception {
        // As on a first run: nothing fetched, nothing shown.
        SharedPreferences prefs = (SharedPreferences) helperField("preferences").get(null);
        // commit() writes synchronously, so the cleared state is in place before the screen is
        // built.
        prefs.edit().clear().commit();
        helperField("announcement").set(null, null);
        ((File) helperField("file").get(null)).getParentFile().mkdirs();

        // The screen asks for it as it is created, and it pops up as the screen shows.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        MainLooper.waitFor("the announcement", () -> loadedAnnouncement() != null);
        main.start().postCreate(null).resume().visible();
        idle();
        View button = main.get().findViewById(R.id.announcement);
        assertEquals("Jízdní řády i bez signálu", shownAnnouncementTitle(main.get()));
        assertEquals(View.VISIBLE, button.getVisibility());

        // A second resume must not show the dialog again once it has been seen.
        main.pause().resume();
        idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("announcement"));
        // The warning button reopens the same announcement on demand.
        button.performClick();
        idle();
        assertEquals("Jízdní řády i bez signálu", shownAnnouncementTitle(main.get()));

        // Once the server has another announcement than the stored one, that one pops up once too.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("Výluka");
        parcel.writeString("Tramvaje nejezdí.");
        parcel.writeString(null);
        parcel.writeString("OK");
        parcel.writeLong(0);
        parcel.writeLong(4_000_000_000L);
        parcel.writeInt(86400);
        // Rewinds the parcel so that CREATOR reads from the first written field.
        parcel.setDataPosition(0);
        helperField("announcement").set(null, Announcement.CREATOR.createFromParcel(parcel));
        // The stored attempt time is removed before updateData(); the wait then confirms that the
        // server's announcement has replaced the planted one.
        prefs.edit().remove("last_update_attempt_millis").commit();
        AnnouncementHelper.updateData();
        MainLooper.waitFor("the new announcement", () -> loadedAnnouncement().title.equals("Jízdní řády i bez signálu"));

        main.pause().resume();
        idle();
        // The replacement counts as new, so it pops up at the next resume and not at the one
        // after.
        assertEquals("Jízdní řády i bez signálu", shownAnnouncementTitle(main.get()));
        main.pause().resume();
        idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("announcement"));
    }

    @Test
    public void webLinkTimeWithoutOffsetIsPragueTime() {
        // The regex replaces the final segment before ":d" with a local date-time that carries no
        // offset.
        String url = SearchUrlBuilder.buildUrl(new SearchOptions(andel, mustek, 0L, true), true, false)
                .replaceFirst("[^/]+:d$", "2030-01-15T08:15:d");
        Bundle args = IntentParser.parseIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // A winter time, so +01:00.
        assertEquals(TimeUtils.parseIsoDateTime("2030-01-15T08:15:00+01:00"),
                (long) SearchFragment.SearchArguments.getOptions(args).getTimeMillis());
    }

    @Test
    public void webLinkOpensTheFormWithItsPlacesAndTimeAndSearches() {
        long time = TimeUtils.parseIsoDateTime("2030-01-15T08:15:00+01:00");
        // The offset as Android's SimpleDateFormat writes it ("ZZZZZ": +01:00); the JVM under
        // Robolectric writes +0100.
        String url = SearchUrlBuilder.buildUrl(new SearchOptions(andel, mustek, time, false), true, false)
                .replaceFirst("(\\+\\d\\d)(\\d\\d):([da])", "$1:$2:$3");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // The manifest gives such links to the start screen.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);

        // The link is the launch intent; setup() and idle() let the screen read it, fill the form
        // and start the search.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        idle();

        // The search is started for a result, so it is read with getNextStartedActivityForResult.
        Intent results = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        SearchOptions searched = results.getParcelableExtra("options");
        // The places are compared by id and by coordinates to 1e-4 degrees after travelling
        // through the link.
        assertEquals(andel.getId(), searched.getStart().getId());
        assertEquals(andel.getLat(), searched.getStart().getLat(), 1e-4);
        assertEquals(andel.getLon(), searched.getStart().getLon(), 1e-4);
        assertEquals(mustek.getId(), searched.getEnd().getId());
        assertEquals(mustek.getLat(), searched.getEnd().getLat(), 1e-4);
        assertEquals(mustek.getLon(), searched.getEnd().getLon(), 1e-4);
        assertEquals(time, (long) searched.getTimeMillis());
        // False was passed as the fourth SearchOptions argument, so isDeparture must still be
        // false.
        assertFalse(searched.isDeparture());

        TextView departure = main.findViewById(R.id.departure).findViewById(R.id.text);
        // The form's departure field shows the start place's name.
        assertEquals(searched.getStart().getName(), departure.getText().toString());
    }

    private static MainActivity launch() {
        // Each call is one launch; the counter assertions below show that it moves by one per
        // call.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void ratingRequestShowsOnceAtItsLaunchAndDislikeOpensFeedback() {
        // MainActivity asks from the tenth launch on.
        AppPrefs.putInt("LAUNCH_COUNTER", 8);
        AppPrefs.putBoolean("RATING_DIALOG_SHOWN", false);

        // Launch nine: the counter goes from 8 to 9, and no dialog is shown yet.
        assertNull(launch().getSupportFragmentManager().findFragmentByTag("rating"));
        assertEquals(9, AppPrefs.getInt("LAUNCH_COUNTER"));

        MainActivity main = launch();
        // Launch ten shows the RatingRequestDialog tagged "rating".
        DialogFragment rating = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rating");
        assertTrue(rating instanceof RatingRequestDialog);
        ((AlertDialog) rating.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent started;
        // Started intents are drained until one targets FeedbackActivity. Intents without a
        // component are skipped, and a null result ends the loop.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && (started.getComponent() == null
                || !FeedbackActivity.class.getName().equals(started.getComponent().getClassName())));
        assertTrue("feedback not opened", started != null);
        // Feedback opens with the rating request's message filled in.
        assertEquals(main.getString(R.string.rating_request_feedback_message), FeedbackActivity.FeedbackExtras.getMessage(started));

        // Launch eleven: the counter reaches 11 and the dialog does not come back.
        assertNull(launch().getSupportFragmentManager().findFragmentByTag("rating"));
        assertEquals(11, AppPrefs.getInt("LAUNCH_COUNTER"));
    }
}
