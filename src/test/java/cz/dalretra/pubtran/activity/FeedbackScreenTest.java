/*
 * Sends feedback from FeedbackActivity to the server LocalServerApp runs and checks what lands in
 * its storage directory. send opens the screen with the intent FeedbackExtras.createIntent makes,
 * fills the email and message fields and clicks the send item. Callers then wait for the toast
 * that tells the outcome. reports lists the report folders under bugreports. The success test
 * counts them before and after and reads the newest folder's text and screenshot. The failure test
 * points BACKEND_URL at a closed local port and checks that the screen stays open with its text.
 */
package cz.dalretra.pubtran.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import app.util.AppPrefs;
import app.util.ReportUtils;
import app.util.SearchUrlBuilder;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.dalretra.pubtran.testing.MainLooper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The feedback screen sending its report to the stand-in server's bug report store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class FeedbackScreenTest {

    private final Place andel = new Place(null, 50.0710, 14.4040, 101, "Anděl", "Praha", null, Place.Type.METRO_B, "pubtran");
    private final Place mustek = new Place(null, 50.0834, 14.4237, 107, "Můstek", "Praha", null, Place.Type.METRO_B, "pubtran");

    /** Opens the screen as the results screen does, fills it in and presses Send. */
    private FeedbackActivity send(String email, String message, SearchOptions options, String screenshot) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, FeedbackActivity.FeedbackExtras.createIntent(
                R.string.report_problem, "", "Výsledky", options, null, false, screenshot)).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.text)).setText(message);
        // Sending runs in the background; the toast awaited by each test is the sign that it
        // ended.
        shadowOf(activity).clickMenuItem(R.id.send);
        return activity;
    }

    /**
     * Before any report is stored the folder may not exist, which counts as none.
     * try-with-resources closes the directory stream Files.list opens.
     */
    private static List<Path> reports() throws IOException {
        Path dir = LocalServerApp.server().storage().resolve("bugreports");
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.collect(Collectors.toList());
        }
    }

    @Test
    public void sendingDeliversTextEmailAndScreenshot() throws Exception {
        // A 20x20 red bitmap saved through ReportUtils; the returned path is both sent with the
        // report and compared byte for byte below.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String screenshot = ReportUtils.saveScreenshot(bitmap);
        // A fixed time keeps the URL the report records equal to the one SearchUrlBuilder builds
        // in the assertion.
        SearchOptions options = new SearchOptions(andel, mustek, 1_800_000_000_000L, true);
        // Counting first keeps the check valid when earlier tests already stored reports.
        int before = reports().size();

        FeedbackActivity activity = send("cestujici@example.cz", "Spoj nejede podle jízdního řádu", options, screenshot);
        MainLooper.waitFor("the sent toast", () -> activity.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));

        List<Path> reports = reports();
        assertEquals(before + 1, reports.size());
        // The store numbers its reports: the newest is this one.
        Path report = LocalServerApp.server().storage().resolve("bugreports").resolve("report-" + reports.size());
        String text = new String(Files.readAllBytes(report.resolve("report.txt")), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("Spoj nejede podle jízdního řádu\n"));
        assertTrue(text, text.contains("Odkud: Praha, Anděl"));
        assertTrue(text, text.contains("email: cestujici@example.cz\n"));
        assertTrue(text, text.contains("Verze aplikace: 5.22.1\n"));
        // Both flags false match the URL the report is expected to record for these options.
        assertTrue(text, text.contains("url: " + SearchUrlBuilder.buildUrl(options, false, false) + "\n"));
        assertArrayEquals(Files.readAllBytes(Paths.get(screenshot)), Files.readAllBytes(report.resolve("screenshot.jpg")));

        // The screen closes shortly after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingSendShowsTheErrorAndKeepsTheText() throws Exception {
        // A closed local port, as TestApp uses, makes the send fail without reaching any host.
        AppPrefs.putString("BACKEND_URL", "http://127.0.0.1:9/api/v1/");

        FeedbackActivity activity = send("cestujici@example.cz", "Nefunguje to", null, null);
        MainLooper.waitFor("the error toast", () -> activity.getString(R.string.feedback_error).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the same 200 ms the screen is still open, and the message is kept for another try.
        assertFalse(activity.isFinishing());
        assertEquals("Nefunguje to", ((EditText) activity.findViewById(R.id.text)).getText().toString());
        // No fragment is left attached once the failure is shown.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
