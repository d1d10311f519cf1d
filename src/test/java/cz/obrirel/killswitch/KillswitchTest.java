package cz.obrirel.killswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppPrefs;

import com.sun.net.httpserver.HttpServer;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.MainActivity;
import cz.dalretra.pubtran.start.LocalServerApp;
import cz.obrirel.killswitch.model.Action;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The kill switch against a local server standing in for the kill-switch host. */
@RunWith(RobolectricTestRunner.class)
public class KillswitchTest {

    private HttpServer server;
    /**
     * Holds one entry per request, so counting the entries shows whether a stored answer spared a
     * request.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    /** What the server answers; a null body makes it answer 500 with a plain-text page. */
    private volatile String reply;
    /**
     * A blocking queue, so awaitResult can wait up to five seconds for the callback.
     */
    private final BlockingQueue<Killswitch.Result> results = new LinkedBlockingQueue<>();
    private final List<Action> clicked = new CopyOnWriteArrayList<>();
    /** Held here because Killswitch holds it weakly. */
    private final KillswitchListener listener = new KillswitchListener() {
        @Override
        public void onKillswitchResolved(Killswitch.Result result) {
            results.add(result);
        }

        @Override
        public void onActionClicked(Action action) {
            clicked.add(action);
        }
    };
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            String body = reply;
            // A null reply becomes status 500 with a plain-text body, the case in which the
            // request fails.
            int status = body == null ? 500 : 200;
            byte[] bytes = (body == null ? "Internal Server Error" : body).getBytes(StandardCharsets.UTF_8);
            // The content length is set to the exact byte count, and the stream is closed after
            // writing.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            exchange.close();
        });
        server.start();
        AppPrefs.putString("KILLSWITCH_URL", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void runLeavesTheStartScreenUsable() throws Exception {
        reply = "{\"state\":\"run\",\"ttl\":3600}";
        // setup() takes MainActivity through create, start and resume; the check's request then
        // shows up in queries.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A run answer starts no activity, so the test waits on the stored next-check time
        // instead.
        awaitNextCheck();

        assertEquals(1, queries.size());
        // The exact query string is compared, including parameter order and the version values
        // from the test environment.
        assertEquals("app=pubtran&os=android&os_version=35&app_version=52201000", queries.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void killShowsTheServersDialogOverTheStartScreenAndAgainOnReturn() throws Exception {
        reply = "{\"state\":\"kill\",\"ttl\":3600,\"rule_id\":7,\"title\":\"Verze už není podporována\","
                + "\"message\":\"Aktualizujte prosím aplikaci.\",\"actions\":[{\"label\":\"Aktualizovat\","
                + "\"type\":\"link\",\"link\":\"market://details?id=cz.dalretra.pubtran\"}]}";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A kill answer opens KillswitchActivity over the start screen, and awaitStartedActivity
        // polls for its intent.
        Intent shown = awaitStartedActivity();
        assertEquals(KillswitchActivity.class.getName(), shown.getComponent().getClassName());

        // The captured intent is replayed into a new KillswitchActivity, so the dialog is built
        // from the extras the library put into it.
        KillswitchActivity dialog = Robolectric.buildActivity(KillswitchActivity.class, shown).setup().get();
        assertEquals("Verze už není podporována", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The message's own title only: the window shows none above it.
        assertNull(dialog.findViewById(androidx.appcompat.R.id.title));
        assertEquals("Aktualizujte prosím aplikaci.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        ViewGroup actions = dialog.findViewById(R.id.actionContainer);
        assertEquals(1, actions.getChildCount());
        assertEquals("Aktualizovat", ((Button) actions.getChildAt(0)).getText().toString());

        // Back does not close it; the link opens the store and the dialog stays.
        dialog.onBackPressed();
        actions.getChildAt(0).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(dialog.isFinishing());

        // Going back to the start screen brings the dialog up again, without asking the server.
        main.pause().resume();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(KillswitchActivity.class.getName(), again.getComponent().getClassName());
        assertNotNull(again.getParcelableExtra(KillswitchActivity.KEY_RESPONSE));
        assertTrue(dialog.isFinishing());
        assertEquals(1, queries.size());
    }

    @Test
    public void killFromTheStandInIsCheckedAgainAtTheNextStart() throws Exception {
        // Below the stand-in's minimum version: it answers kill, with ttl 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 51000000;
        AppPrefs.putString("KILLSWITCH_URL", LocalServerApp.server().killswitchUrl());
        // Each of the two inits must open the dialog again.
        for (int start = 0; start < 2; start++) {
            Killswitch.init(app, "pubtran", listener);
            assertEquals(KillswitchActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
        }
        // A kill answer opens the dialog without reporting any result to the listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void infoCanBeDismissed() throws Exception {
        reply = "{\"state\":\"info\",\"ttl\":60,\"show_every\":86400,\"title\":\"Výluka\",\"message\":\"Metro C nejede.\","
                + "\"actions\":[{\"label\":\"Zavřít\",\"type\":\"cancel\"}]}";
        Killswitch.init(app, "pubtran", listener);
        Intent shown = awaitStartedActivity();

        KillswitchActivity dialog = Robolectric.buildActivity(KillswitchActivity.class, shown).setup().get();
        assertEquals("Výluka", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.actionContainer)).getChildAt(0).performClick();

        // The cancel action finishes the dialog, passes the action to onActionClicked and reports
        // INFO_CANCELLED.
        assertTrue(dialog.isFinishing());
        assertEquals("cancel", clicked.get(0).getType());
        assertEquals(Killswitch.Result.INFO_CANCELLED, awaitResult());
    }

    @Test
    public void serverErrorLetsTheAppGoOnAndAsksAgainNextTime() throws Exception {
        reply = null;
        Killswitch.init(app, "pubtran", listener);
        // A 500 answer reports REQUEST_FAILED and starts no dialog.
        assertEquals(Killswitch.Result.REQUEST_FAILED, awaitResult());
        assertNull(shadowOf(app).getNextStartedActivity());

        Killswitch.init(app, "pubtran", listener);
        assertEquals(Killswitch.Result.REQUEST_FAILED, awaitResult());
        // A failure does not hold off the next check: the second init sends its own request.
        assertEquals(2, queries.size());
    }

    @Test
    public void noSecondRequestWithinTheTtl() throws Exception {
        reply = "{\"state\":\"run\",\"ttl\":3600}";
        Killswitch.init(app, "pubtran", listener);
        assertEquals(Killswitch.Result.RESPONSE_RUN, awaitResult());
        long nextCheck = Preferences.getNextCheck(app);
        // A ttl of 3600 seconds becomes a next-check time about 3,600,000 ms ahead; 3,500,000
        // leaves room for the time the test has already taken.
        assertTrue(nextCheck > System.currentTimeMillis() + 3_500_000L);

        Killswitch.init(app, "pubtran", listener);
        // Within that time init reports TTL_NOT_EXPIRED without sending a request.
        assertEquals(Killswitch.Result.TTL_NOT_EXPIRED, awaitResult());
        assertEquals(1, queries.size());
        // Kept in the app's own file, not the nameless one.
        assertEquals(nextCheck, app.getSharedPreferences("cz.obrirel.lib_killswitch.pubtran", 0).getLong("next_check", 0));
    }

    @Test
    public void aRecreatedDialogComesBackOnceOnReturn() throws Exception {
        reply = "{\"state\":\"kill\",\"ttl\":3600,\"title\":\"Konec\",\"message\":\"Aktualizujte.\"}";
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate() destroys and rebuilds the dialog activity, as a configuration change would.
        Robolectric.buildActivity(KillswitchActivity.class, awaitStartedActivity()).setup().recreate();

        main.pause().resume();
        // Exactly one start follows the resume; the second poll returns null, so the recreated
        // dialog did not add a duplicate.
        assertEquals(KillswitchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aChangedInfoIsShownWithinTheShowEveryInterval() throws Exception {
        // With ttl 0 the second init asks the server again, and the changed info must appear even
        // though the 86400 seconds have not passed.
        reply = "{\"state\":\"info\",\"ttl\":0,\"show_every\":86400,\"title\":\"Výluka\",\"message\":\"Metro C nejede.\"}";
        Killswitch.init(app, "pubtran", listener);
        awaitStartedActivity();

        // Only the message text differs between the two answers.
        reply = reply.replace("Metro C", "Tramvaj 22");
        Killswitch.init(app, "pubtran", listener);
        assertEquals(KillswitchActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
    }

    /** The next result, once Killswitch has dropped the listener (so the next init may set it again). */
    private Killswitch.Result awaitResult() throws InterruptedException {
        // Waits up to five seconds for the callback and returns null if none arrives.
        Killswitch.Result result = results.poll(5, TimeUnit.SECONDS);
        // Polls in 10 ms steps for up to one second, stopping early once the reference is cleared.
        for (int i = 0; i < 100 && Killswitch.sListenerReference != null; i++) {
            Thread.sleep(10);
        }
        return result;
    }

    /** Waits until the worker thread has stored the answer. */
    private void awaitNextCheck() throws InterruptedException {
        // Up to 100 polls of 50 ms each, five seconds in all.
        for (int i = 0; i < 100 && Preferences.getNextCheck(app) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(Preferences.getNextCheck(app) > 0);
        // After the value is stored, a fixed pause followed by idling the main looper lets work
        // posted to the main thread run before the test looks at the screen.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // Polls for up to five seconds; getNextStartedActivity removes the intent it returns, so
        // each call sees the next start.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started");
    }
}
