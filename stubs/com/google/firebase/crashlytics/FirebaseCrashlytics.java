// Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics. Firebase is a
// client of the Play services app and Google's back end, which don't run here, so nothing is
// recorded or sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }

    public void setUserId(String identifier) {
    }
}
