/*
 * Reads the device's location and Wi-Fi settings and opens the system location settings screen;
 * each check uses the application context from App.get().
 */
package cz.dalretra.pubtran.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cz.dalretra.pubtran.App;

public class LocationUtil {
    /**
     * Accuracy limit in meters.
     */
    public static final int MIN_MY_LOCATION_ACCURACY = 100; // meters

    /**
     * Reads the comma-separated list of allowed location providers from secure settings; an empty
     * list means location is switched off.
     */
    public static boolean locationEnabled() {
        String locationProviders = Settings.Secure.getString(App.get().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return !locationProviders.equals("");
    }

    public static boolean gpsEnabled() {
        String locationProviders = Settings.Secure.getString(App.get().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
        );
        // True when the gps provider appears in that list.
        return locationProviders.contains(LocationManager.GPS_PROVIDER);
    }

    public static boolean wifiEnabled() {
        WifiManager wifiManager = (WifiManager) App.get().getSystemService(Context.WIFI_SERVICE);
        int state = wifiManager.getWifiState();
        // Also counts a radio that is still switching on as enabled.
        return state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // context passed here is expected to be an activity.
        context.startActivity(intent);
    }
}
