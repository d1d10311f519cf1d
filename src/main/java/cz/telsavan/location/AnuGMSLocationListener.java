/*
 * Wraps a Google Play services client and its fused location API, and passes each position it
 * reports to AnuLocationManager.onBestLocationChange. The fields mLocationUpdatesEnabled and
 * mLocationMode remember an update request, so enableLocationUpdates may be called before or after
 * connect(). If it comes first, only the request is configured and onConnected later replays it.
 * disconnect() removes updates before the client disconnects.
 */
package cz.telsavan.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import cz.telsavan.util.Log;

/**
 * AnU Google map services Location listener for location-related updates
 */
class AnuGMSLocationListener implements
        LocationListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Built once in the constructor; connect() and disconnect() reuse this same client.
     */
    private GoogleApiClient mLocationClient;
    private AnuLocationManager mLocationManager;

    /**
     * Holds the caller's wish for updates even while unconnected, so onConnected knows whether to
     * start them.
     */
    private boolean mLocationUpdatesEnabled;
    private LocationRequest mLocationRequest;
    private AnuLocationManager.LocationUpdateCriterion mLocationMode;
    private static final String TAG = "AnuGMSLocationListener";

    public AnuGMSLocationListener(Context context, AnuLocationManager locationManager) {
        this.mLocationManager = locationManager;
        mLocationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mLocationRequest = LocationRequest.create();
    }

    void connect() {
        Log.i(TAG, "Location client connecting");
        mLocationClient.connect();
    }

    void disconnect() {
        Log.i(TAG, "Location client disconnecting");
        // Removing updates needs a connected client, so it must come before disconnect. It also
        // clears the flag, so a later connect() won't restart updates unless they are enabled
        // again.
        if (mLocationUpdatesEnabled)
            disableLocationUpdates();
        mLocationClient.disconnect();
    }

    void enableLocationUpdates(AnuLocationManager.LocationUpdateCriterion mode) {
        mLocationUpdatesEnabled = true;
        mLocationMode = mode;

        mLocationRequest.setPriority(mode.getUpdatePriority());
        mLocationRequest.setInterval(mode.getUpdateInterval());
        mLocationRequest.setSmallestDisplacement(mode.getMinDistance());
        mLocationRequest.setFastestInterval(mode.getFastestInterval());

        // When unconnected, only the request object is filled in. onConnected calls this method
        // again with the saved mode, and that call does the real registration.
        if (mLocationClient.isConnected()) {
            Log.i(TAG, "Enabling Location client updates: p=%d, i=%d fi=%d,d=%f",
                    mode.getUpdatePriority(), mode.getUpdateInterval(), mode.getFastestInterval(), mode.getMinDistance());
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        }
    }

    void disableLocationUpdates() {
        mLocationUpdatesEnabled = false;
        if (mLocationClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocationManager.onBestLocationChange(location);
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        Log.i(TAG, "Location client connection failed");
    }

    @Override
    public void onConnected(Bundle arg0) {
        Log.i(TAG, "Location client connected");
        // The cached last position goes to the manager first, so it gets a fix before the first
        // periodic update arrives.
        if (mLocationUpdatesEnabled) {
            // Get quick fix
            onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mLocationClient));
            // and enable updates
            enableLocationUpdates(mLocationMode);
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        Log.i(TAG, "Location client disconnected");
    }

    public Location getLastKnownLocation() {
        // Gives null whenever the client isn't connected, even if updates were requested.
        return mLocationClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mLocationClient) : null;
    }
}
