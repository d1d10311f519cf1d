package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.util.AppPrefs;

import com.sun.net.httpserver.HttpServer;

import cz.dalretra.pubtran.App;
import cz.obrirel.stats.SznEvent;
import cz.obrirel.stats.SznStats;
import cz.obrirel.stats.wastatsclient.Host;
import cz.obrirel.stats.wastatsclient.WAConfig;
import cz.obrirel.stats.wastatsclient.WAStatsClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AnalyticsLogger events through SznStats and the WA client to a local hit endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {

    private HttpServer server;
    /** Every posted body (gunzipped), also those answered with an error. */
    private final List<JSONObject> hits = new CopyOnWriteArrayList<>();
    private volatile int status = 200;

    @Before
    public void startServerAndStats() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/hit", exchange -> {
            try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
                hits.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(status, -1);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppPrefs.putString("STATS_HIT_URL", base + "/app/hit");
        AppPrefs.putString("STATS_SID_URL", base + "/app/sid");
        // App.onCreate has started the core before the URL was set (or an earlier test's App did):
        // drop it and start one as App does, now with the local URL. It stays for later tests.
        Field instance = SznStats.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        WAStatsClient client = new WAStatsClient(App.getInstance(),
                new WAConfig("pubtran", new Host.Custom(AppPrefs.getString("STATS_HIT_URL"))));
        SznStats.INSTANCE.withClients(App.getInstance(), client);
        // As when a screen resumes: the session starts and sending is allowed.
        client.onResume();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void eventsAreSentInOneBatchOnceAHundredAreStored() throws Exception {
        // The session start is the first stored row; with 98 events there are 99 and nothing goes.
        for (int i = 0; i < 98; i++) {
            AnalyticsLogger.logEvent("detail_linky", "poradi", String.valueOf(i));
        }
        Thread.sleep(500);
        assertTrue(hits.isEmpty());

        AnalyticsLogger.logSearchSuccess(1234);
        waitForHits(1);
        JSONObject hit = hits.get(0);
        assertEquals("pubtran", hit.getString("app"));
        assertEquals(SznStats.INSTANCE.getInstallId(), hit.getString("install_id"));
        assertFalse(hit.getString("install_id").isEmpty());
        JSONArray actions = hit.getJSONArray("actions");
        assertEquals(100, actions.length());
        assertEquals("start_session", actions.getJSONObject(0).getString("action"));
        assertEquals("97", actions.getJSONObject(98).getJSONObject("data").getString("poradi"));
        JSONObject last = actions.getJSONObject(99);
        assertEquals("event", last.getString("action"));
        assertEquals("hledani/uspech", last.getJSONObject("data").getString("action"));
        assertEquals("1234", last.getJSONObject("data").getString("jak_dlouho"));
    }

    @Test
    public void eventsTheServerRefusedAreKeptAndSentLater() throws Exception {
        status = 500;
        AnalyticsLogger.logPinConnection(true);
        // An immediate event sends everything stored right away.
        SznStats.logEvent(SznEvent.createEvent("prvni"), true);
        waitForHits(1);
        assertEquals(List.of("start_session", "pripnout", "prvni"), names(hits.get(0)));

        status = 200;
        AnalyticsLogger.logEvent("detail_linky");
        SznStats.logEvent(SznEvent.createEvent("druhy"), true);
        waitForHits(2);
        assertEquals(List.of("start_session", "pripnout", "prvni", "detail_linky", "druhy"), names(hits.get(1)));

        // Delivered rows are gone: the next send carries only what came after.
        SznStats.logEvent(SznEvent.createEvent("treti"), true);
        waitForHits(3);
        assertEquals(List.of("treti"), names(hits.get(2)));
    }

    /** The event name of each action (data.action), or the action kind where it has none. */
    private static List<String> names(JSONObject hit) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray actions = hit.getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            names.add(action.getJSONObject("data").optString("action", action.getString("action")));
        }
        return names;
    }

    private void waitForHits(int count) throws InterruptedException {
        for (int i = 0; i < 100 && hits.size() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, hits.size());
    }
}
