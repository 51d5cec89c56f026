package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HotspotUtil {
    private static final String TAG = "HotspotUtil";

    /**
     * The offloader application runs the same hotspot service.
     */
    private static final String PEER_APP_PACKAGE = "com.ixvirio.offloader";

    /**
     * Create the analytics agent whose class is named by the hotspot_analytics_class resource.
     * 
     * @param ctx the context handed to the agent's constructor
     * @return the agent, a NullHotspotAnalytics when none can be created
     */
    public static HotspotAnalytics selectHotspotAnalytics(Context ctx) {
        String className = ResourceHelper.getString(ctx, "hotspot_analytics_class");
        if (className != null && className.length() > 0) {
            try {
                // The named class must have a public constructor taking a Context. Any failure,
                // including a class that is not a HotspotAnalytics, is logged and falls through to
                // the null agent.
                return (HotspotAnalytics) Class.forName(className)
                        .getConstructor(Context.class).newInstance(ctx);
            }
            catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Cannot create analytics " + className + ": " + e.toString());
            }
        }
        return new NullHotspotAnalytics(ctx);
    }

    /**
     * @return the current time in milliseconds since the epoch
     */
    public static long timeNow() {
        return System.currentTimeMillis();
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20. Older releases only have the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            return pm.isInteractive();
        }
        return pm.isScreenOn();
    }

    /**
     * Is the peer application, which runs its own hotspot service, installed?
     */
    public static boolean isPeerAppInstalled(Context ctx) {
        // When this code runs inside the peer application itself, the peer's own package must not
        // count as a second installation.
        if (PEER_APP_PACKAGE.equals(ctx.getPackageName())) {
            return false;
        }
        try {
            ctx.getPackageManager().getPackageInfo(PEER_APP_PACKAGE, 0);
            Hotspot.hotspotLog(TAG, "Peer application installed: " + PEER_APP_PACKAGE);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDateString(long timeMillis, String pattern) {
        // Locale.US keeps digits and month names the same on every device locale. A new formatter
        // is built on each call because SimpleDateFormat holds mutable state.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }

    /**
     * @param ssid an Android SSID string (quoted, 0x-prefixed hex, or plain)
     * @return the SSID bytes as lower-case hex digits
     */
    public static String hexSSID(String ssid) {
        return SSID.fromSsidString(ssid).getHexSsid();
    }

    /**
     * Read an Android system property through android.os.SystemProperties.
     * 
     * @return the property value, null if it cannot be read
     */
    public static String getAndroidSystemProperty(String name) {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure is
            // logged and gives null instead of an exception.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, name);
        }
        catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Cannot read system property " + name + ": " + e.toString());
        }
        return null;
    }

    /**
     * @param digits number of decimal digits, 1 to 18
     * @return a random number of exactly that many digits
     */
    public static long generateRandom(int digits) {
        // min is 10^(digits-1), e.g. 3 digits give min 100, range 900 and a result from 100 to
        // 999. A digits value below 1 behaves like 1.
        long min = 1;
        for (int i = 1; i < digits; i++) {
            min *= 10;
        }
        long range = 9 * min;
        // nextDouble is below 1, so the product stays under range and the result never reaches
        // 10^digits.
        return min + (long) (new SecureRandom().nextDouble() * range);
    }

    /**
     * Is the SSID in the comma separated statically_blacklisted_ssids resource?
     * 
     * @param ctx the context
     * @param ssid the readable SSID
     */
    public static boolean isStaticallyBlacklisted(Context ctx, String ssid) {
        String list = ResourceHelper.getString(ctx, HotspotPolicy.KEY_STATICALLY_BLACKLISTED_SSIDS);
        if (list == null) {
            return false;
        }
        // Entries are trimmed and compared exactly, case included. Empty entries from doubled or
        // trailing commas never match.
        for (String s : list.split(",")) {
            String entry = s.trim();
            if (entry.length() > 0 && entry.equals(ssid)) {
                Hotspot.hotspotLog(TAG, "Statically blacklisted SSID: " + ssid);
                return true;
            }
        }
        return false;
    }
}
