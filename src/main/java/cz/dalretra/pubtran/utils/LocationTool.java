/*
 * Keeps the device's latest location in a LiveData fed by fused location updates. Updates run only
 * while the LiveData has active observers. onActive starts them at one-second intervals if fine
 * location permission is granted, and onInactive removes them. Callers read the value through
 * observe, locationLiveData or lastLocation.
 */
package cz.dalretra.pubtran.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cz.dalretra.pubtran.App;

@SuppressLint("MissingPermission")
public class LocationTool extends LocationCallback {

    /**
     * Created lazily by get(); all callers share this one instance and its one LiveData.
     */
    private static LocationTool instance;

    private static final int INTERVAL_MILLIS = 1000;
    private FusedLocationProviderClient locationClient;
    private LocationLiveData locationLiveData = new LocationLiveData();

    public static LocationTool get() {
        if (instance == null) {
            instance = new LocationTool();
        }
        return instance;
    }

    private LocationTool() {
        this.locationClient = LocationServices.getFusedLocationProviderClient(App.get());
    }

    /**
     * Returns null until a first fix arrives, and keeps the last fix after updates stop.
     */
    public Location lastLocation() {
        return locationLiveData.getValue();
    }

    public LiveData<Location> locationLiveData() {
        return this.locationLiveData;
    }

    public void observe(LifecycleOwner owner, Observer<Location> observer) {
        locationLiveData.observe(owner, observer);
    }

    private void startObservingLocation() {
        // Without permission nothing is requested and the LiveData keeps its current value.
        // Permission is checked again only the next time the LiveData becomes active.
        if (ActivityCompat.checkSelfPermission(App.get(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationRequest locationRequest= LocationRequest.create();
        locationRequest.setInterval(INTERVAL_MILLIS);
        locationRequest.setFastestInterval(INTERVAL_MILLIS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // With a null Looper, callbacks come on the calling thread's looper. onActive runs on the
        // main thread, which setValue in onLocationResult requires.
        this.locationClient.requestLocationUpdates(locationRequest, this, null);
    }

    private void stopObservingLocaiton() {
        this.locationClient.removeLocationUpdates(this);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        this.locationLiveData.setValue(locationResult.getLastLocation());
    }

    /**
     * An inner class, so its lifecycle hooks can call the enclosing tool's start and stop methods.
     */
    private class LocationLiveData extends MutableLiveData<Location> {
        @Override
        protected void onActive() {
            startObservingLocation();
        }

        @Override
        protected void onInactive() {
            stopObservingLocaiton();
        }
    }

}
