// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics. Firebase is a client of
// the Play services app and Google's back end, which don't run here, so events are dropped.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Event {
        public static final String SELECT_ITEM = "select_item";
    }

    public static class Param {
        public static final String ITEM_LIST_NAME = "item_list_name";
    }
}
