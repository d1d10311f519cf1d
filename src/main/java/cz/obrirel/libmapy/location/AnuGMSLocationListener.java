/*
 * Feeds fused location updates from a Google Play services GoogleApiClient into an
 * AnuLocationManager. connect and disconnect drive the client. enableLocationUpdates stores the
 * criterion and fills the shared request, but sends it only if the client is already connected.
 * Otherwise mLocationUpdatesEnabled makes onConnected send the last known location and then the
 * request. InternalGmsListener receives all client callbacks and holds this object only weakly.
 */
package cz.obrirel.libmapy.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

class AnuGMSLocationListener {
    private GoogleApiClient mLocationClient;
    private AnuLocationManager mLocationManager;
    /**
     * True from enableLocationUpdates until disableLocationUpdates or a SecurityException in
     * onConnected. It can be true while disconnected, meaning "request updates once connected".
     */
    private boolean mLocationUpdatesEnabled;
    private LocationUpdateCriterion mLocationMode;
    private LocationRequest mLocationRequest;
    private InternalGmsListener mInternalGmsListener;

    public AnuGMSLocationListener(final Context context, final AnuLocationManager manager) {
        mLocationManager = manager;
        mInternalGmsListener = new InternalGmsListener(this);
        mLocationClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(mInternalGmsListener)
                .addOnConnectionFailedListener(mInternalGmsListener)
                .build();

        // A single request object is reused, and each enableLocationUpdates overwrites all four of
        // its settings.
        mLocationRequest = LocationRequest.create();
    }

    void connect() {
        Log.i("AnuGMSLocationListener", "Location client connecting");
        mLocationClient.connect();
    }

    void disconnect() {
        Log.i("AnuGMSLocationListener", "Location client disconnecting");
        // Updates are removed before the client disconnects; removal is only attempted while the
        // client is connected.
        if (mLocationUpdatesEnabled) {
            disableLocationUpdates();
        }
        mLocationClient.disconnect();
    }

    /**
     * Can be called before connect: the settings are stored and onConnected sends the request
     * later. A SecurityException from requestLocationUpdates reaches the caller, and then the flag
     * stays false.
     */
    void enableLocationUpdates(LocationUpdateCriterion locationMode) throws SecurityException {
        mLocationMode = locationMode;
        mLocationRequest.setPriority(locationMode.getUpdatePriority());
        mLocationRequest.setInterval(locationMode.getUpdateInterval());
        mLocationRequest.setSmallestDisplacement(locationMode.getMinDistance());
        mLocationRequest.setFastestInterval(locationMode.getFastestInterval());
        if (mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, mInternalGmsListener);
        }
        mLocationUpdatesEnabled = true;
    }

    void disableLocationUpdates() {
        mLocationUpdatesEnabled = false;
        if (mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mInternalGmsListener);
        }
    }

    /**
     * Returns null while disconnected; getLastLocation may also return null.
     */
    public Location getLastKnownLocation() throws SecurityException {
        if (mLocationClient.isConnected()) {
            return LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
        }
        return null;
    }

    public static class InternalGmsListener implements LocationListener,
            GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
        /**
         * Held weakly so that the callbacks registered with the client do not keep the outer
         * object alive.
         */
        private WeakReference<AnuGMSLocationListener> mListenerRef;

        public InternalGmsListener(final AnuGMSLocationListener listener) {
            mListenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onLocationChanged(final Location location) {
            AnuGMSLocationListener listener = mListenerRef.get();
            if (listener != null) {
                // Receives every fused update, plus whatever getLastLocation returned when
                // onConnected ran.
                listener.mLocationManager.onBestLocationChange(location);
            }
        }

        @Override
        public void onConnectionFailed(final ConnectionResult connectionResult) {
            Log.i("AnuGMSLocationListener", "Location client connection failed");
        }

        @Override
        public void onConnected(final Bundle bundle) {
            Log.i("AnuGMSLocationListener", "Location client connected");
            AnuGMSLocationListener listener = mListenerRef.get();
            // Runs only if updates were requested before or during connecting. It delivers the
            // last known location first, then re-sends the request with the stored mode now that
            // the client is connected.
            if (listener != null && listener.mLocationUpdatesEnabled) {
                try {
                    onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(listener.mLocationClient));
                    listener.enableLocationUpdates(listener.mLocationMode);
                } catch (SecurityException e) {
                    // Clearing the flag stops later reconnects from retrying the request until
                    // enableLocationUpdates is called again.
                    listener.mLocationUpdatesEnabled = false;
                    Log.w("GMSLocationListener", e.toString());
                }
            }
        }

        @Override
        public void onConnectionSuspended(final int i) {
            Log.i("AnuGMSLocationListener", "Location client disconnected");
        }
    }

}
