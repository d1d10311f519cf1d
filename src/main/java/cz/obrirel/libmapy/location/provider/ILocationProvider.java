package cz.obrirel.libmapy.location.provider;

import android.app.Activity;

import androidx.lifecycle.LiveData;

import cz.obrirel.libmapy.location.AnuLocation;

/**
 * Source of the location LiveData used by LocationService.
 */
public interface ILocationProvider extends ILocationSettingsChangeListener {
    /**
     * When location is switched off, asks the user to switch it on; the answer comes back to the
     * activity with _requestId.
     */
    public void checkLocationSettings(Activity _activity, int _requestId);

    /**
     * Updates are requested only while the LiveData has active observers.
     */
    public LiveData<AnuLocation> getLocation();
}
