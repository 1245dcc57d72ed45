// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse
// (Play services is a client of the Play services app and Google's back end, which don't run
// here). It carries nothing: getting one means the settings are met.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
