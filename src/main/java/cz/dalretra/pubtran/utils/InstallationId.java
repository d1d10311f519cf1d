/*
 * Returns a random UUID that identifies this installation. The UUID is created on first use, saved
 * in a private SharedPreferences file, and cached in a static field for later calls.
 */
package cz.dalretra.pubtran.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dalretra.pubtran.App;

import java.util.UUID;

public class InstallationId {
    private static String KEY_INSTALLATION_ID = "installation_id";
    private static String PREFERENCES_NAME = "installation_id";
    private static String id;

    /**
     * synchronized so that concurrent first calls read or create a single id. apply() writes
     * asynchronously, but the cached field serves this process in the meantime.
     */
    public static synchronized String getId() {
        if (id == null) {
            SharedPreferences prefs = App.get().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            id = prefs.getString(KEY_INSTALLATION_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_INSTALLATION_ID, id);
                editor.apply();
            }
        }
        return id;
    }

}
