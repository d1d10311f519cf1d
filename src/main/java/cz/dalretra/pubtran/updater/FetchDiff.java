/*
 * Asks the backend's "syncstops" call for every change since the given data version and wraps the
 * reply in an Updater.Diff for the updater to apply.
 */
package cz.dalretra.pubtran.updater;

import cz.dalretra.pubtran.task.Backend;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FetchDiff {
    public static Updater.Diff fetchDiff(int version) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("version", version);

        MapAnucStruct result = Backend.call("syncstops", params);

        return new Updater.Diff(result);
    }
}
