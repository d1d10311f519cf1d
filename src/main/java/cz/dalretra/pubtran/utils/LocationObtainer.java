/*
 * Collects a number of accurate location fixes from the fused location provider and returns them
 * through a Task. obtainLocations starts updates and a timeout, and onLocationResult filters each
 * fix into the list. finish runs when enough fixes are collected or when the timeout fires. It
 * stops updates and completes the Task with the list, or with an exception if no fix was kept.
 * Only one request may run at a time per instance.
 */
package cz.dalretra.pubtran.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets one or more locations.
 */
@SuppressLint("MissingPermission")
public class LocationObtainer extends LocationCallback {

    /**
     * Update rate asked of the provider; fixes closer together than minimumIntervalMillis are
     * still dropped.
     */
    private static final int INTERVAL_MILLIS = 5000;
    /**
     * Largest accepted accuracy radius, in meters.
     */
    private static final int REQUIRED_ACCURACY = 200;

    private Context context;
    private FusedLocationProviderClient fusedLocationClient;
    private List<Location> locations;
    private boolean obtainingLocation;
    private int requiredLocations;
    private int minimumIntervalMillis;
    private TaskCompletionSource<List<Location>> taskCompletionSource;
    private Handler handler;
    /**
     * Posted by obtainLocations as the timeout; finish then completes with whatever was gathered.
     */
    private Runnable cancelRunnable = () -> finish();

    public LocationObtainer(Context context) {
        this.context = context;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.obtainingLocation = false;
        // A Handler created with no looper argument binds to the constructing thread's looper,
        // which must exist; the timeout runs there.
        this.handler = new Handler();
    }

    /**
     * Throws RuntimeException if a request is already running or fine location permission is
     * missing. Example: requiredLocations 3 and minimumIntervalMillis 10000, with fixes every 5 s
     * at 0, 5, 10, 15 and 20 s. The fixes at 0, 10 and 20 s are kept, so the Task completes after
     * about 20 s unless timeoutMillis ends it first.
     */
    public Task<List<Location>> obtainLocations(int requiredLocations, long timeoutMillis, int minimumIntervalMillis) {
        if (this.obtainingLocation) {
            throw new RuntimeException();
        }

        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException();
        }

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(INTERVAL_MILLIS);
        locationRequest.setFastestInterval(INTERVAL_MILLIS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A null Looper makes the fused client deliver callbacks on the calling thread's looper.
        // So onLocationResult runs on the same thread as the timeout and finish.
        fusedLocationClient.requestLocationUpdates(locationRequest, this, null);
        this.locations = new ArrayList<>();
        this.obtainingLocation = true;
        this.requiredLocations = requiredLocations;
        this.minimumIntervalMillis = minimumIntervalMillis;
        this.handler.postDelayed(this.cancelRunnable, timeoutMillis);
        this.taskCompletionSource = new TaskCompletionSource<>();
        return this.taskCompletionSource.getTask();
    }

    @Override
    public void onLocationResult(LocationResult lr) {
        // Only the newest fix of each batch is considered.
        Location location = lr.getLastLocation();

        // Fixes with no accuracy, or less accurate than 200 m, are skipped.
        if (!location.hasAccuracy() || location.getAccuracy() > REQUIRED_ACCURACY) {
            return;
        }

        if (this.locations.size() > 0) {
            Location lastLocation = this.locations.get(this.locations.size() - 1);
            // Compares against the last kept fix, not the last received one, so the spacing holds
            // between kept fixes.
            if (location.getTime() - lastLocation.getTime() < this.minimumIntervalMillis) {
                return;
            }
        }
        this.locations.add(location);

        // With requiredLocations of 0 or less, the first kept fix finishes the request.
        if (this.locations.size() >= this.requiredLocations) {
            finish();
        }

    }

    private void finish() {
        // Returns early once the Task is complete, so a later call from either path has no effect.
        if (this.taskCompletionSource.getTask().isComplete()) {
            return;
        }

        // Clearing the flag lets obtainLocations start a new request on this instance.
        this.obtainingLocation = false;
        this.handler.removeCallbacks(this.cancelRunnable);
        this.fusedLocationClient.removeLocationUpdates(this);
        if (this.locations.size() > 0) {
            // The Task result is the list itself; the next obtainLocations creates a new list.
            this.taskCompletionSource.setResult(this.locations);
        }
        else {
            this.taskCompletionSource.setException(new Exception("Failed to obtain location(s)"));
        }
    }

}
