// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage. Firebase is a client of the
// Play services app and Google's back end, which don't run here. A test plays the sender with
// new RemoteMessage(data, title, body); a null title and body mean no notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    /** The data payload; empty, never null, when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null when there is none. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
