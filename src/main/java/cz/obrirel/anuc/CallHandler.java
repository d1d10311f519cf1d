package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucException;

/**
 * R is the response data type. T is what handleResult returns, and what onPostExecute and
 * onCancelled receive.
 */
public abstract class CallHandler<R extends ResponseData, T> {

    /**
     * Called when request was cancelled.
     */
    void cancel(CallRequest data, Object o) {
        // Unchecked cast. Because of erasure nothing is checked here, so a wrong type fails only
        // where an override uses it as T.
        onCancelled(data, (T) o);
    }

    /**
     * Called after request.
     */
    void postExecute(Object o, CallRequest data) {
        // Same unchecked cast as in cancel.
        onPostExecute(data, (T) o);
    }
    /**
     * Called when an exception happened during the call.
     *
     * @param t exception
     */
    protected abstract void handleAnucException(CallRequest data, AnucException t);

    /**
     * Called after results of server call were processed by {@link cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller}.
     *
     * @param response
     * @return Result of the call
     */
    protected abstract T handleResult(CallRequest data, CallResponse<R> response);

    /**
     * Called when request was cancelled.
     */
    protected void onCancelled(CallRequest data, T o) {
    }

    /**
     * Called after request.
     */
    protected void onPostExecute(CallRequest data, T t) {
    }

    /**
     * Called with the AnucClient after the method call check.
     */
    protected void onPostMethodCallCheck(CallRequest data, AnucClient anucClient) {
    }

    /**
     * Called before the request is sent.
     */
    protected void onPreExecute() {
    }

    /**
     * Called with the AnucClient before the method call check.
     */
    protected void onPreMethodCallCheck(CallRequest data, AnucClient anucClient) {
    }
}
