/*
 * Runs one HTTP request on its own thread through a shared OkHttp client and reports each stage to
 * a native object, identified by a handle, through native callbacks. The expected order is to set
 * the handle, call open, add headers, then call sendAsync, which starts the thread; as a Thread,
 * it can be started only once. On success, run() calls onStatus, then onDataAvailable for each
 * chunk, then onResponseReceived; failures call onError instead. The abort flag, the handle and
 * every callback share mAbortLock, so abort() reports one error and every later callback is
 * skipped.
 */
package cz.obrirel.nativesharedutils;

import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP request run on its own thread, delivering response data to native code as it arrives.
 *
 * Accessed primarily through JNI.
 */
@NativeCallbackClass
public class NativeHttpRequest extends Thread {

    /**
     * All requests share this client, so its settings and connection pool are shared as well.
     */
    private static final OkHttpClient sHttpClient;

    public static class NativeHttpClientException extends Exception {
        public NativeHttpClientException(String message) {
            super(message);
        }

        public NativeHttpClientException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public interface IErrorLogger {
        void logException(NativeHttpClientException exception);
    }

    private static final String LOGTAG = "NativeHttpRequest";

    /**
     * These are the values accepted by open(). Any other value matches no case below, and the
     * builder keeps its default GET.
     */
    private static final int HTTP_METHOD_GET = 0;
    private static final int HTTP_METHOD_POST = 1;
    private static final int HTTP_METHOD_DELETE = 2;
    private static final int HTTP_METHOD_PUT = 3;

    private static final int BUFFER_SIZE = 8 * 1024;

    private static IErrorLogger sErrorLogger;

    private HashMap<String, String> mRequestProperties = new HashMap<>();

    private String mUrlString;
    private int mHttpMethod;
    private long mRequestTimeout = 0;

    private boolean mBusy = false;
    private boolean mTimeouted = false;

    private long mNativeObjectHandle;

    private byte[] mData;

    private Request mRequest;
    private Response mResponse;

    private boolean mAborted = false;

    private Object mAbortLock = new Object();
    
    static {
        // timeout of zero means no timeout
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        // The client is built once, when the class loads.
        sHttpClient = httpClientBuilder.build();
    }

    public static void setErrorLogger(IErrorLogger errorLogger) {
        sErrorLogger = errorLogger;
    }

    /**
     * The native object gets its onError here. The check under the lock in run() then keeps that
     * thread from calling any further callback.
     */
    public void abort() {
        synchronized (mAbortLock) {
            mAborted = true;
            onError(mNativeObjectHandle);
        }
    }

    public void clearNativeObjectHandle() {
        // Taking the lock means a callback already running finishes with the old handle, and every
        // later one reads 0.
        synchronized (mAbortLock) {
            mNativeObjectHandle = 0;
        }
    }

    public long getNativeObjectHandle() {
        return mNativeObjectHandle;
    }

    public String getResponseHeader(String key) {
        if (mResponse == null) {
            return null;
        } else {
            return mResponse.header(key);
        }
    }

    public synchronized boolean isBusy() {
        return mBusy;
    }

    public boolean isTimeouted() {
        return mTimeouted;
    }

    public void open(int httpMethod, String urlString) {
        mHttpMethod = httpMethod;
        // Only spaces are escaped; for example, "a b" becomes "a%20b".
        mUrlString = urlString.replace(" ", "%20");
    }

    @Override
    public void run() {
        if ((mUrlString == null) || (mUrlString.isEmpty())) {
            // An aborted request already sent onError from abort(), so it is not sent twice.
            if (!mAborted) {
                onError(mNativeObjectHandle);
            }
            setBusy(false);
            return;
        }

        InputStream dataInputStream = null;
        try {
            synchronized (mAbortLock) {
                if (mAborted) {
                    throw new AbortException();
                }
            }

            String contentType = "";
            // A malformed URL makes url() throw IllegalArgumentException, which is handled by the
            // catch near the end.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(mUrlString);

            for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                String headerName = entry.getKey();
                String value = entry.getValue();
                requestBuilder.addHeader(headerName, value);

                // Header names are compared ignoring case. If more than one key matches, the one
                // the HashMap yields last wins, and with no match the body gets an empty type.
                if ("content-type".equals(headerName.toLowerCase())) {
                    contentType = value;
                }
            }

            switch (mHttpMethod) {
                case HTTP_METHOD_GET:
                    requestBuilder.get();
                    break;
                case HTTP_METHOD_POST:
                    requestBuilder.post(
                            new BinaryDataRequestBody(mData, contentType)
                    );
                    break;
                case HTTP_METHOD_DELETE:
                    requestBuilder.delete();
                    break;
                case HTTP_METHOD_PUT:
                    requestBuilder.put(
                            new BinaryDataRequestBody(mData, contentType)
                    );
                    break;
            }

            Request request = requestBuilder.build();
            mRequest = request;

            Response response = sHttpClient.newCall(request).execute();
            mResponse = response;

            int statusCode = response.code();
            String statusLine = response.message();
            // Any status other than 200, such as 204 or 404, is only logged. It still reaches
            // onStatus, and its body is streamed.
            if (statusCode != 200) {
                if (sErrorLogger != null) {
                    NativeHttpClientException ex = new NativeHttpClientException(String.format(
                            Locale.ENGLISH,
                            "Bad status %d (%s) for %s",
                            statusCode,
                            statusLine,
                            mUrlString
                    ));
                    sErrorLogger.logException(ex);
                }
            }
            synchronized (mAbortLock) {
                if (mAborted) {
                    throw new AbortException();
                }
                onStatus(mNativeObjectHandle, statusCode, statusLine);
            }

            InputStream inputStream = response.body().byteStream();
            dataInputStream = inputStream;

            // One buffer is reused for every read, so native code can rely on its bytes only
            // during the onDataAvailable call that receives them.
            byte[] dataBuffer = new byte[1024];

            int byteCount;
            while (-1 != (byteCount = inputStream.read(dataBuffer))) {
                synchronized (mAbortLock) {
                    if (mAborted) {
                        throw new AbortException();
                    }
                    // Only the first byteCount bytes of the buffer are valid for this chunk.
                    onDataAvailable(mNativeObjectHandle, dataBuffer, byteCount);
                }
            }
            inputStream.close();

            synchronized (mAbortLock) {
                if (mAborted) {
                    throw new AbortException();
                }
                onResponseReceived(mNativeObjectHandle);
            }

        } catch (SocketTimeoutException ex) {
            synchronized (mAbortLock) {
                if (!mAborted) {
                    // The flag is set before onError so that native code can tell a timeout apart
                    // from other errors through isTimeouted().
                    setTimeouted(true);
                    onError(mNativeObjectHandle);
                }
            }
            if (sErrorLogger != null) {
                sErrorLogger.logException(new NativeHttpClientException(
                        "Timeout for url " + mUrlString + "(" + ex.toString() + ")",
                        ex
                ));
            }
        } catch (SecurityException | IOException ex) {
            synchronized (mAbortLock) {
                if (!mAborted) {
                    ex.printStackTrace();
                    onError(mNativeObjectHandle);
                }
            }
            if (sErrorLogger != null) {
                sErrorLogger.logException(new NativeHttpClientException(
                        "Error for url " + mUrlString + "(" + ex.toString() + ")",
                        ex
                ));
            }
        } catch (AbortException ex) {
            // Abort needs no callback here, since abort() already called onError.
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            Log.e(LOGTAG, ex.toString());
            synchronized (mAbortLock) {
                if (!mAborted) {
                    onError(mNativeObjectHandle);
                }
            }
            if (sErrorLogger != null) {
                sErrorLogger.logException(new NativeHttpClientException(
                        "Error for url " + mUrlString + "(" + ex.toString() + ")",
                        ex
                ));
            }
        } finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                // Closing here also covers the error paths, where the body stream was never
                // reached or was left open.
                if (mResponse != null) {
                    mResponse.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // This clears the flag set by sendAsync, so isBusy() turns false once the thread is done.
        setBusy(false);
    }

    public void sendAsync(byte[] data) {
        mData = data;

        // Busy is set before the thread starts, so a caller sees true at once.
        setBusy(true);
        start();
    }

    public synchronized void setBusy(boolean busy) {
        mBusy = busy;
    }

    public void setNativeObjectHandle(long nativeObjectHandle) {
        mNativeObjectHandle = nativeObjectHandle;
    }

    public void setRequestHeader(String key, String value) {
        mRequestProperties.put(key, value);
    }

    public void setTimeout(long timeout) {
        mRequestTimeout = timeout;
    }

    public synchronized void setTimeouted(boolean timeouted) {
        mTimeouted = timeouted;
    }

    /**
     * Each native callback is synchronized on this instance and so shares its monitor with isBusy,
     * setBusy and setTimeouted.
     */
    private synchronized native void onDataAvailable(long objectHandle, byte[] receivedData,
                                                     int receivedCount);

    private synchronized native void onError(long objectHandle);

    private synchronized native void onResponseReceived(long objectHandle);

    private synchronized native void onStatus(long objectHandle, int statusCode,
                                              String statusDescription);

    /**
     * The request body sends the stored byte array as it is, labelled with the content type taken
     * from the request headers.
     */
    private static class BinaryDataRequestBody extends RequestBody {

        private final byte[] mData;
        private final String mContentType;

        @Override
        public MediaType contentType() {
            return MediaType.parse(mContentType);
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            sink.write(mData);
        }

        private BinaryDataRequestBody(byte[] data, String contentType) {
            this.mData = data;
            this.mContentType = contentType;
        }
    }

    private static class AbortException extends Exception {
    }
}
