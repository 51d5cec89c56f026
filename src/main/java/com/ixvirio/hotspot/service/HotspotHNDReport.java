/*
 * Keeps counters and the current network for the HND notification flow in the private
 * "hnd-counters" SharedPreferences file, all through static methods that take a Context.
 * incCounter bumps a named counter, addNetwork and clearNetwork set and drop the remembered ssid
 * and bssid, and clearHndCounters wipes everything. The counters are read back either as one
 * comma-separated header string or pushed into the service's analytics reporter by
 * updateHndAggregateReport.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ixvirio.hotspot.core.AnalyticsReporter;

public class HotspotHNDReport {

    
    private static final String SETTINGS_BUNDLE   = "hnd-counters";
    /**
     * These are counter keys whose int values count as 0 when absent; the ssid and bssid keys
     * below hold strings instead.
     */
    public static final String SETTINGS_NOTIFICATION_SHOWN   = "notification-shown";
    public static final String SETTINGS_NOTIFICATION_TAPPED   = "notification-tapped";
    public static final String SETTINGS_YES_TAPPED   = "yes-tapped";
    public static final String SETTINGS_NO_TAPPED   = "no-tapped";
    public static final String SETTINGS_LATER_TAPPED   = "later-tapped";
    public static final String SETTINGS_HND_CONNECTIONS   = "hnd-connections";
    public static final String SETTINGS_HND_SSID   = "hnd-ssid";
    public static final String SETTINGS_HND_BSSID   = "hnd-bssid";

    
    private static final String TAG = HotspotHNDReport.class.getSimpleName();
    
    public static void clearHndCounters(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        
        Editor prefedit = prefs.edit();
        prefedit.remove(SETTINGS_NOTIFICATION_SHOWN);
        prefedit.remove(SETTINGS_NOTIFICATION_TAPPED);
        prefedit.remove(SETTINGS_YES_TAPPED);
        prefedit.remove(SETTINGS_NO_TAPPED);
        prefedit.remove(SETTINGS_LATER_TAPPED);
        prefedit.remove(SETTINGS_HND_CONNECTIONS);
        prefedit.remove(SETTINGS_HND_SSID);
        prefedit.remove(SETTINGS_HND_BSSID);
        // commit writes synchronously, so the removals are on disk before this method returns.
        prefedit.commit();        
    }
    
    public static void addNetwork(Context context, String ssid, String bssid) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        
        Editor prefedit = prefs.edit();
        // Overwrites any previously stored network, so only one ssid and bssid pair is remembered
        // at a time.
        prefedit.putString(SETTINGS_HND_SSID, ssid);
        prefedit.putString(SETTINGS_HND_BSSID, bssid);
        prefedit.commit();        
    }
    
    public static void clearNetwork(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        
        Editor prefedit = prefs.edit();
        prefedit.remove(SETTINGS_HND_SSID);
        prefedit.remove(SETTINGS_HND_BSSID);
        prefedit.commit();        
    }

    
    public static String getHndHeader(Context context) {
        String result = "";
        
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

        // Counters appear in the fixed order shown, tapped, yes, no, later, connections, with
        // missing ones as 0; for example, 4 shown, 2 tapped, 1 yes and 1 connection give
        // "4,2,1,0,0,1".
        result = result + prefs.getInt(SETTINGS_NOTIFICATION_SHOWN, 0) + ",";
        result = result + prefs.getInt(SETTINGS_NOTIFICATION_TAPPED, 0) + ",";
        result = result + prefs.getInt(SETTINGS_YES_TAPPED, 0) + ",";
        result = result + prefs.getInt(SETTINGS_NO_TAPPED, 0) + ",";
        result = result + prefs.getInt(SETTINGS_LATER_TAPPED, 0) + ",";
        result = result + prefs.getInt(SETTINGS_HND_CONNECTIONS, 0);
        
        return result;
    }

    public static void incCounter(Context context, String key) {
        
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        Editor prefedit = prefs.edit();
        
        // A missing counter starts from 0, so the first call stores 1; the key may be any name,
        // not only the constants above.
        prefedit.putInt(key, prefs.getInt(key, 0)+1);
        prefedit.commit();
    }

    
    public static String getHndSsid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

        // Null when no network has been added, or after clearNetwork.
        return prefs.getString(SETTINGS_HND_SSID, null);
    }

    public static String getHndBssid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

        return prefs.getString(SETTINGS_HND_BSSID, null);
    }
    
    public static void updateHndAggregateReport(Context context) {
        
        HotspotService service = HotspotService.getInstance();
        // Without a running service or an analytics reporter, nothing is reported and the counters
        // are left as they are.
        if (service == null) {
            return;
        }
        AnalyticsReporter reporter = service.getAnalyticsReporter();
        if (reporter == null) {
            return;
        }
        
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);

        // Copies each counter into the reporter under its short key without resetting the stored
        // values.
        reporter.setValue("ndnts", prefs.getInt(SETTINGS_NOTIFICATION_SHOWN, 0));
        reporter.setValue("ndntt", prefs.getInt(SETTINGS_NOTIFICATION_TAPPED, 0));
        reporter.setValue("ndnty", prefs.getInt(SETTINGS_YES_TAPPED, 0));
        reporter.setValue("ndntn", prefs.getInt(SETTINGS_NO_TAPPED, 0));
        reporter.setValue("ndntl", prefs.getInt(SETTINGS_LATER_TAPPED, 0));
        reporter.setValue("ndccnt", prefs.getInt(SETTINGS_HND_CONNECTIONS, 0));
    }
}
