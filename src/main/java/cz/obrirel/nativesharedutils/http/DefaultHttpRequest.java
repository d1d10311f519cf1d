/*
 * Runs one HTTP request per instance on its own thread through a shared OkHttp client and reports
 * progress through IHttpRequestCallbacks. A caller configures it with open and setRequestHeader.
 * sendAsync then stores the body, marks the object busy and starts the thread. run builds the
 * request, executes it and streams the body in 1024-byte chunks, calling onStatus, then
 * onDataAvailable for each chunk, then onResponseReceived, or onError on failure. abort sets a
 * flag under mAbortLock and reports onError at once, and run checks that flag before its
 * callbacks. Because the class extends Thread, each instance can be sent only once.
 */
package cz.obrirel.nativesharedutils.http;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import cz.obrirel.nativesharedutils.NativeCallbackClass;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;

/**
 * Default HTTP request implementation running each request in its own thread.
 */
@NativeCallbackClass
public class DefaultHttpRequest extends Thread implements IHttpRequest {

    /**
     * Request body that writes the stored byte array as is, with a media type parsed from the
     * Content-Type header value that run found, or the empty string when no such header was set.
     */
    private static class BinaryDataRequestBody extends RequestBody {

        private final byte[] mData;

        private final String mContentType;

        private BinaryDataRequestBody(byte[] data, String contentType) {
            mData = data;
            mContentType = contentType;
        }

        @Override
        public MediaType contentType() {
            // MediaType.parse returns null for text it cannot parse, such as the empty string, so
            // the body then carries no media type.
            return MediaType.parse(mContentType);
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            sink.write(mData);
        }
    }

    /**
     * Thrown inside run when the abort flag is seen, so control jumps to a catch that only logs
     * and skips any further callbacks.
     */
    private static class AbortException extends Exception {}

    public static class NativeHttpClientException extends Exception {

        public NativeHttpClientException(String message) {
            super(message);
        }

        public NativeHttpClientException(String message, Throwable cause) {
            super(message,cause);
        }
    }

    public interface IErrorLogger {

        void logException(NativeHttpClientException exception);
    }

    // zero timeouts mean no timeout
    private static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Request headers keyed by name as given; setting the same name again replaces the value, and
     * run adds each pair to the request.
     */
    private final HashMap<String, String> mRequestProperties = new HashMap<String, String>();

    private final IHttpRequestCallbacks mCallbacks;

    /**
     * Set by open with spaces encoded; null or empty makes run report onError without a network
     * call.
     */
    private String mUrlString;

    /**
     * One of the HTTP_METHOD_ constants from IHttpRequest, chosen in run's switch.
     */
    private int mHttpMethod;

    /**
     * Body bytes from sendAsync, used only for POST and PUT.
     */
    private byte[] mData;

    /**
     * Response of the call made in run, read by getResponseHeader.
     */
    private Response mResponse;

    /**
     * True from sendAsync until run ends; read and written through synchronized methods.
     */
    private boolean mBusy;

    /**
     * Set by run only on SocketTimeoutException while the request is not aborted.
     */
    private boolean mTimeout;

    // guarded by mAbortLock
    private boolean mAborted;

    /**
     * Lock that pairs each abort check in run with the callback that follows it, so an abort
     * cannot land between the check and the call.
     */
    private final Object mAbortLock = new Object();


    /**
     * Instantiates a new native http request.
     *
     * @param callbacks
     *            the callbacks
     */
    public DefaultHttpRequest(IHttpRequestCallbacks callbacks) {
        mBusy = false;
        mTimeout = false;
        mAborted = false;

        mCallbacks = callbacks;
    }

    /**
     * Abort.
     *
     * @param type
     *            the type
     */
    @Override
    public void abort(int type) {
        // Setting the flag and reporting onError under the lock keeps run's locked checks from
        // reporting another outcome after this.
        synchronized (mAbortLock) {
            mAborted = true;
            mCallbacks.onError();
        }
    }

    /**
     * Gets the response header.
     *
     * @param name
     *            the name
     * @return the response header
     */
    @Override
    public String getResponseHeader(String name) {
        // Null until run has stored a response.
        return mResponse == null ? null : mResponse.header(name);
    }

    @Override
    public synchronized boolean isBusy() {
        return mBusy;
    }

    /**
     * Checks if is timeouted.
     *
     * @return true, if is timeouted
     */
    @Override
    public boolean isTimeout() {
        return mTimeout;
    }

    /**
     * Open.
     *
     * @param httpMethod
     *            the http method
     * @param urlString
     *            the url string
     */
    @Override
    public void open(int httpMethod, String urlString) {
        // Only stores state; nothing is sent until sendAsync.
        mHttpMethod = httpMethod;
        // encode spaces in the URL
        mUrlString = urlString.replace(" ", "%20");
    }

    /**
     * Performs the request in this thread.
     */
    @Override
    public void run() {

        // Empty URL: reports onError unless aborted, clears busy and returns before the try, so
        // there is nothing to close.
        if (mUrlString == null || mUrlString.isEmpty()) {
            if (!mAborted) {
                mCallbacks.onError();
            }
            setBusy(false);
            return;
        }

        InputStream is = null;

        try {

            // First abort check, before any network work.
            synchronized (mAbortLock) {
                if (mAborted) {
                    throw new AbortException();
                }
            }

            // Stays empty when no Content-Type header was set.
            String contentType = "";
            Request.Builder builder = new Request.Builder();
            builder.url(mUrlString);
            for (Map.Entry<String,String> header: mRequestProperties.entrySet()) {
                String key = header.getKey();
                String value = header.getValue();
                builder.addHeader(key,value);
                // Header names are matched ignoring case, so Content-Type and CONTENT-TYPE both
                // set the body type.
                if ("content-type".equals(key.toLowerCase())) {
                    contentType = value;
                }
            }

            // A value matching no case leaves the builder's default method, which in OkHttp is
            // GET.
            switch(mHttpMethod) {
                case HTTP_METHOD_GET:
                    builder.get();
                    break;
                case HTTP_METHOD_HEAD:
                    builder.head();
                    break;
                case HTTP_METHOD_DELETE:
                    builder.delete();
                    break;
                case HTTP_METHOD_POST:
                    builder.post(new BinaryDataRequestBody(mData,contentType));
                    break;
                case HTTP_METHOD_PUT:
                    builder.put(new BinaryDataRequestBody(mData,contentType));
                    break;
            }

            // Blocks this thread until the response headers arrive; network failures surface as
            // IOException subclasses caught below.
            mResponse = sHttpClient.newCall(builder.build()).execute();

            int code = mResponse.code();
            String message = mResponse.message();
            // Status is reported only if no abort has happened by now.
            synchronized (mAbortLock) {
                if (mAborted) {
                    throw new AbortException();
                }
                mCallbacks.onStatus(code, message);
            }

            is = mResponse.body().byteStream();

            // Each read fills up to 1024 bytes and readed may be fewer; the callback gets that
            // count with the same reused buffer, so it has to copy the bytes before returning.
            byte[] buffer = new byte[1024];
            int readed = 0;

            while (-1 != (readed = is.read(buffer))) {
                synchronized (mAbortLock) {
                    if (mAborted) {
                        throw new AbortException();
                    }
                    mCallbacks.onDataAvailable(buffer, readed);
                }
            }

            // Success is reported only after the whole body has been read.
            is.close();
            synchronized (mAbortLock) {
                if (mAborted) {
                    throw new AbortException();
                }
                mCallbacks.onResponseReceived();
            }
        } catch (SocketTimeoutException e) {
            // Caught before IOException, its superclass, so a timeout sets the timeout flag before
            // onError.
            synchronized (mAbortLock) {
                if (!mAborted) {
                    setTimeouted(true);
                    mCallbacks.onError();
                }
            }
        } catch(SecurityException ex) {
            synchronized (mAbortLock) {
                if (!mAborted) {
                    ex.printStackTrace();
                    mCallbacks.onError();
                }
            }
        } catch (IOException ex) {
            synchronized (mAbortLock) {
                if (!mAborted) {
                    ex.printStackTrace();
                    mCallbacks.onError();
                }
            }
        } catch (AbortException ae) {
            // abort has already reported onError, so this only logs.
            Log.e("NativeHttpRequest", ae.toString());
        } catch (IllegalArgumentException ae) {
            // This is logged and reported to the native side through onError.
            Log.e("NativeHttpRequest", ae.toString());
            // Raised, for example, by builder.url for a malformed URL.
            synchronized (mAbortLock) {
                if (!mAborted) {
                    mCallbacks.onError();
                }
            }
        } finally {
            // Runs for every outcome after the empty URL check; closing the stream and the
            // response releases the connection.
            try {
                if (is != null) {
                    is.close();
                }
                if (mResponse != null) {
                    mResponse.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Busy is cleared only after cleanup, so isBusy reading false means run has made its last
        // callback.
        setBusy(false);
    }

    /**
     * Send async.
     *
     * @param data
     *            the data
     */
    @Override
    public void sendAsync(byte[] data) {

        // Stored before start, since run reads it on the new thread.
        mData = data;
        // Set before start so isBusy is already true before run begins.
        setBusy(true);

        // A second call on the same instance throws IllegalThreadStateException.
        start();

    }

    /**
     * Sets the busy.
     *
     * @param busy
     *            the new busy
     */
    public synchronized void setBusy(boolean busy) {
        mBusy = busy;
    }

    /**
     * Sets the request header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    @Override
    public void setRequestHeader(String name, String value) {
        // run reads the map when it builds the request, so headers set after that have no effect.
        mRequestProperties.put(name, value);
    }

    /**
     * Sets the timeout. Ignored by this implementation.
     *
     * @param millis
     *            the new timeout
     */
    @Override
    public void setTimeout(long millis) {
    }

    /**
     * Sets the timeouted.
     *
     * @param timeouted
     *            the new timeouted
     */
    public synchronized void setTimeouted(boolean timeouted) {
        mTimeout = timeouted;
    }
}
