package cz.telsavan.AsyncMethod;

/**
 * Receives the outcome of a {@link MethodRequest} on the main thread: either the value the
 * method returned or the exception it threw.
 */
public interface ReturnListener<T> {
	void onReturn(T result);

	void onError(Exception e);
}
