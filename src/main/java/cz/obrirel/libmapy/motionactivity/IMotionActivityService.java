package cz.obrirel.libmapy.motionactivity;

import cz.obrirel.libmapy.motionactivity.provider.MotionActivityRecognitionResult;

import io.reactivex.Flowable;

/**
 * Entry point for motion activity detection. The stream it returns registers for updates only once
 * subscribed, and the interval can still be changed after that.
 */
public interface IMotionActivityService {
    /**
     * Returns True if the service is available on the device
     * otherwise returns False
     *
     * @return Boolean if the service is available
     */
    boolean isAvailable();

    /**
     * Returns Flowable<MotionActivityRecognitionResult>, on subscribe
     * it registers for Motion Activity Detection Updates
     *
     * @return Flowable<MotionActivityRecognitionResult>
     */
    Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable();

    /**
     * Changes update interval of motion activity detection
     *
     * @param interval interval
     */
    void setUpdateInterval(long interval);
}
