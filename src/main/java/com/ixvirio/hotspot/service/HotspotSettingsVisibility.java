/*
 * Keeps a visible or hidden flag for each settings screen entry, keyed by the preference names in
 * HotspotSettings. The constructor fills defaults through populateData, which a subclass can
 * override to change them, and get and set then read and change single entries at run time. The
 * map is concurrent, so lookups and updates from different threads need no extra locking.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.ConcurrentHashMap;

public class HotspotSettingsVisibility {

    private static final String TAG = "HotspotSettingsVisibility";
    
    /**
     * ConcurrentHashMap rejects null keys and values, which is why set filters them out.
     */
    protected final ConcurrentHashMap<String, Boolean> mVisibility = new ConcurrentHashMap<String, Boolean>();
    
    public HotspotSettingsVisibility() {
        
        populateData();
        
    }
    
    /**
     * Seventeen keys: fifteen shown and two hidden, terms of service and About. Keys left out
     * here, such as the venue message key, read as hidden through get.
     */
    protected void populateData() {
        //Display
        mVisibility.put(                                HotspotSettings.KEY_EASYWIFI_ENABLE,                        new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_HOME_NETWORK,                         new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_REPORT_LOCATION_ENABLE,             new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_AUTO_CONNECT,                       new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_NOTIFICATIONS_ENABLED,              new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_HND_ENABLED,                        new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_EVAL_LEARNING_MODE,                 new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_IXVIRIO_TNCS,                   new Boolean(false));
        mVisibility.put(                                HotspotSettings.KEY_PERSONAL_ACCOUNTS,                  new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_HELP,                               new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_ABOUT,                              new Boolean(false));
        mVisibility.put(                                HotspotSettings.KEY_RADIO_CONTROL,                      new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_BLACKHOLE_AVOIDANCE,                new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_HYSTERESIS,                         new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_USAGE_SUMMARY,                      new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_BLACKHOLE_NOTIFICATION_ENABLED,     new Boolean(true));
        mVisibility.put(                                HotspotSettings.KEY_BLACKHOLE_CLEAR_SIGNIN,             new Boolean(true));
    }
    
    /**
     * Absent keys count as hidden, so an unknown key returns false.
     */
    public boolean get(String key) {
        Boolean value = mVisibility.get(key);
        return value != null && value.booleanValue();
    }
    
    /**
     * A null value deletes the entry so it reads as hidden; a null key is ignored, though the
     * attempt is still logged.
     */
    public void set(String key, Boolean value) {
        Hotspot.hotspotLog(TAG, "Setting" + key + " to " + value);
        
        if(value == null) {
            if (key != null) {
                mVisibility.remove(key);
            }
        }
        else {
            if (key != null) {
                mVisibility.put(key, value);
            }
        }
    }

}
