/*
 * Implements ILocationService on top of the system LocationManager obtained from the context.
 * Location data and settings checks go to a MergedLocationProvider built on first use with the
 * criterion current at that moment. After that, criterion changes and provider-change notices are
 * forwarded to it; before that, they are only stored or dropped. Provider-change events come from
 * a broadcast receiver that is registered when the shared Flowable gains a subscriber and
 * unregistered when its subscription is cancelled.
 */
package cz.obrirel.libmapy.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LiveData;

import cz.obrirel.libmapy.location.provider.ILocationProvider;
import cz.obrirel.libmapy.location.provider.ILocationSettingsChangeListener;
import cz.obrirel.libmapy.location.provider.MergedLocationProvider;

import java.util.List;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class LocationService implements ILocationService
{
    private static final String TAG = "LocationService";

    private Context mContext;
    private LocationManager mLocationManager;

    private ILocationProvider mLocationProvider;
    private LocationUpdateCriterion mLocationUpdateCriterion;
    private Flowable<Boolean> mProviderChangeFlowable;

    public LocationService(Context _context) {
        // Standard is the criterion until setLocationUpdateCriterion is called; it is handed to
        // the provider when that provider is first created.
        this.mLocationUpdateCriterion = ILocationService.LocationMode.Standard;
        mContext = _context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean existsProvider(String _provider) {
        // Scans every provider the manager knows, whether enabled or not.
        List<String> providers = mLocationManager.getAllProviders();
        for (String p : providers) {
            if (p.equals(_provider)) {
                return true;
            }
        }

        return false;
    }

    private ILocationProvider getLocationProvider() {
        // Created once and reused; a later criterion reaches it through setLocationUpdateCriterion
        // rather than by rebuilding it.
        if (mLocationProvider == null) {
            mLocationProvider = new MergedLocationProvider(mContext, mLocationManager, this.mLocationUpdateCriterion);
        }
        return mLocationProvider;
    }


    public void checkLocationSettings(Activity _activity, int _requestId) {
        getLocationProvider().checkLocationSettings(_activity, _requestId);
    }

    public LiveData<AnuLocation> getLocation() {
        return getLocationProvider().getLocation();
    }


    @Override
    public boolean isGpsLocationCapable() {
        return existsProvider(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean isGpsProviderEnabled() {
        // A provider that does not exist is reported as disabled without asking the manager. With
        // no manager the result is false and a warning is logged.
        boolean enabled = false;
        if (mLocationManager != null) {
            enabled = this.isGpsLocationCapable() && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            Log.w(TAG, "Location manager is null when checking gps enabled");
        }
        return enabled;
    }

    @Override
    public boolean isLocationProvidingCapable() {
        return isNetworkLocationCapable() || isGpsLocationCapable();
    }

    @Override
    public boolean isLocationProvidingEnabled() {
        // Checks the device-wide location switch, not any single provider.
        return LocationManagerCompat.isLocationEnabled(mLocationManager);
    }

    @Override
    public boolean isNetworkLocationCapable() {
        return existsProvider(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public boolean isNetworkProviderEnabled() {
        boolean enabled = false;
        if (mLocationManager != null) {
            enabled = this.isNetworkLocationCapable() && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            Log.w(TAG, "Location manager is null when checking network enabled");
        }
        return enabled;
    }


    @Override
    public Flowable<Boolean> obtainProviderChangeFlowable() {
        if (mProviderChangeFlowable == null) {
            // share() lets all subscribers use one upstream subscription, so a single receiver
            // registration serves them all. LATEST keeps only the newest pending signal when a
            // subscriber lags.
            mProviderChangeFlowable = Flowable.create(new ProviderChangeObservable(mContext), BackpressureStrategy.LATEST)
                    .share();
        }
        return mProviderChangeFlowable;
    }


    public void onProvidersChanged() {
        // Does nothing if no provider has been created yet; it does not create one.
        ILocationSettingsChangeListener provider = mLocationProvider;
        if (provider != null) {
            provider.onProvidersChanged();
        }
    }


    public void setLocationUpdateCriterion(LocationUpdateCriterion _criterion) {
        // Stored first so that a provider created later starts with this criterion.
        this.mLocationUpdateCriterion = _criterion;
        ILocationSettingsChangeListener provider = mLocationProvider;
        if (provider != null) {
            provider.setLocationUpdateCriterion(_criterion);
        }
    }

    /**
     * Turns the platform provider-change broadcast into a Flowable: each broadcast emits true and
     * carries no other data.
     */
    private static class ProviderChangeObservable extends BroadcastReceiver implements FlowableOnSubscribe<Boolean>, Cancellable {
        private static final String ACTION_PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";
        private FlowableEmitter<Boolean> mEmitter;
        private Context mContext;

        public ProviderChangeObservable(Context _context) {
            mContext = _context;
        }

        @Override
        public void cancel() throws Exception {
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after cancellation but before unregistering are dropped.
            if (!mEmitter.isCancelled()) {
                mEmitter.onNext(true);
            }
        }

        @Override
        public void subscribe(FlowableEmitter<Boolean> emitter) {
            // The emitter is stored before registering, so onReceive cannot see it unset.
            mEmitter = emitter;
            mContext.registerReceiver(this, new IntentFilter(ACTION_PROVIDERS_CHANGED));
            // Cancelling the subscription calls cancel, which unregisters the receiver from the
            // same context.
            emitter.setCancellable(this);
        }
    }
}
