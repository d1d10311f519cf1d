package cz.obrirel.libmapy.widget.motion;

import android.graphics.PointF;

/**
 * Computes pointer moving speed by a history of squeeze operations
 *
 * <p>Move, scale and time diff info stored in one-dimensional arrays, newest entry last</p>
 */

public class PinchVelocityTracker {


    private long[] mPinchDurationHistory = {0, 0};
    private float[] mPinchScaleHistory = {0, 0};
    private PointF[] mPinchMoveHistory = {new PointF(), new PointF()};
    private PointF mCurrentMoveSpeed = new PointF();
    private float mCurrentScaleSpeed;
    private int mMaxEventCount;
    private int mRealEventCount;
    private int mTolerance;

    /**
     * maxEventCount must be at least 1, since every add method writes index maxEventCount - 1. The
     * two-slot initializers above are always replaced here.
     */
    public PinchVelocityTracker(int maxEventCount, int tolerance) {

        mMaxEventCount = maxEventCount;
        mTolerance = tolerance;
        mPinchDurationHistory = new long[mMaxEventCount];
        mPinchScaleHistory = new float[mMaxEventCount];
        mPinchMoveHistory = new PointF[mMaxEventCount];
        for (int i = 0; i < mMaxEventCount; i++) {
            mPinchMoveHistory[i] = new PointF();
        }
    }

    /**
     * Adds new duration to end of array.
     *
     * @param duration Duration to be added in milliseconds
     */
    public void addDuration(long duration) {
        // Shifts left so the oldest entry drops out and the newest sits last.
        for (int i = 0; i < mMaxEventCount - 1; ++i) {
            mPinchDurationHistory[i] = mPinchDurationHistory[i + 1];
        }
        mPinchDurationHistory[mMaxEventCount - 1] = duration;

        // Only durations advance the sample count, so callers add exactly one duration per sample.
        ++mRealEventCount;
    }

    /**
     * Adds new micro-move to end of PointF array
     *
     * @param eventX x coord of event
     * @param eventY y coord of event
     */
    public void addMove(float eventX, float eventY) {
        for (int i = 0; i < mMaxEventCount - 1; ++i) {
            mPinchMoveHistory[i].set(mPinchMoveHistory[i + 1]);
        }
        mPinchMoveHistory[mMaxEventCount - 1].set(eventX, eventY);
    }

    /**
     * Adds new zoom factor to end of array
     *
     * @param eventZoom Zoom factor
     */
    public void addScale(float eventZoom) {
        for (int i = 0; i < mMaxEventCount - 1; ++i) {
            mPinchScaleHistory[i] = mPinchScaleHistory[i + 1];
        }
        mPinchScaleHistory[mMaxEventCount - 1] = eventZoom;
    }

    /**
     * Resets velocity tracker history
     */
    public void clear() {
        for (int i = 0; i < mMaxEventCount; ++i) {
            mPinchDurationHistory[i] = 0;
            mPinchScaleHistory[i] = 0;
            mPinchMoveHistory[i] = new PointF();
        }
        mCurrentScaleSpeed = 0;
        mCurrentMoveSpeed.set(0, 0);
        mRealEventCount = 0;
    }

    /**
     * Computes speed from the history of squeeze.
     */
    public void computeCurrentVelocity() {
        // Only samples counted by addDuration are averaged, at most mMaxEventCount of them. Each
        // tracked sample is assumed to have a move, a scale and a duration.
        int historyCount = mRealEventCount > mMaxEventCount ? mMaxEventCount : mRealEventCount;
        historyCount = historyCount - mTolerance;

        // The newest mTolerance entries are skipped. The window runs down from startIndex over
        // historyCount entries. Its lowest index, mMaxEventCount minus the capped count, never
        // drops below 0.
        int startIndex = mMaxEventCount - mTolerance - 1;
        if (historyCount > 0) {
            double sumTime = 0;
            float sumMoveX = 0;
            float sumMoveY = 0;
            float sumScale = 0;
            for (int i = startIndex; i > startIndex - historyCount; --i) {
                sumTime += (double) mPinchDurationHistory[i];
                sumMoveX += mPinchMoveHistory[i].x;
                sumMoveY += mPinchMoveHistory[i].y;
                sumScale += mPinchScaleHistory[i];
            }
            // Velocity is the mean step divided by the mean duration. With durations 10, 10, 10 ms
            // and x moves 6, 6, 6, the x speed is 6 / 10 = 0.6 per ms.
            double average = sumTime / historyCount;
            mCurrentMoveSpeed.set((float) (sumMoveX / (float) historyCount / average),
                    (float) (sumMoveY / (float) historyCount / average));
            mCurrentScaleSpeed = (float) (sumScale / (float) historyCount / average);
        } else {
            mCurrentMoveSpeed.set(0, 0);
            mCurrentScaleSpeed = 0;
        }
    }

    /**
     * Returns current moving speed
     */
    public PointF getCurrentMoveVelocity() {
        // This is the tracker's own instance; computeCurrentVelocity and clear overwrite it in
        // place.
        return mCurrentMoveSpeed;
    }

    /**
     * Returns current zooming speed
     */
    public float getCurrentScaleVelocity() {
        return mCurrentScaleSpeed;
    }
}
