// Stand-in for Firebase's com.google.firebase.FirebaseApp. Firebase is a client of the Play
// services app and Google's back end, which don't run here. This only keeps the application
// context for the other stand-ins. The real one also starts itself when the app starts; here
// getInstance() does that by taking the running Application when initializeApp was not called.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseApp(app != null ? app : context);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            Application app = currentApplication();
            if (app == null) {
                throw new IllegalStateException("FirebaseApp is not initialized");
            }
            instance = new FirebaseApp(app);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
