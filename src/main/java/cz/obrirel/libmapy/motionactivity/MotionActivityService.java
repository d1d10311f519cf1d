/*
 * Delegates motion activity detection to a provider that is created on first use. The service
 * keeps the last requested update interval, defaulting to 1000 (1 * 1000), so a provider built
 * later starts with it.
 */
package cz.obrirel.libmapy.motionactivity;

import android.content.Context;

import cz.obrirel.libmapy.motionactivity.provider.GMSMotionActivityProvider;
import cz.obrirel.libmapy.motionactivity.provider.IMotionActivityProvider;
import cz.obrirel.libmapy.motionactivity.provider.MotionActivityRecognitionResult;

import io.reactivex.Flowable;

public class MotionActivityService implements IMotionActivityService {
    private IMotionActivityProvider mMotionActivityProvider;

    private long mUpdateInterval = 1 * 1000;
    private Context mContext;

    public MotionActivityService(Context ctx) {
        mContext = ctx;
    }

    /**
     * The first call to isAvailable or obtainMotionActivityFlowable creates the provider with the
     * interval current at that moment.
     */
    private IMotionActivityProvider getMotionActivityProvider() {
        if (mMotionActivityProvider == null) {
            mMotionActivityProvider = new GMSMotionActivityProvider(mUpdateInterval);
        }
        return mMotionActivityProvider;
    }

    @Override
    public boolean isAvailable() {
        return getMotionActivityProvider().isSupported(mContext);
    }

    @Override
    public Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable() {
        return getMotionActivityProvider()
                .obtainMotionActivityFlowable(mContext.getApplicationContext());
    }

    @Override
    public void setUpdateInterval(long interval){
        mUpdateInterval = interval;
        // Before the provider exists, the value is only stored, and getMotionActivityProvider uses
        // it at creation.
        if (mMotionActivityProvider != null){
            mMotionActivityProvider.setUpdateInterval(interval);
        }
    }
}
