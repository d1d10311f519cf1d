/*
 * Turns platform LocationManager callbacks into one LiveData stream of AnuLocation. When the
 * LiveData gains its first active observer, startUpdates asks the network provider, and GPS too
 * when the criterion's priority allows it. It first pushes each provider's last known fix. Every
 * fix passes through onLocationChanged, where isBetterLocation compares it with the value already
 * held. Provider or criterion changes restart the requests, but only while someone observes. With
 * no observers the new criterion is just stored until the next onActive.
 */
package cz.obrirel.libmapy.location.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.LocationUpdateCriterion;

/**
 * Listens to the platform GPS and network providers at once and reports the better of their
 * fixes. GPS is used only with the high accuracy priority.
 */
public class MergedLocationProvider implements ILocationProvider, LocationListener {
    private static final String TAG = "MergedLocationProvider";
    /**
     * Priorities at or below this value switch GPS on in startUpdates.
     */
    private static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationManager mLocationManager;
    private LocationUpdateCriterion mCriterion;
    /**
     * Its active and inactive state decides when platform updates are requested and removed.
     */
    private final LocationLiveData mLocation = new LocationLiveData();

    /**
     * The context is not kept; updates arrive on the main looper.
     */
    public MergedLocationProvider(Context _context, LocationManager _locationManager, LocationUpdateCriterion _criterion) {
        mLocationManager = _locationManager;
        mCriterion = _criterion;
    }

    @Override
    public void checkLocationSettings(Activity _activity, int _requestId) {
        if (!LocationManagerCompat.isLocationEnabled(mLocationManager)) {
            // The result comes back to the activity's onActivityResult under _requestId.
            _activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), _requestId);
        }
    }

    @Override
    public LiveData<AnuLocation> getLocation() {
        return mLocation;
    }

    @Override
    public void onProvidersChanged() {
        restartUpdates();
    }

    @Override
    public void setLocationUpdateCriterion(LocationUpdateCriterion _criterion) {
        mCriterion = _criterion;
        // The new interval and distance reach the platform only through the restart, and the next
        // staleness check uses them too.
        restartUpdates();
    }

    @Override
    public void onLocationChanged(Location _location) {
        AnuLocation current = mLocation.getValue();
        // A fix older than two update intervals no longer counts against a newer one.
        if (isBetterLocation(_location, current, 2 * mCriterion.getUpdateInterval())) {
            // setValue must run on the main thread, which is why startUpdates requests updates on
            // the main looper.
            mLocation.setValue(new AnuLocation(_location));
        }
    }

    @Override
    public void onProviderEnabled(String _provider) {
    }

    @Override
    public void onProviderDisabled(String _provider) {
    }

    @Override
    public void onStatusChanged(String _provider, int _status, Bundle _extras) {
    }

    /**
     * A fix wins when there is none yet, when the current one is stale, when it is more
     * accurate, or when it is newer and from the same provider. A fix without accuracy counts as
     * the least accurate.
     */
    static boolean isBetterLocation(Location _location, Location _current, long _staleMs) {
        if (_current == null || !_current.hasAccuracy()) {
            return true;
        }
        // Elapsed realtime is monotonic, so changes to the wall clock do not affect the age.
        // Dividing by 1000000 turns nanoseconds into milliseconds.
        long timeDeltaMs = (_location.getElapsedRealtimeNanos() - _current.getElapsedRealtimeNanos()) / 1000000;
        if (timeDeltaMs > _staleMs) {
            return true;
        }
        // Example with a 3000 ms interval, so _staleMs is 6000: a fix 7000 ms newer wins above,
        // and a fix 7000 ms older loses here.
        if (timeDeltaMs < -_staleMs || !_location.hasAccuracy()) {
            return false;
        }
        if (_location.getAccuracy() < _current.getAccuracy()) {
            return true;
        }
        // Example: a network fix 500 ms newer with accuracy 20 m against a current network fix of
        // 10 m is not more accurate, but it wins as newer from the same provider. From GPS it
        // would lose.
        return timeDeltaMs > 0 && _location.getProvider() != null && _location.getProvider().equals(_current.getProvider());
    }

    private void restartUpdates() {
        if (mLocation.hasActiveObservers()) {
            // The listener is removed before it is registered again, so no request keeps the old
            // interval.
            stopUpdates();
            startUpdates();
        }
    }

    private void startUpdates() {
        boolean useGps = mCriterion.getUpdatePriority() <= PRIORITY_HIGH_ACCURACY;
        for (String provider : mLocationManager.getAllProviders()) {
            if (provider.equals(LocationManager.NETWORK_PROVIDER) || (useGps && provider.equals(LocationManager.GPS_PROVIDER))) {
                try {
                    // Feeding the cached fix through onLocationChanged gives new observers a value
                    // at once, under the same comparison as live fixes.
                    Location last = mLocationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        onLocationChanged(last);
                    }
                    mLocationManager.requestLocationUpdates(provider, mCriterion.getUpdateInterval(),
                            mCriterion.getMinDistance(), this, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    Log.w(TAG, "Cannot request updates from " + provider + ": " + e);
                }
            }
        }
    }

    private void stopUpdates() {
        // Removes this listener from every provider at once.
        mLocationManager.removeUpdates(this);
    }

    private class LocationLiveData extends MutableLiveData<AnuLocation> {
        @Override
        protected void onActive() {
            startUpdates();
        }

        @Override
        protected void onInactive() {
            stopUpdates();
        }
    }
}
