/*
 * Combines sensor and GPS headings into one LiveData, preferring GPS: after a GPS reading arrives,
 * sensor readings are dropped until GPS has been silent for longer than GPS_AZIMUTH_TIMEOUT. The
 * two source callbacks share mUsingGpsAzimuth and mLastGpsAzimuthUpdate to make that choice.
 */
package cz.obrirel.libmapy.location.compass;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import cz.obrirel.libmapy.location.ILocationService;

public class MergedAzimuthProvider implements IAzimuthProvider {

    /**
     * Milliseconds, compared with the wall-clock gap returned by getTimeSinceLastGps.
     */
    private static final int GPS_AZIMUTH_TIMEOUT = 5000;

    private SensorAzimuthProvider mSensorAzimuthProvider;
    private GpsAzimuthProvider mGpsAzimuthProvider;
    private final MediatorLiveData mAzimuthLiveData;
    private boolean mUsingGpsAzimuth = false;
    private long mLastGpsAzimuthUpdate = 0;

    public MergedAzimuthProvider(Context context, ILocationService locationService) {
        mSensorAzimuthProvider = new SensorAzimuthProvider(context);
        mGpsAzimuthProvider = new GpsAzimuthProvider(locationService);

        mAzimuthLiveData = new MediatorLiveData();
        mAzimuthLiveData.addSource(mSensorAzimuthProvider.getAzimuthInfo(), azimuthInfo -> {
            // Only send azimuth from sensor source, when we do not use gps azimuth, or if the last gps azimuth is older than the timeout
            if (!mUsingGpsAzimuth || getTimeSinceLastGps() > GPS_AZIMUTH_TIMEOUT) {
                mUsingGpsAzimuth = false;
                mAzimuthLiveData.postValue(azimuthInfo);
            }
        });
        mAzimuthLiveData.addSource(mGpsAzimuthProvider.getAzimuthInfo(), azimuthInfo -> {
            mUsingGpsAzimuth = true;
            mLastGpsAzimuthUpdate = System.currentTimeMillis();
            mAzimuthLiveData.postValue(azimuthInfo);
        });
    }

    private long getTimeSinceLastGps() {
        return System.currentTimeMillis() - mLastGpsAzimuthUpdate;
    }

    @Override
    public LiveData getAzimuthInfo() {
        return mAzimuthLiveData;
    }

    @Override
    public boolean isAvailable(Context context) {
        // True when either source could work, even if the other cannot.
        return mSensorAzimuthProvider.isAvailable(context) || mGpsAzimuthProvider.isAvailable(context);
    }
}
