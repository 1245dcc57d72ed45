// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Play services
// is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
