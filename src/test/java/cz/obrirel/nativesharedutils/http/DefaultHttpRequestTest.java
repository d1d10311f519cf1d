/*
 * Runs the HTTP request class against a local loopback server and checks both what reaches the
 * server and the callbacks that come back. The server handler records each request's method, raw
 * path, Content-Type and body in the seen list, then answers with a patterned 3000-byte body and
 * an ETag header. Each test opens a request, may set headers, sends it asynchronously and joins
 * with a limit before it inspects a Recorder. A refused connection and a URL without a scheme must
 * each end in a single error callback; an empty URL must at least leave the request idle.
 */
package cz.obrirel.nativesharedutils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.LoopbackServer;

/** The HTTP bridge the native map engine calls, with its callbacks recorded in place of native code. */
@RunWith(RobolectricTestRunner.class)
public class DefaultHttpRequestTest {

    private LoopbackServer server;
    private String base;
    /**
     * A thread-safe list, because the server handler may run on a thread other than the test's.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Every callback answers true. Body chunks are not recorded as events, so a successful
     * exchange shows up as a status followed by done.
     */
    private static class Recorder implements IHttpRequestCallbacks {
        final List<String> events = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        @Override
        public boolean onDataAvailable(byte[] data, int dataLength) {
            // Only the first dataLength bytes of the chunk are valid, so the rest of the array is
            // not copied.
            body.write(data, 0, dataLength);
            return true;
        }

        @Override
        public boolean onError() {
            events.add("error");
            return true;
        }

        @Override
        public boolean onResponseReceived() {
            events.add("done");
            return true;
        }

        @Override
        public boolean onStatus(int status, String statusMessage) {
            events.add("status " + status);
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = LoopbackServer.start(exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // Each byte is i*7 cut to 8 bits. The last one, 2999*7 = 20993, keeps the low byte 1,
            // so checking it catches a body that is shortened or shifted.
            byte[] tile = new byte[3000];
            for (int i = 0; i < tile.length; i++) {
                tile[i] = (byte) (i * 7);
            }
            exchange.getResponseHeaders().add("ETag", "v42");
            return tile;
        });
        base = server.url();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void postsBodyAndStreamsAnswerToCallbacks() throws Exception {
        Recorder callbacks = new Recorder();
        DefaultHttpRequest request = new DefaultHttpRequest(callbacks);
        // The space in the path must go out escaped as %20, which the raw-path entry in seen
        // confirms.
        request.open(IHttpRequest.HTTP_METHOD_POST, base + "/tiles/a b");
        request.setRequestHeader("Content-Type", "application/octet-stream");
        request.sendAsync("z=12".getBytes(StandardCharsets.UTF_8));
        // join blocks until the asynchronous send ends or the limit runs out, so the asserts below
        // see every callback.
        request.join(10000);

        assertEquals(List.of("POST /tiles/a%20b application/octet-stream z=12"), seen);
        assertEquals(List.of("status 200", "done"), callbacks.events);
        byte[] got = callbacks.body.toByteArray();
        assertEquals(3000, got.length);
        assertEquals((byte) (2999 * 7), got[2999]);
        assertEquals("v42", request.getResponseHeader("ETag"));
        assertFalse(request.isBusy());

        // nothing listens on the port any more: one error, no status
        server.close();
        Recorder failed = new Recorder();
        DefaultHttpRequest refused = new DefaultHttpRequest(failed);
        refused.open(IHttpRequest.HTTP_METHOD_GET, base + "/tiles");
        refused.sendAsync(null);
        refused.join(10000);
        // A refused connection produces only the error event, with neither a status nor done.
        assertEquals(List.of("error"), failed.events);
    }

    @Test
    public void reportsBadOrMissingUrl() throws Exception {
        Recorder callbacks = new Recorder();
        DefaultHttpRequest request = new DefaultHttpRequest(callbacks);
        // A URL without a scheme cannot be opened, and this must come back as an error callback;
        // an exception thrown out of sendAsync would fail the test instead.
        request.open(IHttpRequest.HTTP_METHOD_GET, "tiles/12");
        request.sendAsync(null);
        request.join(10000);
        assertEquals(List.of("error"), callbacks.events);

        DefaultHttpRequest empty = new DefaultHttpRequest(new Recorder());
        empty.open(IHttpRequest.HTTP_METHOD_GET, "");
        empty.sendAsync(null);
        empty.join(10000);
        // For the empty URL only the idle state is checked, not which callbacks fired.
        assertFalse(empty.isBusy());
    }
}
