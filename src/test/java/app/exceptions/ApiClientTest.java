/*
 * Runs ApiClient.post and JourneySearchTask against an HTTP server on a loopback port that records
 * each request's path, Content-Type and decoded struct, then answers with whatever struct reply
 * holds. Before each test both base URLs in AppPrefs are pointed at that server and the developer
 * switch is turned off. The tests check routing by method name and switch, decoding of the reply,
 * the HTTP error path, and how a 404 status inside a normal reply becomes NotFoundException.
 */
package app.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.AppPrefs;

import com.sun.net.httpserver.HttpServer;

import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.frpc.FrpcBinMarschaller;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient.post and the status mapping of JourneySearchTask against a local FRPC-REST server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;
    /**
     * Filled on the server's thread and read on the test thread, hence copy-on-write lists; index
     * n holds the n-th request.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<String> contentTypes = new CopyOnWriteArrayList<>();
    private final List<MapAnucStruct> requests = new CopyOnWriteArrayList<>();
    /** The struct the server replies with; null makes it answer 500. */
    private volatile Map<String, Object> reply;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                paths.add(exchange.getRequestURI().getPath());
                contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
                // The request body is unmarshalled and its data struct is kept, so tests can read
                // back the params that post sent.
                requests.add(((FrpcResponseData) new FrpcUnmarschaller()
                        .unmarschallData(exchange.getRequestBody(), null)).data);
                if (reply == null) {
                    exchange.sendResponseHeaders(500, -1);
                    // Returning inside try still runs the finally block, which closes the
                    // exchange.
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // These four bytes go out as the start of the reply body, ahead of the marshalled
                // struct.
                out.write(new byte[]{(byte) 0xca, 0x11, 0x02, 0x01});
                new FrpcBinMarschaller().flush(out, reply);
                exchange.sendResponseHeaders(200, out.size());
                try (OutputStream body = exchange.getResponseBody()) {
                    out.writeTo(body);
                }
            } catch (Exception e) {
                // A request that fails to decode, or a reply that fails to marshal, is answered
                // with 400.
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // With the trailing slash, the method name follows directly: base plus getroutesopt gives
        // /api/v1/getroutesopt, as the first test asserts.
        AppPrefs.putString("BACKEND_URL", base + "/api/v1/");
        AppPrefs.putString("DEV_BACKEND_URL", base + "/dev/api/v1/");
        // Turned off each time because postSendsTheParamsAndDecodesTheReply turns it on, and the
        // other tests expect the /api/v1/ paths.
        AppPrefs.putBoolean("KEY_USE_DEV_BACKEND", false);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsTheParamsAndDecodesTheReply() throws Exception {
        reply = new HashMap<>();
        reply.put("status", 200);
        reply.put("message", "Nádraží Holešovice");

        Map<String, Object> params = new HashMap<>();
        params.put("text", "ahoj");
        params.put("count", 5);
        // The params carry both a string and an int, so the request check covers two value types.
        MapAnucStruct result = ApiClient.post("getroutesopt", params);

        assertEquals(200, result.getInt("status"));
        assertEquals("Nádraží Holešovice", result.getString("message"));
        assertEquals("/api/v1/getroutesopt", paths.get(0));
        assertEquals("application/x-frpc-rest", contentTypes.get(0));
        assertEquals("ahoj", requests.get(0).getString("text"));
        assertEquals(5, requests.get(0).getInt("count"));

        // The hidden developer switch sends the next call to the dev base URL.
        AppPrefs.putBoolean("KEY_USE_DEV_BACKEND", true);
        ApiClient.post("bugreport", params);
        assertEquals("/dev/api/v1/bugreport", paths.get(1));
    }

    @Test
    public void httpErrorThrowsHttpException() throws Exception {
        reply = null;
        try {
            ApiClient.post("gettripinfos", new HashMap<>());
            fail();
        } catch (HttpException e) {
            // The exception text is also the assertion message, so a failure shows what was
            // actually thrown.
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        }
    }

    @Test
    public void searchStatus404IsNotFound() throws Exception {
        reply = new HashMap<>();
        reply.put("status", 404);
        SearchOptions options = new SearchOptions();
        options.setStart(new Place(null, 50.1, 14.4, 1, "Anděl", "Praha", null, Place.Type.BUS, "pubt"));
        options.setEnd(new Place(null, 50.0, 14.5, 2, "Háje", "Praha", null, Place.Type.BUS, "pubt"));
        options.setTimeMillis(1_000_000_000_000L);
        // Disabling TRAIN shows up in the request as flags.train = 0, as the catch block asserts.
        options.setDisabledTransportModes(Collections.singletonList(SearchOptions.TransportMode.TRAIN));
        try {
            // The 404 sits inside a reply sent with HTTP 200, so the exception comes from the
            // status mapping and not from HttpException.
            new JourneySearchTask(options).getResult();
            fail();
        } catch (JourneySearchTask.NotFoundException e) {
            assertEquals("/api/v1/getroutesopt", paths.get(0));
            assertEquals(1, requests.get(0).getStruct("searchOpts").getStruct("start").getInt("id"));
            assertEquals(0, requests.get(0).getStruct("flags").getInt("train"));
        }
    }
}
