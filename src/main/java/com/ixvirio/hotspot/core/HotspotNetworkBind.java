/*
 * Logs, for diagnosis, how many networks ConnectivityManager reports and then one line per network
 * with its capabilities. No network state is changed. The Network APIs it calls need API level 21
 * or later, as @TargetApi marks.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class HotspotNetworkBind {
    private static final String TAG = "HotspotNetworkBind";

    /**
     * Log the capabilities of every network the system knows.
     * 
     * @param context the context
     */
    @TargetApi(21)
    public static void logAllNetworkCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        Hotspot.hotspotLog(TAG, Log.INFO, "networks: " + networks.length);
        for (Network network : networks) {
            // getNetworkCapabilities returns null for a network that went away after
            // getAllNetworks, and the line then logs null.
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            Hotspot.hotspotLog(TAG, Log.INFO, "network " + network + " capabilities: " + nc);
        }
    }
}
