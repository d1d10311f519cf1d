/*
 * Contract for a location source: a LiveData stream of AnuLocation, capability and enabled checks
 * for each provider, a stream of provider-change signals, and a switchable
 * LocationUpdateCriterion. LocationMode supplies two preset criteria.
 */
package cz.obrirel.libmapy.location;

import android.app.Activity;

import androidx.lifecycle.LiveData;

import io.reactivex.Flowable;

public interface ILocationService
{
    /**
     * Provider name given to AnuLocation instances that are created without a real provider.
     */
    String UNKNOWN_PROVIDER = "UNKNOWN";

    /**
     * The two presets differ only in update interval; both use priority 100 and minimum distance
     * 0.
     */
    enum LocationMode implements LocationUpdateCriterion {
        Standard(3000, 100, 0),
        Navigation(500, 100, 0);

        public final int updateInterval;
        public final int updatePriority;
        public final float minDistance;
        public final int fastestInterval;

        /**
         * The fastest interval is set equal to the update interval, and the int minimum distance
         * is widened to float.
         */
        LocationMode(int updateInterval, int updatePriority, int minDistance) {
            this.updateInterval = updateInterval;
            this.updatePriority = updatePriority;
            this.minDistance = minDistance;
            this.fastestInterval = updateInterval;
        }

        @Override
        public int getFastestInterval() {
            return fastestInterval;
        }

        @Override
        public float getMinDistance() {
            return minDistance;
        }

        @Override
        public long getUpdateInterval() {
            // Widens the stored int to the long that the interface requires.
            return updateInterval;
        }

        @Override
        public int getUpdatePriority() {
            return updatePriority;
        }
    }

    public void checkLocationSettings(Activity _activity, int _requestId);

    public LiveData<AnuLocation> getLocation();

    public boolean isGpsLocationCapable();

    public boolean isGpsProviderEnabled();

    public boolean isLocationProvidingCapable();

    public boolean isLocationProvidingEnabled();

    public boolean isNetworkLocationCapable();

    public boolean isNetworkProviderEnabled();

    public Flowable<Boolean> obtainProviderChangeFlowable();

    public void onProvidersChanged();

    public void setLocationUpdateCriterion(LocationUpdateCriterion _criterion);
}
