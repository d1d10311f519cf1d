/*
 * Reports whether location providers and Wi-Fi are on by asking system services through the
 * application context, and opens the system location settings screen.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cz.dalretra.pubtran.App;

public abstract class ConnectivityUtils {

    public static boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // True if either GPS or network location is on; isGpsEnabled checks GPS alone.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void openLocationSettings(Context context) {
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starts the screen with the given context; nothing reports back whether the user changed
        // anything.
        context.startActivity(locationSettingsIntent);
    }

    public static boolean isWifiEnabled() {
        WifiManager manager = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        int state = manager.getWifiState();
        // ENABLING counts as on, so a radio that is still powering up reads as enabled.
        return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
    }
}
