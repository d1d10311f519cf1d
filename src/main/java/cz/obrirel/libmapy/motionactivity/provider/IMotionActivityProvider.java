/*
 * Contract for a motion activity source: a support check, a stream of recognition results and a
 * changeable update interval.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import android.content.Context;

import io.reactivex.Flowable;

public interface IMotionActivityProvider {
    boolean isSupported(Context context);

    Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable(Context ctx);

    void setUpdateInterval(long updateInterval);
}
