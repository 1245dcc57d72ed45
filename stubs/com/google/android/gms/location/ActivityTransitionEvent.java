// Stand-in for Google Play services' com.google.android.gms.location.ActivityTransitionEvent (Play
// services is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int activityType;
    private final int transitionType;
    private final long elapsedRealtimeNanos;

    /** activityType is a DetectedActivity type; transitionType an ActivityTransition ENTER/EXIT. */
    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealtimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealtimeNanos = elapsedRealtimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealtimeNanos;
    }
}
