// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback (Play
// services is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
