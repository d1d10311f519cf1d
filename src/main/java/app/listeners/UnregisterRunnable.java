/*
 * A Runnable that, when run, passes its stored request to the stored client's o0 method.
 */
package app.listeners;

final class UnregisterRunnable implements Runnable
{
	private final z1.w_2 client;
	private final r2.n_2 request;

	UnregisterRunnable(final z1.w_2 client, r2.n_2 request)
	{
		this.client = client;
		this.request = request;
	}

	@Override
	public final void run()
	{
		this.client.o0(this.request);
	}

}
