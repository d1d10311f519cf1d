package cz.obrirel.nativesharedutils.http;

/**
 * Callbacks through which an IHttpRequest reports its progress.
 */
public interface IHttpRequestCallbacks {

    /**
     * Called when new data from response arrives.
     *
     * @param data        data from response
     * @param dataLength  length of received data
     */
    boolean onDataAvailable(byte[] data, int dataLength);

    /**
     * Called when network or other error occurs.
     */
    boolean onError();

    /**
     * Called when request response is received.
     */
    boolean onResponseReceived();

    /**
     * Called when HTTP request response status and status message arrives.
     *
     * @param status
     *            the status
     * @param statusMessage
     *            the status message
     */
    boolean onStatus(int status, String statusMessage);
}
