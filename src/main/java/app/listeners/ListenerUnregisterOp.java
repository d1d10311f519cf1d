/*
 * A continuation that checks a Boolean task result and lets the chain go on with null when that
 * result is true.
 */
package app.listeners;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Fails with status code 13 when the task's result is false.
 */
final class ListenerUnregisterOp implements Continuation
{

	@Override
	public final Object then(Task holder) throws ApiException
	{
		// A null result fails with NullPointerException on unboxing, and a non-Boolean result
		// fails on the cast.
		if (!((Boolean)holder.getResult()).booleanValue())
		{
			throw new ApiException(new Status(13, "listener already unregistered"));
		}
		return null;
	}
}
