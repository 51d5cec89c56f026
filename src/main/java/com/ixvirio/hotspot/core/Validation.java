package com.ixvirio.hotspot.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide a utility class to handle the validation of various preconditions in a Hotspot
 * request.
 */
public class Validation {

    private static final String TAG = "Validation";
    
    /**
     * The counts are shared process-wide and last as long as the process. HashMap is not
     * synchronised, so callers on several threads must coordinate.
     */
    private static Map<Id,Long> mValidationMap = new HashMap<Id,Long>();
    
    /**
     * Enumeration of the validation types used.
     */
    public enum Id {
        NULL_IMEI, 
        WIFI_RX_EXCESSIVE, 
        WIFI_TX_EXCESSIVE,
        MOBILE_INTERFACE_NOT_PRESENT,
        MOBILE_INTERFACE_ALL_ZEROS
    }
    
    private Validation() {
    }

    /**
     * Record the result of a check. If it failed, log it and count
     * the number of times this particular validation failed.
     * @param id Validation id of this test
     * @param testPassed True if test passed, otherwise false
     */
    public static void perform(Id id, boolean testPassed) {
        // Passes are not recorded. An id missing from the map means zero failures.
        if (!testPassed) {
            incrementCounter(id);
        }
    }
    
    /**
     * Obtain the validation ids and their failure counts in a map.
     * @return hashmap of validation ids
     */
    public static Map<Id, Long> getValidationMap() {
        // This is the live map, not a copy, so changes made by callers alter the counts.
        return mValidationMap;
    }
    
    /**
     * Obtain the validation ids and their failure counts in a map
     * where the validation id is converted to a string.
     * @return hashmap of validation ids and values
     */
    public static Map<String, Long> getStringValidationMap() {
        // A snapshot keyed by enum name, such as "NULL_IMEI". Later failures do not change it.
        Map<String, Long> ret = new HashMap<String, Long>();
        for (Map.Entry<Id, Long> ent: mValidationMap.entrySet()) {
            ret.put(ent.getKey().toString(), ent.getValue());
        }
        return ret;
    }
    
    private static void incrementCounter(Id id) {
        Long currentValue = mValidationMap.get(id);
        // The log shows the count before this failure, which reads "null" the first time.
        Hotspot.hotspotLog(TAG, "Validation FAILED for "+id+" - occured "+currentValue+" time(s) before.");
        if (currentValue == null) {
            mValidationMap.put(id, new Long(1));
        } else {
            mValidationMap.put(id, new Long(currentValue+1));
        }
    }

}
