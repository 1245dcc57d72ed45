// Stand-in for Google Play services' com.google.android.gms.location.ActivityRecognitionClient.
// Play services is a client of the Play services app and Google's back end, which don't run here,
// so nothing recognises activities: the client only keeps the PendingIntents it was given (one of
// each kind for the whole process, shared by all clients) so that a test playing the sender can
// find them and send an Intent holding an ActivityRecognitionResult or ActivityTransitionResult.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {

    private static PendingIntent activityUpdatesIntent;
    private static PendingIntent transitionUpdatesIntent;

    ActivityRecognitionClient() {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            activityUpdatesIntent = callbackIntent;
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (activityUpdatesIntent != null && activityUpdatesIntent.equals(callbackIntent)) {
                activityUpdatesIntent = null;
            }
        }
        return Task.forResult(null);
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            transitionUpdatesIntent = callbackIntent;
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent callbackIntent) {
        synchronized (ActivityRecognitionClient.class) {
            if (transitionUpdatesIntent != null && transitionUpdatesIntent.equals(callbackIntent)) {
                transitionUpdatesIntent = null;
            }
        }
        return Task.forResult(null);
    }

    /** The PendingIntent of the current activity transition updates request, or null when there is none. */
    public static synchronized PendingIntent getTransitionUpdatesIntent() {
        return transitionUpdatesIntent;
    }

    /** The PendingIntent of the current activity updates request, or null when there is none. */
    public static synchronized PendingIntent getActivityUpdatesIntent() {
        return activityUpdatesIntent;
    }
}
