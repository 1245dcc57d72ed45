// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient. Play services
// is a client of the Play services app and Google's back end, which don't run here, so the
// settings count as met when the platform LocationManager's GPS provider is enabled. Otherwise the
// task fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the
// system location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Task.forResult(new LocationSettingsResponse());
        }
        return Task.forException(new ResolvableApiException(
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                "The GPS provider is disabled",
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
