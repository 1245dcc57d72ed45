// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (Play
// services is a client of the Play services app and Google's back end, which don't run here). It
// only holds the values set on it; FusedLocationProviderClient uses the interval.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
