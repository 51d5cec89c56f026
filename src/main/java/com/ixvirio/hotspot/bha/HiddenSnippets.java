/*
 * Static helpers that read Wi-Fi and airplane-mode state from Android system services and keep no
 * state of their own. getCurrentSSID and getWifiManager fetch the Wi-Fi service, and
 * isWifiConnected asks ConnectivityManager about the Wi-Fi network. isAirplaneMode reaches
 * Settings.Global by reflection and falls back to the older Settings.System key.
 */
package com.ixvirio.hotspot.bha;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.ixvirio.hotspot.core.SSID;

import java.lang.reflect.Method;

public class HiddenSnippets {

    static private String TAG = "HiddenSnippets" ; 


    /**
     * Returns null only when the Wi-Fi service is unavailable; otherwise it wraps the current
     * connection info, whatever its state, in an SSID.
     */
    public static SSID getCurrentSSID(Context context) {
        //get the SSID we are connected to.
        Object wsObj = context.getSystemService(Context.WIFI_SERVICE);
        if (wsObj == null) {
            return null;
        }
        else {
            WifiManager wifiManager = (WifiManager)wsObj;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return new SSID(wifiInfo);
        }
    }



    public static boolean isWifiConnected(Context context) {
         Log.i(TAG, "isWifiConnected ");
         boolean isConnected = false;
         Object cmObj = context.getSystemService(Context.CONNECTIVITY_SERVICE); 
         Log.i(TAG, "isWifiConnected object retreived");
         // A missing connectivity service is logged and reported as not connected.
         if (cmObj != null) {
             Log.i(TAG, "isWifiConnected object not null");
             ConnectivityManager cm = (ConnectivityManager)cmObj;
             Log.i(TAG, "isWifiConnected cast complete");
             NetworkInfo mWifi = 
                     cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
             Log.i(TAG, "isWifiConnected mWifi read");
             isConnected = mWifi.isConnected();
         }else {
             Log.e(TAG, "error!");
         }
        return isConnected;
    }
    
    public static boolean isAirplaneMode(Context context) {
        int on = 0;
        try {
            // Reflection lets this load on API levels without Settings.Global; there the lookup
            // throws and the Settings.System key is read instead, with 0 as its default.
            Class<?> sg = Class.forName("android.provider.Settings$Global");
            String sn = (String) sg.getDeclaredField("AIRPLANE_MODE_ON").get(null);
            Method m = sg.getDeclaredMethod("getInt", ContentResolver.class, String.class);
            // This getInt has no default value, so a missing setting also throws and sends control
            // to the fallback.
            on = (Integer)m.invoke(null,context.getContentResolver(), sn);
        }
        catch (Exception e1) {
            // fail, try old one
            try {
                on = Settings.System.getInt(
                        context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            }
            catch (Exception e2) {}
        }
        // Any nonzero stored value means airplane mode is on; if both reads fail, on stays 0 and
        // false is returned.
        return (on != 0);
    }

    /**
     * Same null check as getCurrentSSID, but returns the manager itself.
     */
    public static WifiManager getWifiManager(Context context) {
        Object wsObj = context.getSystemService(Context.WIFI_SERVICE);
        if (wsObj == null) {
            return null;
        }
        else {
            WifiManager wifiManager = (WifiManager)wsObj;
            return wifiManager;
        }
    }

}
