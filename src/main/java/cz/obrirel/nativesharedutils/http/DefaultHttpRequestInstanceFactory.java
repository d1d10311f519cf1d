/*
 * Supplies DefaultHttpRequest as the IHttpRequest that NativeHttpRequest creates for its
 * callbacks.
 */
package cz.obrirel.nativesharedutils.http;

class DefaultHttpRequestInstanceFactory implements NativeHttpRequest.HttpRequestInstanceFactory {

    @Override
    public IHttpRequest createInstance(IHttpRequestCallbacks callbacks) {
        return new DefaultHttpRequest(callbacks);
    }
}
