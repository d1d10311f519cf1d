/*
 * Turns location updates into heading readings through a MediatorLiveData that follows the
 * location service's LiveData and posts the location bearing as azimuth, with pitch and roll fixed
 * at zero. Readings appear only while a location has both speed and bearing and moves fast enough;
 * availability depends only on the fine-location permission.
 */
package cz.obrirel.libmapy.location.compass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.ILocationService;

public class GpsAzimuthProvider implements IAzimuthProvider {

    private static int MIN_SPEED = 4; // kmph
    private LiveData mAzimuthLiveData;

    public GpsAzimuthProvider(ILocationService locationService) {
        MediatorLiveData clm = new MediatorLiveData();
        clm.addSource(locationService.getLocation(), value -> {
            AnuLocation location = (AnuLocation) value;
            if (location.hasSpeed() && location.hasBearing()) {
                // Only call location updates for azimuth, when the speed is high enough
                if ((location.getSpeed() * 3.6) > MIN_SPEED) {
                    clm.postValue(new AzimuthInfo(location.getBearing(), 0, 0));
                }
            }
        });

        mAzimuthLiveData = clm;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public LiveData getAzimuthInfo() {
        return mAzimuthLiveData;
    }

    @Override
    public boolean isAvailable(Context context) {
        return hasFineLocationPermission(context);
    }
}
