/*
 * Keeps usage counters and strings in a private SharedPreferences file and reports them as one
 * JSON string. Each accessor opens the preferences again, reads or writes a single key and commits
 * before returning. Maps registered through extendAnalytics are held next to the preferences.
 * getJSON merges them in with a name prefix, and clear empties them together with the stored keys.
 * The RPT_ constants are the short key names callers pass to these accessors.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks usage statistics in shared preferences and reports them as JSON.
 */
public class AnalyticsReporter
{
    private static final String TAG = "HotspotAnalyticsReporter";
    /**
     * Name of the preferences file that every accessor opens; all keys live in this one file.
     */
    private static final String ANALYTICS_BUNDLE = "hotspotanalytics";

    private JSONObject mJson = null;
    /**
     * Needed to open the preferences; every accessor depends on it, so it must not be null.
     */
    private Context mContext = null;
    /**
     * Maps the prefix name to a map held by reference, so later changes to that map show up in
     * getJSON and clear empties the caller's own map.
     */
    private Map<String, Map> mExtendedAnalytics;

    /**
     * Key names used both as preference keys and as JSON field names in the report.
     */
    public static final String RPT_CONNECTS_NO_COVERAGE = "rcccvg";
    public static final String RPT_CONNECTS_USER_ACTIVITY = "rccua";
    public static final String RPT_CONNECTS_POWER = "rccpwr";
    public static final String RPT_CONNECTS_LOCATION = "rccloc";
    public static final String RPT_CONNECTS_LOW_SIGNAL = "rcclsg";
    public static final String RPT_CONNECTS_ROAMING = "rccrmg";

    public static final String RPT_TRIGGER_NO_COVERAGE = "rctcvg";
    public static final String RPT_TRIGGER_USER_ACTIVITY = "rctua";
    public static final String RPT_TRIGGER_POWER = "rctpwr";
    public static final String RPT_TRIGGER_LOCATION = "rctloc";
    public static final String RPT_TRIGGER_LOW_SIGNAL_3G = "rctls3";
    public static final String RPT_TRIGGER_LOW_SIGNAL_4G = "rctls4";
    public static final String RPT_TRIGGER_ENTERPRISE = "rctent";
    public static final String RPT_TRIGGER_ROAMING = "rctrmg";

    public static final String RPT_TRIGGER_DISABLE_NO_COVERAGE = "rcdcvg";
    public static final String RPT_TRIGGER_DISABLE_USER_ACTIVITY = "rcdua";
    public static final String RPT_TRIGGER_DISABLE_POWER = "rcdpwr";
    public static final String RPT_TRIGGER_DISABLE_LOCATION = "rcdloc";
    public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_3G = "rcdls3";
    public static final String RPT_TRIGGER_DISABLE_LOW_SIGNAL_4G = "rcdls4";
    public static final String RPT_TRIGGER_DISABLE_ENTERPRISE = "rcdent";
    public static final String RPT_TRIGGER_DISABLE_ROAMING = "rcdrmg";

    public static final String RPT_SECONDS_SINCE_LAST_REPORT = "rdiff";

    public static final String RPT_WIFI_USER_DISABLE_COUNT = "rcudct";
    public static final String RPT_WIFI_USER_ENABLE_COUNT = "rcuect";

    // # of user notification items sent
    public static final String RPT_HND_NOTIFICATIONS_SHOWN = "ndnts";
    public static final String RPT_HND_NOTIFICATIONS_TAPPED = "ndntt";
    public static final String RPT_HND_NOTIFICATIONS_YES = "ndnty";
    public static final String RPT_HND_NOTIFICATIONS_NO = "ndntn";
    public static final String RPT_HND_NOTIFICATIONS_LATER = "ndntl";
    public static final String RPT_HND_CONNECTIONS_COUNT = "ndccnt";

    // QoS test counts
    public static final String RPT_QOS_TEST_COUNT_MOBILE = "qosm";
    public static final String RPT_QOS_TEST_COUNT_WIFI = "qosw";

    // wifi uploads/downloads
    public static final String RPT_WIFI_OPEN_TX = "srotx";
    public static final String RPT_WIFI_OPEN_RX = "srorx";

    public static final String RPT_WIFI_SECURE_TX = "srstx";
    public static final String RPT_WIFI_SECURE_RX = "srsrx";

    public static final String RPT_WIFI_OPEN_CONNECTION_COUNT = "sroct";
    public static final String RPT_WIFI_SECURE_CONNECTION_COUNT = "srsct";
    
    // mobile network uploads/downloads
    public static final String RPT_MOB_TX = "srmutx";
    public static final String RPT_MOB_RX = "srmurx";
    public static final String RPT_3G_TX = "srm3tx";
    public static final String RPT_3G_RX = "srm3rx";
    public static final String RPT_4G_TX = "srm4tx";
    public static final String RPT_4G_RX = "srm4rx";
    
    // LTE signal strength measurements
    public static final String RPT_LTE_MINS_BASIC = "ltemb";
    public static final String RPT_LTE_MINS_DECENT = "ltemd";
    public static final String RPT_LTE_MINS_GOOD = "ltemg";
    public static final String RPT_LTE_MINS_NONE = "ltemn";
    
    public static final String RPT_ANDROID_VERSION = "android";
    public static final String RPT_MODE = "mode";
    public static final String RPT_TOS_EVENT = "tos";

    public static final String RPT_CONNECTION_PREFERENCE = "cpref";
    public static final String RPT_CONNECTION_HISTORY_CAPACITY = "hscap";
    public static final String RPT_CONNECTION_HISTORY_SECURE_CAPACITY = "hsscap";
    
    /**
     * Key of a string made of entries such as "+name," or "-name,", which settingPressed
     * maintains.
     */
    public static final String RPT_SETTINGS = "settings";

    // Constructor
    public AnalyticsReporter(Context c)
    {
        mContext = c;
        mExtendedAnalytics = new HashMap<String,Map>();
        // Registers the validation map at construction, so its entries always appear in the report
        // as val_<key>.
        extendAnalytics("val", Validation.getValidationMap());
    }
    
    // Allow other classes to extend the values returned as analytics
    public void extendAnalytics(String keyName, Map keyValuePairs) {
    	// A keyName that is already registered is replaced, and the old map is no longer reported
    	// or cleared.
    	mExtendedAnalytics.put(keyName, keyValuePairs);
    }

    // ***************************************************************
    // Report Accessors
    // ***************************************************************

    public long getValue(String key)
    {
        SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);

        // An absent key reads as 0, so counters need no set-up; the key must hold a long or be
        // absent.
        return prefs.getLong(key, 0);
    }
    
    /**
     * Writes 0 only for keys that are missing, so existing counts survive while those keys still
     * appear in getJSON output before their first increment.
     */
    public void setToZeroIfNotPresent(String ... keys) {
        SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit= prefs.edit();
    	for(String key : keys) {
    		if (!prefs.contains(key)) {
    			prefedit.putLong(key, 0);
    		}
    	}
        // All missing keys are written in one commit rather than one per key.
        prefedit.commit();    	
    }

    public long setValue(String key, long value)
    {
        SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit= prefs.edit();
        prefedit.putLong(key, value);
        // commit writes synchronously, so the value is stored by the time it is returned.
        prefedit.commit();

        return value;
    }

    public long incValue(String key)
    {
        // Reads and writes as two separate steps; a stored 4 becomes 5, which is saved and
        // returned.
        long value = getValue(key);
        value++;

        return (setValue(key, value));
    }

    public long incValue(String key, long by)
    {
        // by can be negative; a stored 10 with by -3 saves and returns 7.
        long value = getValue(key);
        value += by;

        return (setValue(key, value));
    }

    public String appendValue(String key, String value)
    {
        final SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefedit= prefs.edit();

        // An absent key starts as "", so appending "c" to a stored "ab" gives "abc".
        final String newValue = prefs.getString(key, "") + value;
        prefedit.putString(key, newValue);
        prefedit.commit();

        return newValue;
    }

    // ***************************************************************
    // Setting on/off changes
    // ***************************************************************
    public void settingPressed(String setting, boolean enabled)
    {
        // Flips the sign character in front of an existing setting name, or appends a new "+name,"
        // or "-name," entry.
        SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit= prefs.edit();
        String settings = prefs.getString(RPT_SETTINGS, "");

        // make a mutable copy
        StringBuilder sb = new StringBuilder(settings);

        char statusCharacter = enabled ? '+' : '-';
        // With "+wifi,-gps," and settingPressed("gps", true), idx is 7, the '-' at index 6 becomes
        // '+', and the result is "+wifi,+gps,".
        int idx = settings.indexOf(setting);
        if (idx != -1)
        {
            // the status character precedes the setting name
            assert (idx > 0);
            sb.setCharAt((idx - 1), statusCharacter);
        }
        else
        {
            // it isn't here at all - add it
            sb.append(statusCharacter);
            sb.append(setting);
            sb.append(",");
        }

        prefedit.putString(RPT_SETTINGS, sb.toString());
        prefedit.commit();
    }

    // ***************************************************************
    // The API
    // ***************************************************************

    // CLEAR - drop all stored values, including the extended ones.
    public void clear()
    {
        SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit= prefs.edit();
        // Removes every key in the file, including the settings string and appended strings, not
        // only the counters.
        prefedit.clear();
        prefedit.commit();
    	
    	// Also empties each registered map, so the next report starts from nothing for those
    	// values as well.
    	for(Map.Entry<String, Map> m : mExtendedAnalytics.entrySet()) {
    		m.getValue().clear();
    	}
    }

    // GETJSON - null if the values can't be put into JSON
    public String getJSON()
    {
        SharedPreferences prefs = 
            mContext.getSharedPreferences(ANALYTICS_BUNDLE, Context.MODE_PRIVATE);
        // Takes a snapshot of all stored keys of any type; each value is put into the JSON
        // unchanged.
        Map<String,?> keys = prefs.getAll();
        JSONObject obj = new JSONObject();

        String s = null;
        try 
        {
            for(Map.Entry<String,?> ent : keys.entrySet()) {
            	obj.put(ent.getKey(), ent.getValue());
            }

        	for(Map.Entry<String, Map> M : mExtendedAnalytics.entrySet()) {
                Map<?,?> m = M.getValue();
                for(Map.Entry<?,?> n : m.entrySet()) {
                	// Extended entries are named prefix, underscore, key, so "val" and "count"
                	// become "val_count"; a stored key with that same name is overwritten.
                	obj.put(M.getKey().toString() + "_" + n.getKey().toString(), n.getValue());
                }
            }            
            
        	// Reached only if every put succeeded; a JSONException leaves s null, so callers get
        	// null instead of partial JSON.
        	s = obj.toString();
        }
        catch (JSONException jsex)
        {
        }

        return (s);
    }
}
