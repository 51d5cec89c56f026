package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records switches between Wi-Fi and LTE.
 */
public class SwitchReporter {
    /**
     * Holds at most one unread JSON report per direction. A newer record overwrites an unread one,
     * and reading a report clears it.
     */
    private static final String TAG = "SwitchReporter";

    /* switch reason identifiers. */
    private static final String SWITCH_REASON = "swrsn";
    /* Selected connectivity preference by the user. */
    private static final String CONNECTION_PREFERENCE = "cpref";
    /* Switch Direction identifier. */
    private static final String SWITCH_DIRECTION = "swdir";

    /* cellular type/Wi-Fi type identifiers.*/
    private static final String TYPE_MOBILE = "type_mobile";
    private static final String TYPE_WIFI   = "type_wifi";

    /*mobile RSRQ identifier for CVN*/
    public static final String MOBILE_RSRQ_SCORE = "mrsrq";

    /*WiFi RSSI identifier for CVN.*/
    public static final String RSSI_SCORE = "rssi";

    /*estimated WiFi score per access point identifier for CVN*/
    public static final String ESTIMATED_WIFI_SCORE = "wescr";

    /*mobile score identifier for CVN*/
    public static final String MOBILE_SCORE = "mscr";

    /*WiFi score identifier for CVN*/
    public static final String WIFI_SCORE = "wscr";

    /*link speed identifier for CVN*/
    public static final String WIFI_LINK_SPEED_SCORE = "wlnk";

    /*historic WiFi score identifier for CVN*/
    public static final String HISTORIC_SCORE = "whsrc";

    /* Separator between switch entries.*/
    private static final String SEPARATOR = ",";

    /**
     * Do not change the ordering of enum entries.
     * We depend on ordinals - so append (if at all) to the end.
     */
    enum Reason {
        /**
         * Ordinals are reported as the reason value: ANS=0, REMEMBERED_NETWORK=1, LOGIN_FAILURE=2,
         * BLACKHOLE_AVOIDANCE=3, OS_DISCONNECT=4, CVN_NON_SELECTION=5, RECONNECT=6.
         */
        ANS,
        REMEMBERED_NETWORK,
        LOGIN_FAILURE,
        BLACKHOLE_AVOIDANCE,
        OS_DISCONNECT,
        // CVN not selected a network.
        CVN_NON_SELECTION,
        // app opt form re-connecting to wifi/lte
        RECONNECT
    }

    enum Switch {
        TO_MOBILE,
        TO_WIFI
    }

    private boolean mFlagForCVNNonSelection;
    private Queue<String> mReportQueue = new ConcurrentLinkedQueue<String>();
    private long mSliderValue = 0L;

    private String mLastSwitchToLteReport;
    private String mLastSwitchToWifiReport;

    static final String HDR_KEY_SWITCH_TO_MOBILE = "X-DS-SWITCHM";
    static final String HDR_KEY_SWITCH_TO_WIFI = "X-DS-SWITCHW";

    SwitchReporter() {
        // Empty for now
    }

    /**
     * Serialize a map to a JSON object.
     *
     * @param m - The map to be serialized.
     * @return A JSON representation of the map, null on error.
     */
    private JSONObject serialize2json(Map<String, ?> m) {
        // If any key or value is rejected by the JSON library, the whole result becomes null
        // rather than a partial object.
        JSONObject obj = new JSONObject();
        try {
            for (Map.Entry<String, ?> ent : m.entrySet()) {
                obj.put(ent.getKey(), ent.getValue());
            }
        } catch (JSONException e) {
            obj = null;
        }
        return obj;
    }

   /**
     * CVN uses this call to flag the next switch to mobile with the
     * CVN non-selection reason.
     */
    public void flagForCVNNonSelection() {
        // One-shot flag. Every recordANSEvent or recordEvent call clears it, whatever the
        // direction.
        mFlagForCVNNonSelection = true;
    }

    /**
     * Record switch to WiFi.
     *
     * @param ansValues The current values for the UI slider and ANS score.
     * @param mobileMap The data we want to report on mobile connection
     */
    public void recordSwitchToWifi(Map<String, Object> ansValues, HashMap<String, Object> mobileMap) {
        recordANSEvent(Switch.TO_WIFI, ansValues, mobileMap, null);
    }

    /**
     * Record switch to Mobile.
     *
     * @param ansValues The current values for the UI slider and ANS score.
     * @param mobileMap The data we want to report on mobile connection
     * @param wifiMap   The data we want to report on wifi connection
     */
    public void recordSwitchToMobile(Map<String, Object> ansValues, HashMap<String, Object> mobileMap,
            HashMap<String, Object> wifiMap) {
        recordANSEvent(Switch.TO_MOBILE, ansValues, mobileMap, wifiMap);
    }

    /**
     * Record a single switch event determined by ANS.
     *
     * @param switchDir The direction we are switching.
     * @param ansValues The current values for the UI slider and ANS score.
     * @param mobileMap The data we want to report on mobile connection
     * @param wifiMap   The data we want to report on wifi connection
     */
    public void recordANSEvent(Switch switchDir, Map<String, Object> ansValues,
            HashMap<String, Object> mobileMap, HashMap<String, Object> wifiMap) {

        Hotspot.hotspotLog(TAG, "recordANSEvent() - switchDir: " + switchDir);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - ansValues: " + ansValues);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - mobileMap: " + mobileMap);
        Hotspot.hotspotLog(TAG, "recordANSEvent() - wifiMap: " + wifiMap);

        HashMap<String, Object> mobile = null;
        HashMap<String, Object> wifi = null;
        Map<String, Object> map = new HashMap<String, Object>();

        // CVN_NON_SELECTION applies only to switches to mobile. A switch to Wi-Fi still clears the
        // flag below.
        if(switchDir == Switch.TO_MOBILE && mFlagForCVNNonSelection) {
            /* CVN has not selected any network despite UI selection is on */
            map.put(SWITCH_REASON , Reason.CVN_NON_SELECTION.ordinal());
        } else {
            map.put(SWITCH_REASON, Reason.ANS.ordinal());
        }

        // Insertion order matters. ansValues can overwrite swrsn and cpref, and the prefixed maps
        // added next overwrite anything earlier.
        map.put(CONNECTION_PREFERENCE, connectivityPreference());
        // ansValues must not be null; putAll(null) throws.
        map.putAll(ansValues);

        // Prefix map keys with mobile/wifi type
        mobile = prefixMapKeys("m", mobileMap);
        wifi = prefixMapKeys("w", wifiMap);
        if(mobile != null) map.putAll(mobile);
        if(wifi != null) map.putAll(wifi);

        JSONObject json = serialize2json(map);
        String jsonStr = json.toString();

        Hotspot.hotspotLog(TAG, "Attempting to report " + jsonStr);

        if(switchDir == Switch.TO_MOBILE) {
            mLastSwitchToLteReport = jsonStr;
        } else {
            mLastSwitchToWifiReport = jsonStr;
        }
        mFlagForCVNNonSelection = false;
    }

    /**
     * Record a single switch event.
     *
     * @param switchDir Which switch type (mobile, wifi)
     * @param reason Why did we switch
     */
    public void recordEvent(Switch switchDir, Reason reason) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Only the reason is reported, with no preference or scores.
        map.put(SWITCH_REASON, reason.ordinal());

        JSONObject json = serialize2json(map);
        String jsonStr = json.toString();

        Hotspot.hotspotLog(TAG, "Attempting to report " + jsonStr);

        if(switchDir == Switch.TO_MOBILE) {
            mLastSwitchToLteReport = jsonStr;
        } else {
            mLastSwitchToWifiReport = jsonStr;
        }
        mFlagForCVNNonSelection = false;
    }

    /**
     * Return the current LTE switch string.
     */
    public String getLastReportLte() {
        String ret = null;
        if (mLastSwitchToLteReport != null) {
            // Each report is handed out once. The field is cleared, so a second call returns null
            // until the next record.
            ret = new String(mLastSwitchToLteReport);
        }

        mLastSwitchToLteReport = null;
        return ret;
    }

    /**
     * Return the current WiFi switch string.
     */
    public String getLastReportWiFi() {
        String ret = null;
        if (mLastSwitchToWifiReport != null) {
            ret = new String(mLastSwitchToWifiReport);
        }

        mLastSwitchToWifiReport = null;
        return ret;
    }

    /**
     * Requires a live service instance and network manager.
     */
    private double connectivityPreference() {
        IntelligentNetworkManager inm = HotspotService.getInstance().getIntelligentNetworkManager();
        return inm.connectivityPreference();
    }

    /**
     * Checks without consuming, unlike getLastReportLte().
     */
    public boolean switchToLtePresent() {
        return mLastSwitchToLteReport != null;
    }

    public boolean switchToWifiPresent() {
        return mLastSwitchToWifiReport != null;
    }

    /**
     * Change all the keys in a map to have a prefix.
     *
     * @param prefix String that will be prepended to the original keys.
     * @param map - Set of keys that will be the input.  Can be null.
     * @return The new set of keys with the prefix prepended.
     */
    private HashMap<String, Object> prefixMapKeys(String prefix, HashMap<String, Object> map) {
        // A null input gives null, not an empty map. The caller skips null results.
        HashMap<String, Object> m = null;
        if(map != null) {
            m = new HashMap<String, Object>();
            for(String key : map.keySet()) {
                Object obj = map.get(key);
                m.put(prefix + key, obj);
            }
        }
        return m;
    }

}
