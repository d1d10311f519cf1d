/*
 * Converts a Play services activity recognition result into the library's own result type. Each
 * detected activity code is mapped to a MotionType, and only one entry is kept per type.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import com.google.android.gms.location.ActivityRecognitionResult;

import cz.obrirel.libmapy.motionactivity.provider.MotionActivityRecognitionResult.MotionActivity.MotionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.android.gms.location.DetectedActivity;

class GMSActivityParser {

    // maps the detected activity type code onto a motion type
    private static MotionType getMotionActivityType(int detectedActivityType) {
        // Codes 2 and 7 both become WALKING, while 4, 5 and any code not listed fall to UNKNOWN,
        // so several detected activities can share one type.
        switch (detectedActivityType) {
            case 0:
                return MotionType.IN_VEHICLE;
            case 1:
                return MotionType.CYCLING;
            case 2:
            case 7:
                return MotionType.WALKING;
            case 3:
                return MotionType.STATIONARY;
            case 8:
                return MotionType.RUNNING;
            case 4:
            case 5:
            default:
                return MotionType.UNKNOWN;
        }
    }

    static MotionActivityRecognitionResult mapToMotionActivityRecognitionResult(
            ActivityRecognitionResult result) {

        // Records the types already added so that each MotionType appears at most once, and the
        // first detected activity of a type in list order wins. For example, code 2 at confidence
        // 60 followed by code 7 at 30 yields a single WALKING entry with 60.
        Set<MotionType> alreadyAdded = new HashSet<>();
        List<MotionActivityRecognitionResult.MotionActivity> likelyActivities = new ArrayList<>();

        for (DetectedActivity detectedActivity : result.getProbableActivities()) {
            MotionType mappedMotionType = getMotionActivityType(detectedActivity.getType());

            if (!alreadyAdded.contains(mappedMotionType)) {
                likelyActivities.add(
                        new MotionActivityRecognitionResult.MotionActivity(
                                mappedMotionType, detectedActivity.getConfidence()));
                alreadyAdded.add(mappedMotionType);
            }
        }

        return new MotionActivityRecognitionResult(likelyActivities, result.getTime());
    }
}
