/*
 * A callback with a dispatch method that takes a listener and a set, and an onResult method.
 */
package app.listeners;

import java.util.Set;

public interface ResultCallback
{
	void dispatch(a2.i_2 listener, Set list);

	void onResult(x1.b_2 status);
}
