// Stand-in for Google Play services' com.google.android.gms.location.ActivityTransition (Play
// services is a client of the Play services app and Google's back end, which don't run here).
// Only the transition type constants are used.
package com.google.android.gms.location;

public class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private ActivityTransition() {
    }
}
