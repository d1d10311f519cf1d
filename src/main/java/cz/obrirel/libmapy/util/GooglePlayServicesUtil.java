package cz.obrirel.libmapy.util;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesUtil {
    public static boolean hasGooglePlayServices(Context context) {
        try {
            // 0 means the services are available
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
        } catch (Exception e) {
            // Any exception from the check counts as services not available.
            return false;
        }
    }
}
