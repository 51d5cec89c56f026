package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * Wi-Fi hysteresis: how many minutes a network must have been seen before it is chosen.
 * When the hysteresis overrides the wifi connectivity (policy wifi-connectivity-override-default, or the
 * user's choice), IntelligentNetworkManager uses it in place of the policy's min-scan-entry-age.
 * The user's choices are kept in the "hotspotservice" preferences: wifi-connectivity-override (boolean)
 * and the hysteresis setting (minutes, one of the policy's hysteresis-choice values).
 */
public class HysteresisHelper {
    private static final String TAG = "HysteresisHelper";

    public static final String ACTION_HYSTERESIS_UPDATE =
        "com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE";

    /** ACTION_HYSTERESIS_UPDATE extra: the hysteresis in minutes (int) */
    public static final String EXTRA_HYSTERESIS = HotspotSettings.KEY_HYSTERESIS;
    /** ACTION_HYSTERESIS_UPDATE extra: whether the hysteresis overrides the wifi connectivity (boolean) */
    public static final String EXTRA_WIFI_CONNECTIVITY_OVERRIDE = HotspotPolicy.KEY_WIFI_CONNECTIVITY_OVERRIDE;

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
     * Store the hysteresis state an ACTION_HYSTERESIS_UPDATE intent carries. A hysteresis value is kept only
     * when it is one of the policy's hysteresis-choice values (any value when the policy lists none).
     */
    public static void handleHysteresisState(Intent intent) {
        HotspotService svc = HotspotService.getInstance();
        if (svc == null) {
            Hotspot.hotspotLog(TAG, "handleHysteresisState: no service");
            return;
        }

        if (intent.hasExtra(EXTRA_HYSTERESIS)) {
            int minutes = intent.getIntExtra(EXTRA_HYSTERESIS, -1);
            if (isChoice(svc.getHotspotPolicy(), minutes)) {
                Hotspot.hotspotLog(TAG, "handleHysteresisState: hysteresis " + minutes + " minutes");
                getPrefs(svc).edit().putInt(HotspotSettings.KEY_HYSTERESIS, minutes).commit();
            }
            else {
                Hotspot.hotspotLog(TAG, "handleHysteresisState: " + minutes + " is not a hysteresis choice");
            }
        }

        if (intent.hasExtra(EXTRA_WIFI_CONNECTIVITY_OVERRIDE)) {
            overrideHysteresis(svc, intent.getBooleanExtra(EXTRA_WIFI_CONNECTIVITY_OVERRIDE, false));
        }
    }

    private static boolean isChoice(HotspotPolicy hp, int minutes) {
        NSObject[] choices = (hp == null) ? null : hp.getValueArray(HotspotPolicy.KEY_HYSTERESIS_CHOICE);
        if (choices == null) {
            return minutes >= 0;
        }
        for (NSObject choice : choices) {
            if (((NSNumber) choice).intValue() == minutes) {
                return true;
            }
        }
        return false;
    }
}
