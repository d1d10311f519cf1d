package cz.obrirel.libmapy.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes fused locations from AnuGMSLocationListener to the registered listeners. Used by the old
 * map screens; LocationService and app.util.LocationProvider do the same job for the others.
 */
public class AnuLocationManager {
    private static final String TAG = "AnuLocationManager";

    private final AnuGMSLocationListener mGmsListener;
    private final List<AnuLocationChangeListener> mListeners = new ArrayList<>();
    private AnuLocation mCurrentLocation = AnuLocation.createEmptyLocation();

    public AnuLocationManager(Context context) {
        mGmsListener = new AnuGMSLocationListener(context, this);
    }

    public void addOnMapLocationChangeListener(AnuLocationChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void onResume() {
        mGmsListener.connect();
    }

    public void onPause() {
        mGmsListener.disconnect();
    }

    /**
     * Without location permission no updates come and only a warning is logged.
     */
    public void enableLocationUpdates() {
        try {
            mGmsListener.enableLocationUpdates(ILocationService.LocationMode.Standard);
        } catch (SecurityException e) {
            Log.w(TAG, e.toString());
        }
    }

    public void disableLocationUpdates() {
        mGmsListener.disableLocationUpdates();
    }

    /**
     * Never null; isValid() is false until the first fix arrives.
     */
    public AnuLocation getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * The fused API gives null on connect when it has no last fix; that is ignored.
     */
    void onBestLocationChange(Location location) {
        if (location == null) {
            return;
        }
        mCurrentLocation = new AnuLocation(location);
        for (AnuLocationChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onLocationChanged(mCurrentLocation);
        }
    }
}
