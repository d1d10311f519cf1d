/*
 * Value type for one recognition: a list of likely activities, each a MotionType with a
 * confidence, plus the time the recognition was made.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import java.util.List;

public class MotionActivityRecognitionResult {
    private List<MotionActivity> mActivities;
    private long mRecognitionTimestamp;

    public static class MotionActivity {
        public enum MotionType {
            UNKNOWN,
            STATIONARY,
            WALKING,
            RUNNING,
            CYCLING,
            IN_VEHICLE
        }

        private MotionType mType;
        private double mConfidence;

        public MotionActivity(MotionType type, double confidence) {
            mType = type;
            mConfidence = confidence;
        }

        public double getConfidence() {
            return mConfidence;
        }

        public MotionType getType() {
            return mType;
        }
    }

    /**
     * The list is stored as given and getActivities returns the same instance, so a change made by
     * either side is visible to the other.
     */
    public MotionActivityRecognitionResult(List<MotionActivity> activities, long timestamp) {
        mActivities = activities;
        mRecognitionTimestamp = timestamp;
    }

    public List<MotionActivity> getActivities() {
        return mActivities;
    }

    /**
     * Returns the time stamp of the recognition
     */
    public long getRecognitionTimestamp() {
        return mRecognitionTimestamp;
    }
}
