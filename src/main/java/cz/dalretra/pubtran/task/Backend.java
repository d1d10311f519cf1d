/*
 * Sends a remote call to the backend as an HTTP POST and returns the decoded reply. The parameter
 * map is written as a FastRPC binary body and posted to a base URL, chosen by a preference,
 * followed by the method path. The response body is unmarshalled into a struct. A single
 * OkHttpClient, with a 15-second read timeout, is shared by every call. Transport failures,
 * non-2xx responses and decoding errors all reach the caller as IOException, while encoding
 * failures become unchecked exceptions.
 */
package cz.dalretra.pubtran.task;

import cz.dalretra.pubtran.utils.Preferences;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.FrpcBinMarschaller;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class Backend {

    public static final String PROD_URL_PREFIX = "https://api.example/api/v1/";
    public static final String TEST_URL_PREFIX = "http://api-test.example/api/v1/";
    public static final String DEV_URL_PREFIX = "http://api-dev.example/api/v1/";

    private static final int TIMEOUT = 15;
    private static final MediaType CONTENT_TYPE = MediaType.parse("application/x-frpc-rest");

    /**
     * One OkHttpClient is built once and reused by every call, so its connection pool and
     * dispatcher are shared rather than created per request.
     */
    private static final OkHttpClient client;
    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the read timeout is set, so connect and write timeouts keep the library defaults.
        builder.readTimeout(TIMEOUT, TimeUnit.SECONDS);
        client = builder.build();
    }

    private static String backendUrlPrefix() {
        // When the preference is true the dev prefix is used, and otherwise the production prefix.
        if (Preferences.getBoolean("KEY_USE_DEV_BACKEND")) {
            return DEV_URL_PREFIX;
        } else {
            return PROD_URL_PREFIX;
        }
    }

    /**
     * Blocks the calling thread, because execute() is synchronous, so it must not run on the
     * Android main thread. The path is appended as-is to the prefix: "gettripinfos" becomes
     * PROD_URL_PREFIX + "gettripinfos" unless the dev preference is set.
     */
    public static MapAnucStruct call(String url, Map<String, Object> params) throws IOException {
        byte[] binaryData = encodeRequest(params);

        Request.Builder builder = new Request.Builder();
        builder.url(backendUrlPrefix() + url);
        builder.post(RequestBody.create(CONTENT_TYPE, binaryData));
        Request request = builder.build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful())
                throw new IOException("Unexpected code " + response);
            // The body is decoded inside the try, before finally closes the response, so the
            // stream is still open while it is read.
            return decodeResponse(response.body().byteStream());
        } catch (AnucException e) {
            throw new IOException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private static byte[] encodeRequest(Map<String, Object> data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // FastRPC binary header
        output.write('\312');
        output.write('\021');
        output.write(2);
        output.write(1);
        try {
            new FrpcBinMarschaller().flush(output, data);
        } catch (AnucDataException e) {
            // Both failures become unchecked RuntimeExceptions, so they are not caught by callers
            // that only catch IOException from call().
            throw new RuntimeException();
        } catch (IOException e) {
            throw new RuntimeException();
        }
        return output.toByteArray();
    }

    private static MapAnucStruct decodeResponse(InputStream responseBody) throws AnucException {
        FrpcUnmarschaller frpcUnmarschaller = new FrpcUnmarschaller();
        // The cast assumes the decoded value is a FrpcResponseData. Any other type throws
        // ClassCastException, which is not an AnucException and passes through call() unwrapped.
        FrpcResponseData frpcResponseData = (FrpcResponseData) frpcUnmarschaller.unmarschallData(responseBody, null);
        return frpcResponseData.data;
    }
}
