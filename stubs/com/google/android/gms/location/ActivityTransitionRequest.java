// Stand-in for Google Play services' com.google.android.gms.location.ActivityTransitionRequest
// (Play services is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<ActivityTransition>(transitions);
    }
}
