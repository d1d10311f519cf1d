package cz.telsavan.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import androidx.lifecycle.Observer;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import cz.obrirel.libmapy.location.LocationService;
import cz.obrirel.libmapy.util.GooglePlayServicesUtil;
import cz.telsavan.util.Log;

/**
 * Passes locations (fused ones from AnuGMSLocationListener with Play services, else the platform
 * providers' through LocationService), and changes of the enabled location providers, to the
 * registered listeners while the owner is resumed.
 */
public class AnuLocationManager {
    private static final String TAG = "AnuLocationManager";

    /**
     * How often and how precisely AnuGMSLocationListener asks for updates.
     */
    public interface LocationUpdateCriterion {
        int getUpdatePriority();

        long getUpdateInterval();

        float getMinDistance();

        long getFastestInterval();
    }

    /**
     * Every 3 s at high accuracy, at most as often as the interval, whatever the distance moved.
     */
    static final LocationUpdateCriterion STANDARD = new LocationUpdateCriterion() {
        @Override
        public int getUpdatePriority() {
            return LocationRequest.PRIORITY_HIGH_ACCURACY;
        }

        @Override
        public long getUpdateInterval() {
            return 3000;
        }

        @Override
        public float getMinDistance() {
            return 0;
        }

        @Override
        public long getFastestInterval() {
            return 3000;
        }
    };

    private AnuGMSLocationListener mGmsListener;     // with Play services
    private LocationService mLocationService;       // else
    private final Observer<Location> mPlatformObserver = this::onBestLocationChange;
    private final List<AnuLocationChangeListener> mListeners = new ArrayList<>();
    private Context mReceiverContext;

    private final BroadcastReceiver mProvidersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (AnuLocationChangeListener listener : new ArrayList<>(mListeners)) {
                listener.onLocationProvidersChanged();
            }
        }
    };

    /**
     * Play services are asked once, as app.util.LocationProvider does.
     */
    public AnuLocationManager(Context context) {
        if (GooglePlayServicesUtil.hasGooglePlayServices(context)) {
            mGmsListener = new AnuGMSLocationListener(context, this);
        } else {
            mLocationService = new LocationService(context);
        }
    }

    public void addOnMapLocationChangeListener(AnuLocationChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Connects the location client (with Play services) and watches the providers through the
     * given context until onPause().
     */
    public void onResume(Context context) {
        if (mReceiverContext == null) {
            mReceiverContext = context;
            mReceiverContext.registerReceiver(mProvidersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        if (mGmsListener != null) {
            mGmsListener.connect();
        }
    }

    public void onPause() {
        if (mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(mProvidersReceiver);
            mReceiverContext = null;
        }
        if (mGmsListener != null) {
            mGmsListener.disconnect();
        } else {
            mLocationService.getLocation().removeObserver(mPlatformObserver);
        }
    }

    /**
     * Without location permission no updates come and only a warning is logged.
     */
    public void enableLocationUpdates() {
        try {
            if (mGmsListener != null) {
                mGmsListener.enableLocationUpdates(STANDARD);
            } else {
                mLocationService.getLocation().observeForever(mPlatformObserver);
            }
        } catch (SecurityException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * The fused API gives null on connect when it has no last fix; that is ignored.
     */
    void onBestLocationChange(Location location) {
        if (location == null) {
            return;
        }
        AnuLocation anuLocation = new AnuLocation(location);
        for (AnuLocationChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onLocationChanged(anuLocation);
        }
    }
}
