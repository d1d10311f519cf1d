package cz.obrirel.anuc;

import android.annotation.TargetApi;
import android.os.Build;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.util.concurrent.Executor;

/**
 * AsyncTask provides call to underlying blocking API in a worker thread.
 *
 * Invoke {@link #executeMethod(AnucPair[])} on UI thread to start the worker thread. Override {@link
 * #handleResult(CallResponse) handleResult} method that will be called with the response in the
 * worker thread and do something with it. Please see {@link AnucClient} for details of {@link
 * AnucPair} as parameters.
 * <p/>
 * Subclasses of AnucAsyncTask can override following methods if needed:
 * <li>{@link #onPreMethodCallCheck(AnucClient)}</li>
 * <li>{@link #onPostMethodCallCheck(AnucClient)}</li>
 */
public abstract class AnucAsyncTask<T> extends PriorityAsyncTask<AnucPair, Void, T> {

	private AbstractConnectionWrapper mConnectionWrapper;
	private AbstractDataUnmarschaller mDataUnmarschaller;
	/**
	 * Reads true until a request fails. It is set false only when an AnucException is caught.
	 */
	private boolean mRequestSuccessful = true;
	private AnucPair mParams[];
	private AnucClient mClient;

	/**
	 * Creates new AsyncTask wrapper for AnucClient class.
	 */
	public AnucAsyncTask() {
	}

	public AnucAsyncTask(int priority) {
		super(priority);
	}

	public AnucAsyncTask(AbstractConnectionWrapper connectionWrapper,
		AbstractDataUnmarschaller dataUnmarschaller) {
		mConnectionWrapper = connectionWrapper;
		mDataUnmarschaller = dataUnmarschaller;
	}

	public AnucAsyncTask(int priority, AbstractConnectionWrapper connectionWrapper,
		AbstractDataUnmarschaller dataUnmarschaller) {
		super(priority);
		mConnectionWrapper = connectionWrapper;
		mDataUnmarschaller = dataUnmarschaller;
	}

	/**
	 * A new AnucClient is built per request from the current wrapper and unmarschaller, so a
	 * cancelled client is never reused.
	 */
	private T makeRequest(AnucPair... params) throws AnucException {

		AnucConfig config = getConfig();
		mClient = new AnucClient(config, mConnectionWrapper, mDataUnmarschaller);
		mParams = params;

		onPreMethodCallCheck(mClient);
		CallResponse response = mClient.call(
			getUrl(),
			getMethod(),
			isSendDataEnabled(),
			params);

		onPostMethodCallCheck(mClient);

		// A cancel during the call discards the response, and handleResult() is not called.
		if (isCancelled()) {
			return null;
		}

		return handleResult(response);
	}

	/**
	 * Override this method to process a response in the worker thread.
	 *
	 * @param response got it from anucClient.call(...)
	 */
	protected T handleResult(CallResponse response) {
		// Subclasses that run requests must override this. The default ends the worker with an
		// AssertionError.
		throw new AssertionError("Not implemented");
	}

	protected abstract void handleAnucException(AnucException e);

	protected abstract AnucConfig getConfig();

	protected abstract String getUrl();

	protected abstract String getMethod();

	protected abstract boolean isSendDataEnabled();

	/**
	 * Implement in subclass for custom additional check before client executes the HTTP request.
	 *
	 * @param anucClient anucClient's instance
	 */
	protected void onPreMethodCallCheck(AnucClient anucClient) {
	}

	/**
	 * Implement in subclass for custom additional check after client executes the HTTP request.
	 *
	 * @param anucClient anucClient's instance
	 */
	protected void onPostMethodCallCheck(AnucClient anucClient) {
	}

	/**
	 * cancel(false) does not interrupt the worker, so the wrapper and unmarschaller are cancelled
	 * directly. Both must be non-null here.
	 */
	public void abort() {
		cancel(false);
		mConnectionWrapper.cancel();
		mDataUnmarschaller.cancel();
	}

	/**
	 * executeOnExecutor exists only from HONEYCOMB on.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeMethod(Executor exec, AnucPair... params) {
		executeOnExecutor(exec, params);
	}

	public void executeMethod(AnucPair... params) {
		execute(params);
	}

	/**
	 * Final so error handling cannot be bypassed. Returns null when cancelled before start or when
	 * an AnucException occurs. handleAnucException() runs on the worker thread.
	 */
	@Override
	protected final T doInBackground(AnucPair... params) {

		if (isCancelled()) {
			return null;
		}

		T result = null;
		try {
			result = makeRequest(params);
			mRequestSuccessful = true;
		} catch (AnucException e) {
			e.printStackTrace();
			mRequestSuccessful = false;
			handleAnucException(e);
		}

		return result;
	}

	public void setConnectionWrapper(AbstractConnectionWrapper connectionWrapper) {
		mConnectionWrapper = connectionWrapper;
	}

	public void setDataUnmarschaller(AbstractDataUnmarschaller dataUnmarschaller) {
		mDataUnmarschaller = dataUnmarschaller;
	}

	public AnucPair[] getParams() {
		return mParams;
	}

	public boolean isRequestSuccessful() {
		return mRequestSuccessful;
	}

}
