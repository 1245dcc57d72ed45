/*
 * Reports whether the device currently has usable network access. It returns false for a null
 * context, a missing connectivity service, or any exception thrown by the queries.
 */
package es.selritia.speedmdt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class Utilidades {

    public static boolean hayConexionAInternet(Context context) {
        boolean hasConnection = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Android 10+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NetworkCapabilities networkCapabilities = null;
                    try {
                        networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    }
                    catch (Exception e){
                    }
                    // On Android 10 and later, the network must offer internet access and also be
                    // validated, so a network without working internet counts as offline.
                    hasConnection = (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                } else {
                    // Android 9-
                    NetworkInfo networkInfo = null;
                    try {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    }
                    catch (Exception e){
                    }
                    // On older versions only the active network's state is checked, so a
                    // connection still being set up already counts as available.
                    hasConnection = (networkInfo != null && networkInfo.isConnectedOrConnecting());
                }
            }
        }
        return hasConnection;
    }
}
