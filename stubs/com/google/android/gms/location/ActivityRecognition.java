// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognition (Play
// services is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
