/*
 * Reports whether Google Play services are usable on the device. Any result other than SUCCESS, or
 * any exception thrown during the check, counts as unavailable.
 */
package cz.obrirel.libmapy.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesUtil {
    public static boolean hasGooglePlayServices(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }
}
