/*
 * Sends the locally stored data version to the syncstops endpoint and wraps the reply as a
 * snapshot of the stops created and deleted since then.
 */
package app.stops;

import app.exceptions.ApiClient;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class StopsApi
{
	public static StopsCache.Snapshot fetchSnapshot(int version) throws IOException
	{
		Map<String, Object> body = new HashMap<>();
		body.put("version", version);

		MapAnucStruct struct = ApiClient.post("syncstops", body);
		return new StopsCache.Snapshot(struct);
	}
}
