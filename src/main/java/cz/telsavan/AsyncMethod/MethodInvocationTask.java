package cz.telsavan.AsyncMethod;

import android.os.Handler;

/**
 *  It is supposed that this class is used by {@link cz.telsavan.AsyncMethod.MethodRequest MethodRequest} only
 *  and NOT by the developer directly.
 */
class MethodInvocationTask<T> implements Runnable {
	private MethodRequest<T> methodRequest;
	private ReturnListener<T> resultListener;
	private Handler handler;

	public MethodInvocationTask(MethodRequest<T> methodRequest, ReturnListener<T> resultListener, Handler handler) {
		this.methodRequest = methodRequest;
		this.resultListener = resultListener;
		this.handler = handler;
	}

	@Override
	public void run() {
		// check whether request was canceled
		if (methodRequest.isCancelled()) {
			return;
		}

		// invoke method
		try {
			T result = methodRequest.invoke();

			// check whether request was canceled
			if (methodRequest.isCancelled()) {
				return;
			}

			// send result to gui thread
			onPostExecute(result);
		} catch (Exception e) {
			onError(e);
		}
	}

	/** Starts {@link #run run} in a new thread of its own. */
	public void start() {
		(new Thread(this)).start();
	}

	/** Calls resultListener.onReturn(result) in gui thread. */
	private void onPostExecute(final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// check flag is set
				if (methodRequest.isCancelled()) {
					return;
				}

				// return result to resultListener
				if (resultListener != null) {
					resultListener.onReturn(result);
				}
			}
		});
	}

	/** Calls resultListener.onError(ex) in gui thread. */
	private void onError(final Exception ex) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// check flag is set
				if (methodRequest.isCancelled()) {
					return;
				}

				// return error to resultListener
				if (resultListener != null) {
					resultListener.onError(ex);
				}
			}
		});
	}
}
