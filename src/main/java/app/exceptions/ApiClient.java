/*
 * Sends one request to the backend as a blocking HTTP POST and returns the decoded reply. The
 * params map is encoded with the FRPC binary marshaller behind a fixed four-byte prefix. It is
 * posted to the base URL plus the service name, and the response body is unmarshalled into a
 * MapAnucStruct. Every call shares one static OkHttpClient and runs on the calling thread.
 */
package app.exceptions;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.FrpcBinMarschaller;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;

import org.apache.commons.io.output.ByteArrayOutputStream;
import app.util.AppPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class ApiClient {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/x-frpc-rest");
    /**
     * Shared by every post call and exposed through getClient. Reads give up after 15 s and
     * connects after 10 s, each ending in an IOException.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    private static String getBaseUrl() {
        String baseUrl;
        // The dev flag switches the client between two stored URLs. The pref is read on each call,
        // so a change takes effect on the next request.
        if (AppPrefs.getBoolean("KEY_USE_DEV_BACKEND")) {
            baseUrl = AppPrefs.getString("DEV_BACKEND_URL");
        } else {
            baseUrl = AppPrefs.getString("BACKEND_URL");
        }

        return baseUrl;
    }

    public static MapAnucStruct post(String service, Map params) throws IOException {
        validateParams(service, params);

        byte[] body = encodeBody(params);

        Request request = new Request.Builder()
                .url(getBaseUrl() + service)
                .post(RequestBody.create(MEDIA_TYPE, body))
                .build();

        // try-with-resources closes the response, and with it the body stream, after parsing, and
        // also when the status check throws.
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status raises HttpException, an IOException subclass, so callers'
            // IOException handlers catch it too.
            if (!response.isSuccessful())
                throw new HttpException("Unexpected code: " + response);

            return parseResponse(response.body().byteStream());
        } catch (AnucException e) {
            // Wrapping unmarshalling errors keeps IOException the only checked failure that
            // callers handle.
            throw new IOException(e);
        }
    }

    private static void validateParams(String service, Map params) {
        // no validation
    }

    private static MapAnucStruct parseResponse(InputStream data) throws AnucException {
        FrpcResponseData responseData = (FrpcResponseData) new FrpcUnmarschaller().unmarschallData(data, null);

        return responseData.data;
    }

    private static byte[] encodeBody(Map params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four fixed bytes go out first, and flush then appends the encoded params after them.
        out.write(0xca);
        out.write(0x11);
        out.write(0x02);
        out.write(0x01);

        try {
            new FrpcBinMarschaller().flush(out, params);
        } catch (AnucDataException | IOException e) {
            // Encoding failures become an unchecked RuntimeException with no message, so they are
            // not caught by callers that handle only IOException.
            throw new RuntimeException();
        }

        return out.toByteArray();
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
