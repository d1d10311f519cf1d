package cz.obrirel.anuc;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.connectionwrapper.BasicHttpConnectionWrapper;
import cz.obrirel.anuc.json.JsonUnmarschaller;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.util.concurrent.Executor;

/**
 * Each request method starts a task immediately and returns its CallRequest. Setters affect only
 * requests started after them. Method and send-data flag are kept in fields and overwritten by
 * every call.
 */
public class AnucRequestBuilder {

    private Object mTag;

    private int mPriority;

    private AnucConfig mConfig;

    private CallHandler mCallHandler;

    private AbstractDataUnmarschaller mDataUnmarschaller;

    private AbstractConnectionWrapper mConnectionWrapper;

    private Executor mExecutor;

    private boolean mSendData;

    private String mRequestMethod;

    public AnucRequestBuilder() {
        // Priority used unless setPriority is called.
        mPriority = 100;
    }

    private CallRequest createTask(String url, AnucPair... params) {
        // The default config is stored, so all later requests from this builder share that one
        // AnucConfig instance. Wrapper and unmarschaller defaults are instead created fresh for
        // each request.
        if (mConfig == null)
            mConfig = new AnucConfig();
        AbstractConnectionWrapper wrapper = mConnectionWrapper == null ? new BasicHttpConnectionWrapper() : mConnectionWrapper;
        AbstractDataUnmarschaller unmarschaller = mDataUnmarschaller == null ? new JsonUnmarschaller() : mDataUnmarschaller;
        // Created before the task because the task constructor links itself to it through setTask.
        CallRequest carrierData = new CallRequest(url, mRequestMethod, mTag);
        AnucHandledAsyncTask task = new AnucHandledAsyncTask(mPriority, mCallHandler, carrierData, mConfig, wrapper, unmarschaller, url, mRequestMethod, mSendData);
        // The set executor is used only when present. Otherwise the single-argument executeMethod
        // schedules the task.
        if (mExecutor != null)
            task.executeMethod(mExecutor, params);
        else
            task.executeMethod(params);
        // Returned after the task has started. Callers cancel through this object.
        return carrierData;
    }

    /**
     * This create and starts asynchronous request for custom HTTP method
     *
     * @param url Url on which request should be started
     * @param params Param list
     * @return CallRequest which is used to cancel request
     */
    public CallRequest customRequest(String url, String method, boolean isSendData, AnucPair... params) {
        // Unlike the fixed methods, the caller decides whether a body is sent.
        mRequestMethod = method;
        mSendData = isSendData;
        return createTask(url, params);
    }

    /**
     * This create and starts asynchronous request for DELETE method
     *
     * @param url Url on which request should be started
     * @param params Param list
     * @return CallRequest which is used to cancel request
     */
    public CallRequest delete(String url, AnucPair... params) {
        mRequestMethod = "DELETE";
        // GET and DELETE send no data, while POST and PUT set mSendData true.
        mSendData = false;
        return createTask(url, params);
    }

    /**
     * This create and starts asynchronous request for GET method
     *
     * @param url Url on which request should be started
     * @param params Param list
     * @return CallRequest which is used to cancel request
     */
    public CallRequest get(String url, AnucPair... params) {
        mRequestMethod = "GET";
        mSendData = false;
        return createTask(url, params);
    }

    /**
     * This create and starts asynchronous request for POST method
     *
     * @param url Url on which request should be started
     * @param params Param list
     * @return CallRequest which is used to cancel request
     */
    public CallRequest post(String url, AnucPair... params) {
        mRequestMethod = "POST";
        mSendData = true;
        return createTask(url, params);
    }

    /**
     * This create and starts asynchronous request for PUT method
     *
     * @param url Url on which request should be started
     * @param params Param list
     * @return CallRequest which is used to cancel request
     */
    public CallRequest put(String url, AnucPair... params) {
        mRequestMethod = "PUT";
        mSendData = true;
        return createTask(url, params);
    }

    /**
     * Stored unchecked. Every task needs a handler, because AnucHandledAsyncTask forwards to it
     * without a null check.
     */
    public AnucRequestBuilder setCallHandler(CallHandler callHandler) {
        this.mCallHandler = callHandler;
        return this;
    }

    public AnucRequestBuilder setConfig(AnucConfig config) {
        this.mConfig = config;
        return this;
    }

    public AnucRequestBuilder setConnectionWrapper(AbstractConnectionWrapper connectionWrapper) {
        this.mConnectionWrapper = connectionWrapper;
        return this;
    }

    public AnucRequestBuilder setDataUnmarschaller(AbstractDataUnmarschaller dataUnmarschaller) {
        this.mDataUnmarschaller = dataUnmarschaller;
        return this;
    }

    public AnucRequestBuilder setExecutor(Executor executor) {
        this.mExecutor = executor;
        return this;
    }

    public AnucRequestBuilder setPriority(int priority) {
        this.mPriority = priority;
        return this;
    }

    public AnucRequestBuilder setTag(Object tag) {
        this.mTag = tag;
        return this;
    }
}
