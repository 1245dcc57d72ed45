// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException (Play services
// is a client of the Play services app and Google's back end, which don't run here).
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
