// Stand-in for Google Play services' com.google.android.gms.location.ActivityTransitionResult.
// Play services is a client of the Play services app and Google's back end, which don't run here.
// The sender (a test) builds a result and puts it in an Intent under EXTRA_RESULT:
//   intent.putExtra(ActivityTransitionResult.EXTRA_RESULT, new ActivityTransitionResult(events));
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The Intent extra (Serializable) that holds the result. */
    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final ArrayList<ActivityTransitionEvent> transitionEvents;

    /** The events, oldest first. */
    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = new ArrayList<ActivityTransitionEvent>(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    /** The result the Intent holds, or null if it holds none. */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Object extra = intent.getSerializableExtra(EXTRA_RESULT);
        return extra instanceof ActivityTransitionResult ? (ActivityTransitionResult) extra : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return Collections.unmodifiableList(transitionEvents);
    }
}
