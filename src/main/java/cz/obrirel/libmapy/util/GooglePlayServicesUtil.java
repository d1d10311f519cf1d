package cz.obrirel.libmapy.util;

import android.content.Context;

import x1.j_2;

public class GooglePlayServicesUtil {
    public static boolean hasGooglePlayServices(Context context) {
        try {
            // 0 means the services are available
            return j_2.q().i(context) == 0;
        } catch (Exception e) {
            // Any exception from the check counts as services not available.
            return false;
        }
    }
}
