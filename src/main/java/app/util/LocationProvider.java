/*
 * Supplies the device location as LiveData, choosing once at construction between the fused Play
 * services client and a LocationService fallback. With Play services, its own ActiveLiveData
 * starts fused updates when it gains its first active observer and stops them when it has none.
 * The last known fix is sent once on start, filtered by age, and each later fix is set straight
 * from the callback. Without Play services every call goes to the fallback's LiveData, and the
 * start and stop methods do nothing.
 */
package app.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cz.dalretra.pubtran.App;
import cz.obrirel.libmapy.location.LocationService;

public class LocationProvider extends LocationCallback {

    private static LocationProvider instance;

    private boolean useGms;
    private FusedLocationProviderClient fusedClient;                 // | useGms
    private LocationService legacyService;      // else

    private final ActiveLiveData locationLiveData;

    public static LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    private LocationProvider() {

        // Decided once; later changes to Play services availability do not switch the path.
        this.useGms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getInstance()) == ConnectionResult.SUCCESS;

        this.locationLiveData = new ActiveLiveData();

        if (useGms) {
            fusedClient = LocationServices.getFusedLocationProviderClient(App.getInstance());
        }
        else {
            legacyService = new LocationService(App.getInstance());
        }
    }

    public Location getLastLocation() {
        if (useGms) {
            // Null until the first fix has been set.
            return locationLiveData.getValue();
        }
        else {
            return legacyService.getLocation().getValue();
        }
    }

    public LiveData getLocationLiveData() {
        if (useGms) {
            return locationLiveData;
        }
        else {
            return legacyService.getLocation();
        }
    }

    public void observeLocation(LifecycleOwner owner, Observer<? super Location> observer) {
        if (useGms) {
            locationLiveData.observe(owner, observer);
        }
        else {
            legacyService.getLocation().observe(owner, observer);
        }
    }

    private void startLocationUpdates() {

        // Without fine location permission nothing starts and nothing retries; a new attempt
        // happens only on a later onActive, after every observer has left and a new one has
        // arrived.
        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (useGms) {
            // The listener receives null when no last location is known; onLocation drops that
            // case.
            fusedClient.getLastLocation().addOnSuccessListener((location) -> onLocation(location));
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // A null Looper delivers callbacks on the calling thread's looper; onActive runs on
            // the main thread, so onLocationResult may call setValue.
            fusedClient.requestLocationUpdates(locationRequest, this, null);
        }
    }

    private void stopLocationUpdates() {
        if (useGms) {
            fusedClient.removeLocationUpdates(this);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Fixes from the stream skip the age check and the accuracy change done in updateLocation.
        locationLiveData.setValue(locationResult.getLastLocation());
    }

    /**
     * Handles the last known location, if there is one.
     */
    private void onLocation(Location location) {

        if (location == null) {
            return;
        }
        updateLocation(location);
    }

    private void updateLocation(Location location) {

        // do not notify with old locations
        long ageSecs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
        // Integer division truncates, so 1.9 s counts as 1; fixes older than an hour are dropped.
        // Accuracy then grows by 0.2 m per second of age: a fix 600 s old with 10 m accuracy is
        // published as 130 m.
        if (ageSecs > 3600) {
            return;
        }

        // reduce accuracy a bit if location is old
        location.setAccuracy(location.getAccuracy() + 0.2f * ageSecs);

        // The accuracy change above was made on the caller's Location object itself.
        locationLiveData.setValue(location);
    }

    /**
     * Called from ActiveLiveData's lifecycle hooks to reach the outer instance.
     */
    private static void startUpdates(LocationProvider provider) {
        provider.startLocationUpdates();
    }

    private static void stopUpdates(LocationProvider provider) {
        provider.stopLocationUpdates();
    }

    private class ActiveLiveData extends MutableLiveData<Location> {

        @Override
        protected void onActive() {
            // LiveData calls onActive when its active observers go from 0 to 1, and onInactive
            // when they drop back to 0.
            startUpdates(LocationProvider.this);
        }

        @Override
        protected void onInactive() {
            stopUpdates(LocationProvider.this);
        }
    }
}
