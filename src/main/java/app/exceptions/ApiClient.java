package app.exceptions;

import b7.Response;
import b7.c0_2;
import b7.d0_2;
import b7.x_2;
import b7.z_2;

import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.FrpcBinMarschaller;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;

import app.io.ByteOutputBuffer;
import app.util.AppPrefs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Posts parameter maps in FRPC binary form to the backend and returns the decoded response struct;
 * every service class here goes through post.
 */
public abstract class ApiClient {
    private static final x_2 MEDIA_TYPE = x_2.f("application/x-frpc-rest");
    private static final z_2 CLIENT = new z_2.a_2()
            .N(15, TimeUnit.SECONDS)
            .d(10, TimeUnit.SECONDS)
            .b();

    /**
     * The preference is read on every call, so switching backends affects the next request without
     * rebuilding the client.
     */
    private static String getBaseUrl() {
        String baseUrl;
        if (AppPrefs.getBoolean("KEY_USE_DEV_BACKEND")) {
            baseUrl = "http://backend-dev.example/api/v1/";
        } else {
            baseUrl = "https://backend.example/api/v1/";
        }

        return baseUrl;
    }

    /**
     * A non-success HTTP status is thrown as HttpException; decode failures (AnucException) are
     * wrapped in IOException, so callers only handle IOException.
     */
    public static MapAnucStruct post(String service, Map params) throws IOException {
        validateParams(service, params);

        byte[] body = encodeBody(params);

        c0_2 request = new c0_2.a_2()
                .p(getBaseUrl() + service)
                .l(d0_2.create(MEDIA_TYPE, body))
                .b();

        // Parsing stays inside the try so the body stream is fully read before try-with-resources
        // closes the response.
        try (Response response = CLIENT.A(request).e()) {
            if (!response.k0())
                throw new HttpException("Unexpected code: " + response);

            return parseResponse(response.a().a());
        } catch (AnucException e) {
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

    /**
     * These four bytes are written ahead of the marshalled params into the same buffer, so they
     * must stay first.
     */
    private static byte[] encodeBody(Map params) {
        ByteOutputBuffer out = new ByteOutputBuffer();
        out.write(0xca);
        out.write(0x11);
        out.write(0x02);
        out.write(0x01);

        try {
            new FrpcBinMarschaller().flush(out, params);
        } catch (AnucDataException | IOException e) {
            throw new RuntimeException();
        }

        return out.toByteArray();
    }

    /**
     * Returns the single shared client that post uses.
     */
    public static z_2 getClient() {
        return CLIENT;
    }
}
