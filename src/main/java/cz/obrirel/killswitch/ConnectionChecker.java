package cz.obrirel.killswitch;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the check: whether it can ask now, and a receiver that asks once the network
 * comes up.
 */
public class ConnectionChecker {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Registered on the application context. CONNECTIVITY_ACTION is a system broadcast, so no
     * export flag is needed.
     */
    public static void registerReceiver(Context context, String appName) {
        context.getApplicationContext().registerReceiver(NetworkChangeReceiver.getInstance(appName),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
