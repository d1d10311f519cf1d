/*
 * Returns one random UUID per installation, created on the first call, stored in its own
 * "installation_id" preferences file and cached in a static field afterwards. get() is
 * synchronized, so concurrent first calls in one process cannot create two IDs.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dalretra.pubtran.App;

import java.util.UUID;

public abstract class InstallationId {
    
    private static String prefsName = "installation_id";
    private static String prefsKey = "installation_id";
    private static String cachedId;
    
    public static synchronized String get() {

        if (cachedId == null) {
            SharedPreferences prefs = App.getInstance().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            cachedId = prefs.getString(prefsKey, null);
            if (cachedId == null) {
                cachedId = UUID.randomUUID().toString();
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(prefsKey, cachedId);
                edit.apply();
            }
        }
        
        return cachedId;
    }
}
