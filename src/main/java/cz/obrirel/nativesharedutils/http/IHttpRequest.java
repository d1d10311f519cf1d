package cz.obrirel.nativesharedutils.http;

/**
 * An interface to be injected in native shared libraries in order to override
 * default HTTP request implementations.
 */
public interface IHttpRequest {

    /**
     * Using HTTP GET request method.
     */
    int HTTP_METHOD_GET		= 0;

    /**
     * Using HTTP POST request method.
     */
    int HTTP_METHOD_POST	= 1;

    /**
     * Using HTTP HEAD request method.
     */
    int HTTP_METHOD_HEAD	= 2;

    /**
     * Using HTTP DELETE request method.
     */
    int HTTP_METHOD_DELETE	= 3;

    /**
     * Using HTTP PUT request method.
     */
    int HTTP_METHOD_PUT	= 4;

    /**
     * Aborts HTTP request.
     *
     * @param type
     *            abort type
     */
    void abort(int type);

    /**
     * Returns response header value from given header name.
     *
     * @param name
     *            response header name
     *
     * @return the response header
     */
    String getResponseHeader(String name);

    /**
     * Returns if this request is still running in background thread
     *
     * @return true, if is busy
     */
    boolean isBusy();

    /**
     * Returns if request timedout.
     *
     * @return true, if successful
     */
    boolean isTimeout();

    /**
     * Opens HTTP request for future async send.
     *
     * @param httpMethod
     *            request HTTP method - HTTP_METHOD_GET or HTTP_METHOD_POST..
     * @param urlString
     *            the URL string
     */
    void open(int httpMethod, String urlString);

    /**
     * Sends HTTP request asynchronously.
     *
     * @param data
     *            request body data
     */
    void sendAsync(byte[] data);

    /**
     * Sets the request header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    void setRequestHeader(String name, String value);

    /**
     * Sets the timeout.
     *
     * @param millis
     *            the new timeout
     */
    void setTimeout(long millis);
}
