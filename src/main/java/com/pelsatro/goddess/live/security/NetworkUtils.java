/*
 * Every method reads ConnectivityManager's active NetworkInfo; a missing service or no active
 * network counts as offline.
 */
package com.pelsatro.goddess.live.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsatro.goddess.publics.TVApplication;

/**
 * The network state of the device.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Uses the application instance, so it works without a caller's Context.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetwork(TVApplication.getInstance());
        return info != null && info.isConnected();
    }

    /**
     * The type name of the active network ("WIFI", "ETHERNET", "MOBILE"...), or "none".
     */
    public static String getApnType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "none" : info.getTypeName();
    }

    /**
     * True when there is no connection at all, so Wi-Fi must be switched on to read its MAC.
     */
    public static boolean shouldEnableWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // The exact negation of isNetworkConnected but for the given context, so a network that
        // exists and is still connecting also returns true.
        return info == null || !info.isConnected();
    }
}
