// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService. Firebase is a
// client of the Play services app and Google's back end, which don't run here, so no message
// arrives by itself: a test plays the sender by calling onMessageReceived(new RemoteMessage(...))
// on the service (e.g. one built with Robolectric.setupService) or onNewToken(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
