package cz.obrirel.anuc.connectionwrapper;

import android.util.Log;


import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucPair;
import cz.obrirel.anuc.ICloseAbleConnection;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Common support for preparing connections.
 */
public abstract class AbstractConnectionWrapper implements ICloseAbleConnection {

    /**
     * Standard HTTP method names, passed as-is to HttpURLConnection.setRequestMethod().
     */
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_PATCH = "PATCH";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_TRACE = "TRACE";

    /**
     * Client configuration.
     */
    protected AnucConfig mConfiguration;
    /**
     * Request params.
     */
    protected AnucPair[] mParams;

    /**
     * Set by cancel() and read by doFlush() to tell a write failure caused by cancelling from a
     * real one. Both accessors are synchronized.
     */
    private boolean mCanceled;
    /**
     * Non-null only while doFlush() runs, so close() can reach the stream of a write in progress.
     */
    private volatile OutputStream mOutputStream;

    /**
     * Flush data to Output stream.
     */
    public abstract void flush(OutputStream outputStream) throws IOException, AnucDataException;

    /**
     * The default accepts any content type; subclasses may narrow it.
     */
    public boolean checkContentType(String contentType) {
        return true;
    }

    /**
     * This only sets the flag and does not stop a running write by itself.
     */
    synchronized public void cancel() {
        this.mCanceled = true;
    }

    @Override
    public final void close() {
        // Outside doFlush() the reference is null and close() does nothing.
        final OutputStream outputStream = this.mOutputStream;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.w("ConnectionWrapper", "Error while canceling connection wrapper: " + e);
            }
        }
    }

    public final void doFlush(OutputStream outputStream)
            throws AnucCancelException, IOException, AnucDataException {
        this.mOutputStream = outputStream;
        try {
            this.flush(outputStream);
        } catch (IOException ex) {
            // An IOException after cancel() becomes AnucCancelException so callers can tell an
            // abort from a network failure. Other IOExceptions are rethrown unchanged.
            if (this.isCanceled()) {
                throw new AnucCancelException("Request canceled while  sending data", ex);
            } else {
                throw ex;
            }
        } catch (AnucDataException ex) {
            throw ex;
        } finally {
            // Cleared even on failure, so a later close() never closes a stream the caller still
            // owns.
            this.mOutputStream = null;
        }
    }

    synchronized public boolean isCanceled() {
        return this.mCanceled;
    }

    /**
     * Prepares http url connection
     *
     * @param urlString     to connect to
     * @param method        to use
     * @param hasOutputData if to expect data output
     * @return url connection
     * @throws AnucConnectionException
     */
    public HttpURLConnection prepareConnection(String urlString, String method,
                                               boolean hasOutputData) throws AnucConnectionException {
        HttpURLConnection conn = null;

        // mConfiguration must be set through setConfiguration() before this call. All three
        // timeouts are read as milliseconds.
        try {
            final URL url = prepareUrl(urlString);

            // prepareUrl() overrides may return null, which is reported as a connection error.
            // HttpURLConnection has no write timeout: the write timeout of the configuration is unused.
            if (url != null) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(this.mConfiguration.getReadTimeout());
                conn.setConnectTimeout(this.mConfiguration.getConnectionTimeout());
            } else {
                throw new AnucConnectionException("Frpc url is null! Check your FrpcConfig.", null);
            }


            conn.setDoInput(true);
            conn.setRequestMethod(method);

            // This must be set before the caller asks for the output stream to write a body.
            conn.setDoOutput(hasOutputData);

            if (this.mConfiguration.useChunkedData()) {
                // A chunk length of 0 lets HttpURLConnection use its default size, so the body is
                // sent without a known length.
                conn.setChunkedStreamingMode(0);
            }

        } catch (IOException ex) {
            // MalformedURLException is an IOException, so bad URLs are reported here too.
            throw new AnucConnectionException(ex.toString(), ex);
        }

        return conn;
    }

    /**
     * Hook for subclasses to alter the URL, such as appending a query, before it is parsed.
     */
    public URL prepareUrl(String urlString) throws MalformedURLException {
        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            throw ex;
        }

        return url;
    }

    /**
     * Can be overiden if there is option to add headers to request
     *
     * @param initHeaders  - headers with use default values
     * @param usingHeaders - headers with alredy set value
     */
    public void fillRequestHeaders(Map<String, String> initHeaders,
                                   Map<String, String> usingHeaders) {
    }

    public void setConfiguration(AnucConfig config) {
        this.mConfiguration = config;
    }

    /**
     * Sets request params.
     */
    public void setParams(AnucPair[] params) throws AnucDataException {
        this.mParams = params;
    }

    /**
     * Check if http header is ok for processing data
     */
    public boolean checkResponseHeaders(Map<String, List<String>> headers,
                                        Map<String, String> usingHeader) {
        // The default accepts all headers; subclasses override it to reject a response.
        return true;
    }

    /**
     * Check if received http status code is ok for processing data
     */
    public boolean checkHttpStatus(int statusCode, String contentType) {
        // The default accepts every status; FileSaveUnmarschaller, for example, accepts only 200.
        return true;
    }

}
