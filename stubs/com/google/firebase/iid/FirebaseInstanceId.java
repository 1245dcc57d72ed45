// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. Firebase is a client of the
// Play services app and Google's back end, which don't run here, so the token is an id made on the
// device: a random UUID kept in the app's private SharedPreferences until deleteInstanceId().
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.local";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The device's token, made (and kept) on first use. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = prefs().getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs().edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /** Forgets the token; the next getToken() makes a new one. */
    public void deleteInstanceId() throws IOException {
        synchronized (FirebaseInstanceId.class) {
            prefs().edit().remove(KEY_TOKEN).commit();
        }
    }
}
