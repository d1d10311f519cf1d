/*
 * Exercises AnucClient over HTTP with different pairings of connection wrapper and unmarshaller.
 * setUp starts a loopback server whose handler records each request's method, URI and Accept
 * header in requests and answers by path, so tests can check both the parsed result and what went
 * over the wire. The JSON and plain-text calls go to that server, the dropping and echo servers
 * are started inside single tests, and the FRPC call goes to the backend URL of LocalServerApp's
 * server. tearDown closes the shared server after each test.
 */
package cz.obrirel.anuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cz.dalretra.pubtran.start.LocalServerApp;
import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucHttpStatusException;
import cz.obrirel.anuc.frpc.FrpcConnectionWrapper;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;
import cz.obrirel.anuc.json.JsonResponseData;
import cz.obrirel.anuc.json.JsonUnmarschaller;
import cz.obrirel.anuc.plaintext.PlainTextResponseData;
import cz.obrirel.anuc.plaintext.PlainTextUnmarshaller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.LoopbackServer;

/** The anuc client's JSON and plain-text calls against a local server, a classic FRPC call against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AnucClientTest {

    private LoopbackServer server;
    private String base;
    /**
     * Holds one entry per request in arrival order, as "METHOD URI Accept"; the retry check clears
     * it and then counts the entries.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.start(exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // Any path other than /stop and /html gets this UTF-8 plain-text greeting, which the
            // plain-text call to /hello relies on.
            String type = "text/plain; charset=utf-8";
            String body = "Dobrý den";
            if (path.equals("/stop")) {
                type = "application/json";
                body = "{\"name\":\"Můstek\",\"zone\":1,\"lines\":[\"A\",\"B\"]}";
            } else if (path.equals("/html")) {
                // Gives the JSON client an answer whose content type is not JSON.
                type = "text/html";
                body = "<p>no</p>";
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            return body.getBytes(StandardCharsets.UTF_8);
        });
        base = server.url();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void jsonAndPlainTextCallsReturnParsedAnswers() throws Exception {
        AnucClient json = new AnucClient(new BasicHttpConnectionWrapper(), new JsonUnmarschaller());
        // The pairs become the query string: the space in "U 1" is form-encoded as +, and the int
        // 2 is sent as its decimal text, giving ?id=U+1&n=2 as asserted below.
        CallResponse<JsonResponseData> response = json.get(base + "/stop", new AnucPair("id", "U 1"), new AnucPair("n", 2));
        // The body's top-level JSON object comes back as an AnucStruct in data.data.
        AnucStruct stop = (AnucStruct) response.data.data;
        assertEquals(200, response.httpStatus);
        assertEquals("Můstek", stop.getString("name"));
        assertEquals(1, stop.getInt("zone"));
        assertEquals("B", stop.getArray("lines").getString(1));
        // The JSON client sends Accept: application/json, which is recorded as the last field.
        assertEquals("GET /stop?id=U+1&n=2 application/json", requests.get(0));

        AnucClient text = new AnucClient(new BasicHttpConnectionWrapper(), new PlainTextUnmarshaller());
        CallResponse<PlainTextResponseData> greeting = text.get(base + "/hello");
        assertEquals("Dobrý den", greeting.data.data);

        // a JSON call answered with another content type is tried three times, then refused
        requests.clear();
        try {
            json.get(base + "/html");
            fail();
        } catch (AnucHttpStatusException expected) {
            // Three recorded requests mean the client tried twice more before throwing.
            assertEquals(3, requests.size());
        }
    }

    @Test
    public void aBodyCutOffMidwayIsAConnectionErrorNotAShortAnswer() throws Exception {
        // The status and headers go out, part of the body is flushed, and then the handler throws,
        // so the body stops midway.
        try (LoopbackServer dropping = LoopbackServer.start(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("Dobrý".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        })) {
            // The client must report the truncated body as AnucConnectionException rather than
            // return "Dobrý" as a complete answer.
            new AnucClient(new BasicHttpConnectionWrapper(), new PlainTextUnmarshaller()).get(dropping.url());
            fail();
        } catch (AnucConnectionException expected) {
        }
    }

    @Test
    public void classicFrpcCallGetsTheStandInBackendsAnswer() throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        request.put("query", "mustek");
        // The wrapper is given the method name and the request map, and the FRPC unmarshaller
        // decodes the reply.
        AnucClient frpc = new AnucClient(new FrpcConnectionWrapper("suggest", request), new FrpcUnmarschaller());
        CallResponse<FrpcResponseData> response = frpc.post(LocalServerApp.server().backendUrl());
        AnucStruct first = response.data.data.getArray("result").getStruct(0);
        assertEquals("Můstek", first.getStruct("userData").getString("suggestFirstRow"));
    }

    @Test
    public void clearedCookiesAreNotSentAgain() throws Exception {
        try (LoopbackServer echo = LoopbackServer.start(exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // String.valueOf turns a missing Cookie header into the text "null", which the second
            // assertion expects.
            return String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
        })) {
            AnucClient client = new AnucClient(new BasicHttpConnectionWrapper(), new PlainTextUnmarshaller());
            client.addRequestCookie("session", "abc");
            // A single cookie is sent as name=value followed by a semicolon.
            assertEquals("session=abc;", ((PlainTextResponseData) client.get(echo.url()).data).data);
            client.clearRequestCookies();
            assertEquals("null", ((PlainTextResponseData) client.get(echo.url()).data).data);
        }
    }
}
