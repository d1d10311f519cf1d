package cz.obrirel.nativesharedutils.http;

/**
 * Forwards HTTP request calls to an IHttpRequest implementation and its callbacks
 * to the native side.
 *
 * If you want to inject your own IHttpRequest, use NativeHttpRequest.setInstanceFactory()
 * to inject your own HttpRequestInstanceFactory.
 */
public class NativeHttpRequest implements IHttpRequestCallbacks {

    public interface HttpRequestInstanceFactory {

        IHttpRequest createInstance(IHttpRequestCallbacks callbacks);
    }

    /**
     * Shared by all instances. Replacing the factory affects only instances created afterwards;
     * existing ones keep their implementation.
     */
    private static HttpRequestInstanceFactory sInstanceFactory = new DefaultHttpRequestInstanceFactory();
    private final IHttpRequest mHttpRequest;

    /**
     * Instantiates a new native http request.
     */
    public NativeHttpRequest() {
        // Passing this as the callbacks routes the implementation's progress reports into the
        // native methods below.
        mHttpRequest = sInstanceFactory.createInstance(this);
    }

    /**
     * Sets the factory used to create HTTP request implementations.
     *
     * @param factory
     *            the factory
     */
    public static void setInstanceFactory(HttpRequestInstanceFactory factory) {
        sInstanceFactory = factory;
    }

    /**
     * Abort.
     *
     * @param type
     *            the type
     */
    public void abort(int type) {
        mHttpRequest.abort(type);
    }

    /**
     * Gets the response header.
     *
     * @param name
     *            the name
     * @return the response header
     */
    public String getResponseHeader(String name) {
        return mHttpRequest.getResponseHeader(name);
    }

    public boolean isBusy() {
        return mHttpRequest.isBusy();
    }

    /**
     * Checks if is timeouted.
     *
     * @return true, if is timeouted
     */
    public boolean isTimeout() {
        return mHttpRequest.isTimeout();
    }

    @Override
    public synchronized boolean onDataAvailable(byte[] data, int dataLength) {
        // The handle is read at call time, so callbacks made after clearNativeObjectHandle() pass
        // 0.
        return onDataAvailable(mNativeObjectHandle,data,dataLength);
    }

    @Override
    public synchronized boolean onError() {
        return onError(mNativeObjectHandle);
    }

    @Override
    public synchronized boolean onResponseReceived() {
        return onResponseReceived(mNativeObjectHandle);
    }

    @Override
    public synchronized boolean onStatus(int status, String statusMessage) {
        return onStatus(mNativeObjectHandle,status,statusMessage);
    }

    /**
     * Open.
     *
     * @param httpMethod
     *            the http method
     * @param urlString
     *            the url string
     */
    public void open(int httpMethod, String urlString) {
        mHttpRequest.open(httpMethod,urlString);
    }

    /**
     * Send async.
     *
     * @param data
     *            the data
     */
    public void sendAsync(byte[] data) {
        mHttpRequest.sendAsync(data);
    }

    /**
     * Sets the request header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void setRequestHeader(String name, String value) {
        mHttpRequest.setRequestHeader(name,value);
    }

    /**
     * Sets the timeout.
     *
     * @param millis
     *            the new timeout
     */
    public void setTimeout(long millis) {
        mHttpRequest.setTimeout(millis);
    }

    /**
     * These native methods synchronize on this object, so callbacks from the worker thread enter
     * native code one at a time per instance.
     */
    private native synchronized boolean onDataAvailable(long nativeHandle, byte[] data, int dataLength);

    private native synchronized boolean onError(long nativeHandle);

    private native synchronized boolean onResponseReceived(long nativeHandle);

    private native synchronized boolean onStatus(long nativeHandle, int status, String statusMessage);

    private long mNativeObjectHandle;

    public synchronized void setNativeObjectHandle(long handle) {
        mNativeObjectHandle = handle;
    }

    /** Clears native object handle. */
    public synchronized void clearNativeObjectHandle() {
        // 0 is the value used to mean no native object is attached.
        mNativeObjectHandle = 0L;
    }

    public synchronized long getNativeObjectHandle() {
        return mNativeObjectHandle;
    }
}
