// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionResult.
// Play services is a client of the Play services app and Google's back end, which don't run here.
// The sender (a test) builds a result and puts it in an Intent under EXTRA_RESULT:
//   intent.putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(list, time, elapsed));
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The Intent extra (Serializable) that holds the result. */
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RECOGNITION_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        this.probableActivities = new ArrayList<DetectedActivity>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    /** The result the Intent holds, or null if it holds none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object extra = intent.getSerializableExtra(EXTRA_RESULT);
        return extra instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) extra : null;
    }

    /** The activity with the highest confidence (the first such one), or null if there is none. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : probableActivities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }
}
