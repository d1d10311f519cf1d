/*
 * Adapts the generic request task to a CallHandler. It keeps the URL, HTTP method, send-data flag
 * and config chosen by the builder, and answers the task's getters from them. Each lifecycle
 * override forwards to the handler together with the CallRequest this task was created for. The
 * constructor also registers the task on that CallRequest, which lets a caller holding only the
 * request cancel it later.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

public class AnucHandledAsyncTask extends AnucAsyncTask<Object> {

    private CallHandler mCallHandler;

    private CallRequest mCallRequest;

    private AnucConfig mAnucConfig;

    private String mUrl;

    private String mMethod;

    private boolean mSendData;

    /**
     * The priority, wrapper and unmarshaller go to the base task; every other argument is kept in
     * this class.
     */
    public AnucHandledAsyncTask(int priority,
                                CallHandler handler,
                                CallRequest anucData,
                                AnucConfig config,
                                AbstractConnectionWrapper wrapper,
                                AbstractDataUnmarschaller unmarschaller,
                                String url, String method, boolean sendData) {
        super(priority, wrapper, unmarschaller);
        mCallHandler = handler;
        mCallRequest = anucData;
        mAnucConfig = config;
        mUrl = url;
        mMethod = method;
        mSendData = sendData;
        // Without this link, CallRequest.cancel and isCancelled would dereference a null task.
        anucData.setTask(this);
    }

    @Override
    protected AnucConfig getConfig() {
        return mAnucConfig;
    }

    @Override
    protected String getMethod() {
        return mMethod;
    }

    @Override
    protected String getUrl() {
        return mUrl;
    }

    @Override
    protected void handleAnucException(AnucException t) {
        mCallHandler.handleAnucException(mCallRequest, t);
    }

    @Override
    protected Object handleResult(CallResponse response) {
        return mCallHandler.handleResult(mCallRequest, response);
    }

    @Override
    protected boolean isSendDataEnabled() {
        return mSendData;
    }

    @Override
    protected void onCancelled(Object o) {
        mCallHandler.cancel(mCallRequest, o);
    }

    /**
     * CallHandler.postExecute and cancel cast this Object to the handler's type parameter T
     * without a check, so it must be what that handler's handleResult produced.
     */
    @Override
    protected void onPostExecute(Object o) {
        mCallHandler.postExecute(o, mCallRequest);
    }

    @Override
    protected void onPostMethodCallCheck(AnucClient anucClient) {
        mCallHandler.onPostMethodCallCheck(mCallRequest, anucClient);
    }

    @Override
    protected void onPreExecute() {
        mCallHandler.onPreExecute();
    }

    @Override
    protected void onPreMethodCallCheck(AnucClient anucClient) {
        mCallHandler.onPreMethodCallCheck(mCallRequest, anucClient);
    }
}
