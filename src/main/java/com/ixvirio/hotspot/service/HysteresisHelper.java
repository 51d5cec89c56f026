package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Wi-Fi hysteresis: how many minutes a network must have been seen before it is chosen.
 * When the hysteresis overrides the wifi connectivity (policy wifi-connectivity-override-default, or the
 * user's choice), IntelligentNetworkManager uses it in place of the policy's min-scan-entry-age.
 * The user's choices are kept in the "hotspotservice" preferences: wifi-connectivity-override (boolean)
 * and the hysteresis setting (minutes).
 */
public class HysteresisHelper {
    private static final String TAG = "HysteresisHelper";

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    }

    private static HotspotPolicy getPolicy() {
        HotspotService svc = HotspotService.getInstance();
        return (svc == null) ? null : svc.getHotspotPolicy();
    }

    /**
     * Turn the hysteresis override of the wifi connectivity on or off.
     */
    public static void overrideHysteresis(Context ctx, boolean enable) {
        Hotspot.hotspotLog(TAG, "overrideHysteresis: " + enable);
        getPrefs(ctx).edit().putBoolean(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE, enable).commit();
    }

    /**
     * @param def the answer when neither the user nor the policy decides
     * @return whether the hysteresis overrides the wifi connectivity
     */
    public static boolean hasHysteresis(Context ctx, boolean def) {
        HotspotPolicy hp = getPolicy();
        if (hp != null) {
            def = hp.getValueBoolean(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE_DEFAULT, def);
        }
        return getPrefs(ctx).getBoolean(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE, def);
    }

    /**
     * @param def the answer when neither the user nor the policy (hysteresis-default) gives one
     * @return the hysteresis in minutes
     */
    public static int getHysteresis(Context ctx, int def) {
        HotspotPolicy hp = getPolicy();
        if (hp != null) {
            def = hp.getValueInteger(HotspotPolicy.KEY_HYSTERESIS_DEFAULT, def);
        }
        return getPrefs(ctx).getInt(HotspotSettings.KEY_HYSTERESIS, def);
    }

    /**
     * Store the hysteresis state a HYSTERESIS_UPDATE intent carries: the hysteresis in minutes (int extra
     * "hysteresis") and whether it overrides the wifi connectivity (boolean extra "wifi-connectivity-override").
     */
    public static void handleHysteresisState(Intent intent) {
        HotspotService svc = HotspotService.getInstance();
        if (svc == null) {
            Hotspot.hotspotLog(TAG, "handleHysteresisState: no service");
            return;
        }

        if (intent.hasExtra(HotspotSettings.KEY_HYSTERESIS)) {
            int minutes = intent.getIntExtra(HotspotSettings.KEY_HYSTERESIS, -1);
            Hotspot.hotspotLog(TAG, "handleHysteresisState: hysteresis " + minutes + " minutes");
            getPrefs(svc).edit().putInt(HotspotSettings.KEY_HYSTERESIS, minutes).commit();
        }

        if (intent.hasExtra(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE)) {
            overrideHysteresis(svc, intent.getBooleanExtra(HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE, false));
        }
    }
}
