package cz.obrirel.libmapy.motionactivity.provider;

import android.content.Context;

import m5.c_2;

/**
 * Source of motion activity results; the service delegates every call to it.
 */
public interface IMotionActivityProvider {
    boolean isSupported(Context context);

    c_2<MotionActivityRecognitionResult> obtainMotionActivityFlowable(Context ctx);

    void setUpdateInterval(long updateInterval);
}
