/*
 * Resolves configuration values from layered property-list sources: runtime PolicyOverride
 * objects, a user policy file of locally set values, a config file holding named policy sections,
 * and a client default policy bundled as an app asset. loadPolicy reads the three file sources,
 * and every typed getter goes through getValueObject, which walks the layers in an order set by
 * the local-policy-override-enabled flag and by isUserSettable. The active section name is kept in
 * SharedPreferences and is selected again before each lookup. Setters write only keys that the
 * user-configurable-policy list allows, then save the whole user policy. Flat-XML helpers convert
 * between one-level tag/attribute strings and nested maps.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reloads, writes and most typed getters are synchronized on the instance; several readers, such
 * as keyExists, isUserSettable and the dictionary and XML helpers, are not.
 */
public class HotspotPolicy
{
    /**
     * Name of an app asset; loadClientDefaultPolicy opens it through the AssetManager and picks
     * one section from it by policy name.
     */
    private static final String DEFAULT_POLICY_FILE = "client-policy.plist";
    /**
     * Kept in the same files subdirectory as the config file; its root holds only a "default"
     * section, whatever the active policy is named.
     */
    private static final String USER_POLICY_FILE ="user-policy.plist";

    private static final String TAG = "HotspotPolicy";

    /**
     * Used for assets, the files directory and SharedPreferences; every file-backed call
     * dereferences it.
     */
    private Context mContext = null;
    /**
     * Root of the parsed config file, mapping section name to a dictionary of settings. It is
     * empty when the file does not exist, but stays null if parsing throws inside loadPolicy.
     */
    private NSDictionary mAllPolicy = null;
    /**
     * The section of mAllPolicy chosen by the stored policy name, else the "default" section, else
     * an empty dictionary; refreshCurrentPolicy replaces it on every lookup.
     */
    private NSDictionary mCurrentPolicy = null;
    /**
     * Null when neither the named section nor the "default" section exists. The lookups then skip
     * the second "default" fallback, the same as when the default section is already active.
     */
    private String mCurrentPolicyName = null;
    /**
     * Section of the bundled asset chosen at load time; the last fallback for almost every lookup.
     */
    private NSDictionary mClientDefaultPolicy = null;
    /**
     * The "default" section of the user policy file. The setters change it in memory and then
     * write it back.
     */
    private NSDictionary mUserPolicy = null;
    /**
     * Set only by the two-argument constructor; it switches getConfigFileName to config.old.
     */
    private boolean mOldPolicy = false;

    /**
     * getValueObject checks these first, in the order they were added; the first non-null answer
     * wins over every file source.
     */
    private ArrayList<PolicyOverride> mPolicyOverride;

    /**
     * Runtime layer above all files. objectForKey returns null for keys it does not cover, and
     * reloadPolicy is called on each registered override after the files reload without throwing.
     */
    public interface PolicyOverride {
        void reloadPolicy();
        NSObject objectForKey(String key);
    }

    /**
     * Load failures are logged and swallowed, so the instance still exists with whatever fields
     * loadPolicy managed to set; mPolicyOverride is created before loading so it exists even when
     * loading fails.
     */
    public HotspotPolicy(Context c)
    {
        try {
            mContext = c;

            mPolicyOverride = new ArrayList<PolicyOverride>();

            loadPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Sets mOldPolicy before loadPolicy, which matters because getConfigFileName reads it to
     * choose the file.
     */
    public HotspotPolicy(Context c, boolean old) throws FileNotFoundException {
        try {
            mContext = c;
            mOldPolicy = old;

            mPolicyOverride = new ArrayList<PolicyOverride>();

            loadPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }


    /**
     * Casts the argument to Context. A non-Context argument throws ClassCastException before any
     * field is set; the catch logs it and leaves mContext and mPolicyOverride null with nothing
     * loaded.
     */
    public HotspotPolicy(Object o)
    {
        try {
            mContext = (Context)o;

            mPolicyOverride = new ArrayList<PolicyOverride>();

            loadPolicy();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Null is ignored and the same override may be added twice; overrides added later are
     * consulted after earlier ones.
     */
    public synchronized void addOverride(PolicyOverride o) {
        if (o != null) {
            mPolicyOverride.add(o);
        }
    }

    /**
     * After this, lookups fall through to the file layers again.
     */
    public synchronized void clearOverride() {
        mPolicyOverride.clear();
    }

    /**
     * Clears every cached dictionary, rereads all three files, selects the section again and then
     * tells each override to reload. It returns false if any step throws or if the chosen section
     * ends up empty; for example, a missing config file gives an empty mCurrentPolicy and so
     * false, even though nothing threw.
     */
    public synchronized boolean reloadPolicy()
    {
        boolean result = true;

        // Because the fields are dropped first, a load that throws partway leaves the later fields
        // null instead of keeping earlier file contents.
        if (mAllPolicy != null) {
            mAllPolicy = null;
        }
        if (mClientDefaultPolicy != null) {
            mClientDefaultPolicy = null;
        }
        if (mUserPolicy != null) {
            mUserPolicy = null;
        }
        if (mCurrentPolicy != null) {
            mCurrentPolicy = null;
            mCurrentPolicyName = null;
        }

        try {
            loadPolicy();

            // loadPolicy has already chosen the section; this call repeats the choice and also
            // resets mCurrentPolicyName, which loadPolicy's missing-file branch leaves untouched
            // (it becomes null when the config is absent).
            refreshCurrentPolicy();

            // Runs only when loading succeeded; an override that throws stops the remaining
            // overrides and makes the result false.
            for (int i = 0; i < mPolicyOverride.size(); i++) { 
                mPolicyOverride.get(i).reloadPolicy();
            }
        } catch (Exception e) {
            result = false;
        } finally {
            // Checked in finally, so an empty or absent section is reported as failure however the
            // try block ended.
            if (mCurrentPolicy == null || mCurrentPolicy.count() == 0) {
                result = false;
            }
        }

        if (result == false) {
            Hotspot.hotspotLog(TAG, "failed to reloaded policy");
        }
        else {
            Hotspot.hotspotLog(TAG, "reloaded policy");
        }

        return result;
    }

    /**
     * SharedPreferences file and key that hold the active section name; getPolicyName reads them
     * and setPolicyName writes them.
     */
    private static final String SETTINGS_BUNDLE = "policy-settings";
    private static final String SETTINGS_POLICY_NAME = "policy-name";

    /**
     * Fallback section name in both the config file and the client default asset, and the only
     * section written to the user policy file.
     */
    public static final String DEFAULT_POLICY = "default";
    public static final String KEY_CAPABILITY = "capability";
    public static final String KEY_CVN_DISABLED = "cvn-disabled";

    public static final String KEY_STATICALLY_BLACKLISTED_SSIDS =
        "statically_blacklisted_ssids";
    
    public static final String KEY_WIFI_CONNECTIVITY_OVERRIDE = "wifi-connectivity-override";

    public static final String KEY_PASSIVE = "passive";
    public static final String KEY_UPLOAD_LOGS_SERVER_MODE = "upload-logs-server-mode";
    public static final String KEY_LOGGING_ENABLED = "logging-enabled";
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications-enabled";
    public static final String KEY_USAGE_SUMMARY_ENABLED = "summary-notifications-enabled";
    public static final String KEY_RADIO_CONTROL_ENABLE_DISABLE = 
	"radio-control-enable-disable";
    public static final String KEY_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";
    public static final String KEY_ENTERPRISE_SECURITY_STRING = 
    "enterprise-security-string";
    public static final String KEY_VENUE_MESSAGE_QUIET = "venue-message-quiet";

    public static final String KEY_FROM_ANDROID_VERSION = "from-android-version";
    public static final String KEY_TO_ANDROID_VERSION = "to-android-version";
    public static final String KEY_TRAFFIC_STATS = "traffic-stats";
    public static final String KEY_TRAFFIC_STATS_OLD = "proc-net-dev";
    public static final String KEY_TRAFFIC_STATS_NEW = "proc-net-xt-qtaguid";
    public static final String KEY_TRAFFIC_STATS_POLLING_PERIOD = "traffic-stats-polling-period";
    public static final String KEY_PREFS_TRY_NEW_NETWORKS_DEFAULT_VALUE =
	"prefs-try-new-networks-default-value";
    public static final String KEY_CURRENT_CONN_PAD = "current-conn-pad";
    public static final String KEY_SERVICE_HEALTHCHECK_SCHEDULE_INTERVAL = 
    	"service-healthcheck-interval";
    public static final String KEY_SERVICE_HEALTHCHECK_FDCOUNTER_HIGH_THRESHOLD = 
    	"service-healthcheck-fdcounter-high-threshold";
    public static final String KEY_HYSTERESIS_DEFAULT = "hysteresis-default";
    public static final String KEY_HYSTERESIS_CHOICE = "hysteresis-choice";
    public static final String KEY_SHOW_EULA_ON_FIRST_SCAN = "show-eula-on-first-scan";
    public static final String KEY_VENUE_FEATURE_ENABLED = "venue-feature-enabled";
    /**
     * Boolean read by getValueObject and isUserSettable from the current section, then the
     * "default" section, then the client default. When true, client default values rank above the
     * config file.
     */
    public static final String KEY_LOCAL_POLICY_OVERRIDE_ENABLED =
        "local-policy-override-enabled";
    /**
     * Either a comma-separated string or an array of strings naming the keys the user may set;
     * getUserConfigPolicy parses it.
     */
    public static final String KEY_USER_CONFIGURABLE_POLICY =
        "user-configurable-policy";
    public static final String KEY_SAFETYNET_ENABLED = "safetynet-enabled";
    public static final String KEY_SAFETYNET_NETWORK_TYPE =
        "safetynet-network-type";
    public static final String KEY_SAFETYNET_SSIDS = "safetynet-ssids";
    public static final String KEY_SAFETYNET_ACTIVE_LIST =
        "active-list";
    public static final String KEY_SAFETYNET_DENY_LIST =
        "deny-list";

    // Configurable scheduler alarm poll period
    public static final String KEY_SCHEDULER_ALARM_PERIOD = "scheduler-alarm-period";

    // Configurable setting for period duration of background db scans
    public static final String KEY_SCAN_LIST_SCHEDULE_INTERVAL = "scan-list-schedule-interval";

    public static final String KEY_SCHEDULER_USE_EXTERNAL_DB = "scheduler-use-external-db";

    // The acceptable amount by which a managed reported can exceed our max age and not raise
    // an error.
    public static final String KEY_MANAGED_MAX_AGE = "managed-max-age";

    public static final String KEY_GPS_TIMEOUT = "gps-timeout";
    public static final String KEY_GPS_MIN_ACCURACY = "gps-min-accuracy";
    public static final String KEY_VIEW_PAGER = "view-pager-pages";
    public static final String KEY_VIEW_PAGER_NORMAL_PAGES = "normal-pages";
    public static final String KEY_VIEW_PAGER_PASSIVE_PAGES = "passive-pages";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_ENABLED = 
        "intelligent-network-selection-enabled";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE =
        "intelligent-network-selection-mode";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_CHOICE =
        "intelligent-network-selection-mode-choice";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT =
        "intelligent-network-selection-mode-default";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LOG_CONTEXT =
        "intelligent-network-selection-log-context";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_STRENGTH =
        "intelligent-network-selection-lte-strength";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRP_INCLUDE =
        "lte-rsrp-include";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_RSRQ_INCLUDE =
        "lte-rsrq-include";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_SIGNAL_FAILED_CHECKS_BEFORE_INVALID =
        "intelligent-network-selection-lte-signal-failed-checks-before-invalid";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_CQI_INCLUDE =
        "lte-cqi-include";
    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_LTE_QOE_WHEN_UNKNOWN =
        "intelligent-network-selection-lte-qoe-when-unknown";

    public static final String KEY_INTELLIGENT_NETWORK_SELECTION_WIFI_STRENGTH =
        "intelligent-network-selection-wifi-strength";

    public static final String KEY_WIFI_HYSTERESIS = "wifi-hysteresis";

    // Network throughput test
    public static final String KEY_NETWORK_THROUGHPUT_TEST_ENABLED =
	"network-throughput-test-enabled";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_PERIOD =
	"network-throughput-test-period";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_CELLULAR =
	"network-throughput-test-cellular";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_URL =
	"network-throughput-test-url";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_WIFI =
	"network-throughput-test-max-download-wifi";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_CELLULAR =
	"network-throughput-test-max-download-cellular";
    public static final String KEY_NETWORK_THROUGHPUT_TEST_MAX_DOWNLOAD_LTE =
	"network-throughput-test-max-download-lte";

    // INM notifications
    public static final String KEY_INM_NOTIFICATIONS_ENABLED = "inm-notifications-enabled";

    // How long we're willing to wait before populating the network driven state with fake data.
    public static final String KEY_STATS_UPDATE_INTERVAL = "stats-update-interval";

    // Expiration period for cached scan results.
    public static final String KEY_SCAN_ENTRY_MAX_AGE = "scan-entry-max-age";

    // The interval between background scans. 
    public static final String KEY_SCAN_INTERVAL_MAX = "scan-interval-max";

    // Minimum age for the youngest NetworkDriven instance for which we'll accept a referenced
    // ScanEntry (we are resistant) to being deleted. In practice the lost reference should only
    // occur on a failed update, for which we want to discard the unreferenced data until the
    // ScanEntry is eventually re-referenced. 
    public static final String KEY_MIN_SCAN_ENTRY_AGE = "min-scan-entry-age";

    // The sum of missed and valid needs to be reached to make a change in the visibility of
    // a given connection history based on beacon visibility.
    public static final String KEY_SCAN_LIST_HYSTERESIS_MISSED_LIMIT = "scan-list-hysteresis-missed-limit";
    public static final String KEY_SCAN_LIST_HYSTERESIS_VALID_LIMIT = "scan-list-hysteresis-valid-limit";

    // Connection history expiration (for ScanEntries and associated ConnectItems). 
    public static final String KEY_CONNECTION_HISTORY_CAPACITY = "connection-history-capacity";
    public static final String KEY_CONNECTION_HISTORY_MAX_LIFETIME_SINCE_LAST_CONNECT =
	"connection-history-maximum-lifetime-since-last-connect";

    // If a location is indicated to be out of range as a result of a location-based scan
    // ignore further outofrange or locationbased requests for this period. 
    public static final String KEY_CONNECTION_HISTORY_UNACCEPTABLE_LOCATION_BACKOFF_PERIOD =
	"connection-history-unacceptable-location-backoff-period";

    public static final String KEY_CONNECTION_HISTORY_ADDITIONAL_ERROR_RADIUS =
	"connection-history-additional-error-radius";

    public static final String KEY_CONNECTION_HISTORY_LOCATION_LIFETIME =
	"connection-history-location-lifetime";
    public static final String KEY_CONNECTION_HISTORY_LOCATION_REFRESH_RATE =
	"connection-history-location-refresh-rate";
    public static final String KEY_CONNECTION_HISTORY_LOCATION_USE_GPS =
	"connection-history-location-use-gps";
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_GPS =
	"connection-history-location-accuracy-gps";
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_NETWORK =
	"connection-history-location-accuracy-network";
    public static final String KEY_CONNECTION_HISTORY_LOCATION_ACCURACY_MINIMUM =
	"connection-history-location-accuracy-minimum";

    public static final String KEY_REPORTING_INTERVAL = "reporting-interval";
    public static final String KEY_REPORTING_RETRIES = "reporting-retries";
    public static final String KEY_REPORTING_FAILURE_DELAY = "reporting-failure-delay";

    // Safety net.
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_TASK_SCHEDULE_INTERVAL =
	"connection-history-wifi-disable-task-schedule-interval";
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_BACKOFF_PERIOD =
	"connection-history-wifi-disable-backoff-period";
    public static final String KEY_CONNECTION_HISTORY_WIFI_DISABLE_ATTEMPT_PERIOD =
	"connection-history-wifi-disable-attempt-period";
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_TASK_SCHEDULE_INTERVAL =
	"connection-history-wifi-enable-task-schedule-interval";
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_BACKOFF_PERIOD =
	"connection-history-wifi-enable-backoff-period";
    public static final String KEY_CONNECTION_HISTORY_WIFI_ENABLE_ATTEMPT_PERIOD =
	"connection-history-wifi-enable-attempt-period";

    // For choosing between Mobile and Wifi.
    public static final String KEY_RSSI_FLOOR = "rssi-floor";

    // Connection preferences...
    public static final String KEY_CONNECTIVITY_PREFER_WIFI = 
	"connectivity-prefer-wifi";
    public static final String KEY_CONNECTIVITY_PREFER_MOBILE = 
	"connectivity-prefer-mobile";
    public static final String KEY_CONNECTIVITY_PREFER_BALANCED = 
	"connectivity-prefer-balanced";
    public static final String KEY_CONNECTIVITY_ROAMING = 
	"connectivity-roaming";
    public static final String KEY_CONNECTIVITY_ROAMING_OVERRIDE = 
	"connectivity-roaming-override";

    public static final String KEY_CPID = "cpid";
    public static final String KEY_EWFN_CPID = "ewfn-cpid";

    public static final String KEY_QOS_THRESHOLD = "qos-threshold";
    public static final String KEY_QOS_HIGH_DATA_TRAFFIC_THRESHOLD = "qos-high-data-traffic-threshold";
    public static final String KEY_QOS_LOW_DATA_TRAFFIC_THRESHOLD = "qos-low-data-traffic-threshold";
    public static final String KEY_QOS_MAX_FAILURES_BEFORE_BLACKLIST = "qos-max-failures-before-blacklist";
    public static final String KEY_QOS_MAX_FAILURES_AFTER_BLACKLIST = "qos-max-failures-after-blacklist";
    public static final String KEY_QOS_MAX_FAILURES = "qos-max-failures";
    public static final String KEY_QOS_TEST_INTERVAL= "qos-test-interval";
    public static final String KEY_QOS_PING_BURST = "qos-ping-burst";
    public static final String KEY_QOS_LINK_MAX = "qos-link-max";
    public static final String KEY_QOS_PING_AVERAGING_CONSTANT
        = "qos-ping-averaging-constant";
    public static final String KEY_QOS_LINK_WEIGHT = "qos-link-weight";
    public static final String KEY_QOS_PING_WEIGHT = "qos-ping-weight";
    public static final String KEY_QOS_ALGORITHM_VERSION = "qos-algorithm-version";
    public static final String KEY_QOS_ALGORITHM_PARAMETERS = "qos-algorithm-parameters";
    public static final String KEY_DEFAULT_PING_SCORE = "default-ping-score";
    public static final String KEY_MIN_WIFI_SCORE = "min-wifi-score";
    public static final String KEY_DEFAULT_RSRQ_SCORE = "default-rsrq-score";
    public static final String KEY_MIN_MOBILE_SCORE = "min-mobile-score";
    public static final String KEY_PRIORITIZE_SECURE_WIFI_NETWORKS
            = "prioritize-secure-wifi-networks";

    public static final String KEY_MAX_GREY_SHADE = "max-grey-shade";

    public static final String KEY_BLACK_HOLE_AVOIDANCE = "blackhole-avoidance";

    public static final String KEY_ADAPTIVE_AUTO_CONNECT_SETTING_MAX_DISABLING = "adaptive-auto-connect-setting-max-disabling";

    // Regional Profile feature: some of its sub-features are controlled with a Mask
    public static final String KEY_REGIONAL_PROFILE_SELECTOR = "regional-profile-selector";

    // tolerance for RSSI variation when ordering Selection Entries.
    public static final String KEY_RSSI_LIMIT_MAX = "rssi-limit-max";
    public static final String KEY_RSSI_LIMIT_MIN = "rssi-limit-min";
    public static final String KEY_RSSI_LIMIT_PERCENT = "rssi-limit-percent";

    public static final String KEY_NET_DETECT_ENABLED = "net-detect-enabled";
    public static final String KEY_NET_DETECT_DO_WHEN_SECURE_SAVED = "net-detect-do-when-secure-saved";
    public static final String KEY_NET_DETECT_MAX_NOTICE_NUMBER = "net-detect-max-notice-number";
    public static final String KEY_NET_DETECT_MAX_NOTICE_FREQUENCY = "net-detect-max-notice-frequency";
    public static final String KEY_NET_DETECT_DIRECT_POPUP = "net-detect-direct-popup";
    public static final String KEY_NET_DETECT_EVALUATION_INTERVAL = "net-detect-evaluation-interval";
    public static final String KEY_NET_DETECT_IGNORE_NOT_SEEN_DAYS = "net-detect-ignore-not-seen-days";
    public static final String KEY_NET_DETECT_NO_CONNECT_DAYS = "net-detect-no-connect-days";
    public static final String KEY_NET_DETECT_MIN_UNIQUE_DAYS = "net-detect-min-unique-days";
    public static final String KEY_NET_DETECT_DAYS_LIMIT = "net-detect-days-limit";

    public static final String KEY_MOBILE_INTERFACES = "mobile-interfaces";

    public static final String KEY_WIFI_ENABLE_AT_ALLOWED_CARRIER =
        "wifi-enable-at-allowed-carrier";

    public static final String KEY_WIFI_CONTROL_ENABLE_AT_REBOOT =
	"wifi-control-enable-at-reboot";
    public static final String KEY_WIFI_CONTROL_TRIGGER_LOW_SIGNAL =
	"wifi-control-trigger-low-signal";
    public static final String KEY_WIFI_CONTROL_TRIGGER_DISABLE_BATTERY_LOW =
	"wifi-control-trigger-disable-battery-low";
    public static final String KEY_WIFI_CONTROL_TRIGGER_NO_SERVICE =
	"wifi-control-trigger-no-service";
    public static final String KEY_WIFI_CONTROL_ENABLE_MONITOR_MODE =
	"wifi-control-enable-monitor-mode";
    public static final String KEY_WIFI_CONTROL_MANUAL_DISABLING_FILTERS_ALL =
	"wifi-control-manual-disabling-filters-all";
    public static final String KEY_WIFI_CONTROL_CHECK_BATTERY_LEVEL_ON_POWER_DISCONNECT =
	"wifi-control-check-battery-level-on-power-disconnect";
    public static final String KEY_WIFI_CONTROL_USE_CONNECTION_TIMEOUT_AT_POWER_CONNECT_DISCONNECT =
	"wifi-control-use-connection-timeout-at-power-connect-disconnect";

    public static final String KEY_INITIAL_DB_DOWNLOAD_ON_CELLULAR =
	"initial-db-download-on-cellular";

    public static final String KEY_RADIO_CONTROL_POLICY_POLL_PERIOD = "radio-control-policy-poll-period";
    public static final String KEY_RADIO_CONTROL_POLICY_WAIT_TIME =
	"radio-control-policy-wait-time";    
    public static final String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_DURATION =
	"radio-control-signal-strength-duration";
    public static final String KEY_RADIO_CONTROL_SIGNAL_STRENGTH_THRESHOLD =
	"radio-control-signal-strength-threshold";
    public static final String KEY_RADIO_CONTROL_BATTERY_LEVEL_THRESHOLD =
	"radio-control-battery-level-threshold";
    public static final String KEY_RADIO_CONTROL_CDMA_RSSI_THRESHOLD =
	"radio-control-cdma-rssi-threshold";
    public static final String KEY_RADIO_CONTROL_CDMA_ECIO_THRESHOLD =
	"radio-control-cdma-ecio-threshold";
    public static final String KEY_RADIO_CONTROL_EVDO_RSSI_THRESHOLD =
	"radio-control-evdo-rssi-threshold";
    public static final String KEY_RADIO_CONTROL_EVDO_ECIO_THRESHOLD =
	"radio-control-evdo-ecio-threshold";
    public static final String KEY_RADIO_CONTROL_GSM_SIGNAL_THRESHOLD =
	"radio-control-gsm-signal-threshold";
    public static final String KEY_RADIO_CONTROL_LTE_RSRP_SIGNAL_THRESHOLD =
	"radio-control-lte-rsrp-signal-threshold"; 
    public static final String KEY_RADIO_CONTROL_USER_DISABLED_BACKOFF =
	"radio-control-user-disabled-backoff";
    public static final String KEY_RADIO_CONTROL_APP_DISABLED_BACKOFF =
	"radio-control-app-disabled-backoff";
    public static final String KEY_RADIO_CONTROL_DISABLE_CONNECTION_WIFI_TIMEOUT =
		"radio-control-app-disable-wifi-connection-timeout";
    public static final String KEY_RADIO_CONTROL_ENABLE_CONNECTION_WIFI_TIMEOUT =
		"radio-control-app-enable-wifi-connection-timeout";

    public static final String KEY_EVAL_LEARNING_MODE = "eval-learning-mode";
    public static final String KEY_EVAL_MODE_ON = "eval-mode-on";

    public static final String KEY_WIFI_CONNECTIVITY_OVERRIDE_DEFAULT =
	"wifi-connectivity-override-default";

    // Backoff values
    public static final String KEY_RETRY_WIFI_INITIAL = "retry-wifi-initial";
    public static final String KEY_RETRY_WIFI_MULTIPLIER = "retry-wifi-multiplier";
    public static final String KEY_RETRY_WIFI_MAXIMUM = "retry-wifi-maximum";
    public static final String KEY_RETRY_OFFLOAD_INITIAL = "retry-offload-initial";
    public static final String KEY_RETRY_OFFLOAD_MULTIPLIER = "retry-offload-multiplier";
    public static final String KEY_RETRY_OFFLOAD_MAXIMUM = "retry-offload-maximum";

    // keepalive settings
    public static final String KEY_KEEPALIVE_PERIOD = "keepalive-period";

    // scoring gathering 
    public static final String KEY_SCORE_MAX_AGE = "score-max-age";
    public static final String KEY_SHADE_MAX_AGE = "shade-max-age";

    public static final String KEY_PERIODIC_QOS_MODE = "periodic-qos-mode";

    public static final String KEY_MOBILE_QOS_ALLOWED = "mobile-qos-allowed";

    public static final String KEY_PREFERRED_PARTNERS_NETWORKS = "preferred-partners-networks";

    public static final String KEY_AUTO_ADD_CREDENTIALS = "auto-add-credentials";

    public static final String KEY_RATING_MIN_OFFLOAD = "rating-hotspot-min-offload";
    public static final String KEY_RATING_MIN_HOTSPOT_CONNECTIONS = "rating-min-hotspot-connections";

	public static final String KEY_WIFI_MANUAL_LOGIN_URL  = "wifi-manual-login-url";
    public static final String KEY_WIFI_MANUAL_LOGIN_FOR_NO_ACCOUNT = "wifi-manual-login-for-no-account";


	/**
	 * Turns a two-level plist dictionary into nested HashMaps. Inner values become String, Double,
	 * Integer or Boolean according to the NSNumber type, and any other plist object is stored
	 * unchanged. Outer entries that are not dictionaries are skipped, and a missing or
	 * non-dictionary key gives an empty map after a log line. Example: {wifi: {rssi: -70, name:
	 * "A"}} becomes {"wifi" -> {"rssi" -> Integer -70, "name" -> "A"}}.
	 */
	public HashMap<String, HashMap<String, Object>> getDictOfDicts(String key){
		HashMap<String, HashMap<String,Object>> rv = new HashMap<String, HashMap<String,Object>>();

		// Goes through the full layered lookup, so an override or user value for this key replaces
		// the whole dictionary, not single entries.
		NSObject dictObj = getValueObject(key);
		if (dictObj instanceof NSDictionary){
			NSDictionary allElements = (NSDictionary)dictObj;
			// The result is a HashMap, so callers get no ordering of the outer entries.
			for (String elementKey : allElements.allKeys()){
				NSObject attrObj = allElements.objectForKey(elementKey);
				if (attrObj instanceof NSDictionary){
					NSDictionary allAttributes = (NSDictionary)attrObj;
					HashMap<String,Object> element = new HashMap<String,Object>();
					String [] atributeKeys = allAttributes.allKeys();
					for (String attribute: atributeKeys){
						NSObject obj = allAttributes.objectForKey(attribute);
						if (obj instanceof NSString){
							element.put(attribute, obj.toString());
						}
						else if (obj instanceof NSNumber){
							NSNumber num = (NSNumber)obj;
							// Real is tested first, so a value stored as 1.0 comes out as a
							// Double, not an Integer.
							if (num.isReal())
								element.put(attribute, num.doubleValue());
							else if (num.isInteger())
                                                                element.put(attribute, num.intValue());
							else if (num.isBoolean())
                                                                element.put(attribute, num.boolValue());
						}
						else {
							element.put(attribute, obj);
						}
					}
					if (elementKey != null && element != null)
						rv.put(elementKey, element);
				}
			}
		}	
		else{
			Hotspot.hotspotLog(TAG, "Cant load " + key);
		}
		return rv;
	}

	/**
	 * Collects the string entries of the array stored under arrayKey inside the dictionary at
	 * dictKey. Keys are compared ignoring case, so a dictionary holding both "ssids" and "SSIDs"
	 * gives the strings of both arrays, appended in key iteration order. Non-string entries and
	 * non-array values are skipped, a missing dictionary gives an empty list, and arrayKey must
	 * not be null.
	 */
	public ArrayList<String> getArrayOfStringsFromDict(String dictKey,String arrayKey){
		ArrayList<String> rv = new ArrayList<String>();
		NSObject dictObj = getValueObject(dictKey);
		if (dictObj instanceof NSDictionary){
			NSDictionary allElements = (NSDictionary)dictObj;
			for (String elementKey : allElements.allKeys()){
				if (arrayKey.equalsIgnoreCase(elementKey)){
					NSObject arrayObj = allElements.objectForKey(elementKey);
					if (arrayObj instanceof NSArray){
						NSArray allEntries = (NSArray)arrayObj;
						for (NSObject entry : allEntries.getArray()){
							if (entry instanceof NSString){
								rv.add(entry.toString());
							}
						}
					}
				}
			}
		}
		else{
		    Hotspot.hotspotLog(TAG, "Cant load " + dictKey);
		}
		return rv;
	}
	
	
	/**
	 * Reads the key as a string through the layered lookup and parses it as flat XML. A missing
	 * key gives an empty map, and a value that is not a string throws ClassCastException from
	 * getValueString.
	 */
	public HashMap<String,HashMap<String, String>> getValueFlatXml(String key){
		HashMap<String,HashMap<String, String>> rv = new HashMap<String, HashMap<String, String>>();
		String value = getValueString(key);
		rv = parseFlatXml(value);
		return rv;
	}
		
	
	/**
	 * Inverse of parseFlatXml: writes one self-closing tag per map entry inside a DocName root,
	 * with each value's toString() HTML-escaped into an attribute. Example: {net: {ssid: "A&B"}}
	 * with DocName "list" gives <list><net ssid="A&amp;B" /></list>. Tag, attribute and root names
	 * are written unescaped, attribute order follows HashMap iteration, and a null attribute value
	 * throws NullPointerException.
	 */
	public final String encodeFlatXml(HashMap<String, HashMap<String, Object>> map, String DocName){
		StringBuilder rv = new StringBuilder();
		
		rv.append("<").append(DocName).append(">");
		
		for (String element: map.keySet()){
			rv.append("<").append(element).append(" ");
			
			for (String attribute : map.get(element).keySet()){
				rv.append(attribute).append("=").append("\"").append(TextUtils.htmlEncode(map.get(element).get(attribute).toString())).append("\"").append(" ");
			}
			rv.append("/>");
		}
		rv.append("</").append(DocName).append(">");	
		
		return rv.toString();
	}
	
	/**
	 * Reads a string such as <root><tag a="1" b="2"/></root> into a map from tag name to attribute
	 * map. A tag with no attributes is not recorded, so the bare root adds nothing. A tag opened
	 * while another is still open is logged and skipped. A repeated tag name keeps the last entry,
	 * text is ignored, and on a parse error the entries read so far are returned.
	 */
	public final HashMap<String, HashMap<String, String>> parseFlatXml(String value) {
		HashMap<String,HashMap<String,String>> rv=new HashMap<String, HashMap<String, String>>();

		// nothing to parse when the key is missing
		if (value == null) {
			return rv;
		}
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp;
			xpp = factory.newPullParser();
			xpp.setInput(new StringReader(value));
			int eventType;
			HashMap<String, String> element=null;
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					Hotspot.hotspotLog(TAG, "Start document" );
					break;
				case XmlPullParser.START_TAG:
					// element is non-null only between a recorded tag's start and its end; that is
					// how a nested tag is detected.
					if (element==null){
						Hotspot.hotspotLog(TAG, "Start tag " + xpp.getName());
						element = new HashMap<String, String>();
						int attributeCount = xpp.getAttributeCount();
						Hotspot.hotspotLog(TAG, "attr count =  " + attributeCount);
						// With no attributes there is nothing to record, so element is reset and
						// the matching end tag adds no entry.
						if (attributeCount==0) element=null;
						for (int i=0;i<attributeCount;i++){
							String name = xpp.getAttributeName(i);
							String val = xpp.getAttributeValue(i);
					  		if (name != null && val != null) {
								element.put(name, val);
							}
						}
					}
					else{
						  Hotspot.hotspotLog(TAG, "Non flat xml not supported - ignoring" +  xpp.getName());
					  }
					break;
				case XmlPullParser.END_TAG:
					if (element!=null){
						// Stored under the end tag's name, which for a self-closing tag is the
						// same as the start tag's name.
						rv.put(xpp.getName(), element);
						element=null;
					}	
					break;
				case XmlPullParser.TEXT:
					//not supported
					break;
				}
				eventType = xpp.next();
			}	
			
		} catch (XmlPullParserException e) {
			// Parser errors are logged rather than thrown; the caller still receives a map.
			Hotspot.hotspotLogStackTrace(TAG, e);
		} catch (IOException e) {
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		return rv;
	}
	
    /**
     * Chooses from the bundled asset the section named by the stored policy name, falling back to
     * "default" and then to an empty dictionary. A missing asset, a parse error or a section that
     * is not a dictionary all end in an empty dictionary; only a failure while closing the stream
     * propagates.
     */
    private synchronized void loadClientDefaultPolicy() throws Exception {
	InputStream is = null;
	try {
	    is = mContext.getAssets().open(DEFAULT_POLICY_FILE);
	    NSDictionary dict = (NSDictionary)PropertyListParser.parse(is);
	    // The section is chosen once here; a later setPolicyName does not change it until
	    // loadPolicy runs again.
	    mClientDefaultPolicy = (NSDictionary)
		dict.objectForKey(getPolicyName());
	    
	    if (mClientDefaultPolicy == null) {
		mClientDefaultPolicy = (NSDictionary)dict.objectForKey(
		    HotspotPolicy.DEFAULT_POLICY);
		
		if (mClientDefaultPolicy == null) {
		    mClientDefaultPolicy = new NSDictionary();
		}
	    }
	} catch (Exception e) {
	    Hotspot.hotspotLog(TAG, "Exception in loadClientDefaultPolicy: " + 
				       e);
	    mClientDefaultPolicy = new NSDictionary();
	} finally {
	    if (is != null) {
		is.close();
	    }
	}
    }
    
    /**
     * Makes sure the user policy file exists, then loads its "default" section as mUserPolicy. If
     * creating, parsing or casting fails, the empty dictionary assigned first remains; those
     * errors are logged, not thrown.
     */
    private synchronized void loadUserPolicy() throws Exception {
	NSDictionary root;
        mUserPolicy = new NSDictionary();
        
        try {
            File userPolicyFile = new File(getUserPolicyFileName());
            
            // On first run, writes a root holding an empty "default" dictionary so that the parse
            // below has a file to read.
            if (!userPolicyFile.exists()) {
                // initialize user policy file
                root = new NSDictionary();

                NSDictionary defaultDict = new NSDictionary();
                root.put(DEFAULT_POLICY, defaultDict);
                PropertyListParser.saveAsXML(root, userPolicyFile);
            }
            // The file's root must be a dictionary; only its "default" entry is used.
            root = (NSDictionary)PropertyListParser.parse(userPolicyFile);
            mUserPolicy = (NSDictionary)root.objectForKey(
                DEFAULT_POLICY);
	    
	    if (mUserPolicy == null) {
		mUserPolicy = new NSDictionary();
	    }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Reads the stored policy name again and selects that section of mAllPolicy, else "default",
     * else an empty dictionary with a null name. It needs mAllPolicy to be non-null, and a section
     * that is not a dictionary throws ClassCastException to the caller.
     */
    private synchronized void refreshCurrentPolicy() {
	mCurrentPolicy = (NSDictionary)mAllPolicy.objectForKey(getPolicyName());
        mCurrentPolicyName = getPolicyName();
	    
	if (mCurrentPolicy == null) {
	    mCurrentPolicy = (NSDictionary)mAllPolicy.objectForKey(
		HotspotPolicy.DEFAULT_POLICY);
            mCurrentPolicyName = HotspotPolicy.DEFAULT_POLICY;
		
	    if (mCurrentPolicy == null) {
                mCurrentPolicyName = null;
		mCurrentPolicy = new NSDictionary();
	    }
	}
    }
    
    /**
     * Rewrites the whole user policy file as XML with mUserPolicy under "default"; write errors
     * propagate to the setters, which report them as false.
     */
    private synchronized void saveUserPolicy() throws Exception {
        File userPolicyFile = new File(getUserPolicyFileName());

        if (mUserPolicy != null) { 
            NSDictionary root = new NSDictionary();

            // The file is replaced completely, so any section other than "default" that it held is
            // dropped on save.
            root.put(DEFAULT_POLICY, mUserPolicy);
            PropertyListParser.saveAsXML(root, userPolicyFile);
        }
    }
    
    /**
     * Reads the client default asset, then the user file, then the config file. A missing config
     * leaves mAllPolicy and mCurrentPolicy empty and does not touch mCurrentPolicyName. A config
     * that fails to parse, or whose root or chosen section is not a dictionary, throws out of this
     * method. Unlike reloadPolicy, it neither notifies overrides nor reports an empty section.
     */
    public synchronized void loadPolicy() throws Exception
    {
	loadClientDefaultPolicy();
	loadUserPolicy();

        File f = new File(getConfigFileName());
        if (f.exists()) {
	    mAllPolicy = (NSDictionary)PropertyListParser.parse(f);
	    // Uses the same fallback chain as refreshCurrentPolicy: the named section, then "default",
	    // then an empty dictionary with a null name.
	    mCurrentPolicy = (NSDictionary)mAllPolicy.objectForKey(getPolicyName());
            mCurrentPolicyName = getPolicyName();
	    
	    if (mCurrentPolicy == null) {
		mCurrentPolicy = (NSDictionary)mAllPolicy.objectForKey(
		    HotspotPolicy.DEFAULT_POLICY);
                mCurrentPolicyName = HotspotPolicy.DEFAULT_POLICY;
		
		if (mCurrentPolicy == null) {
                    mCurrentPolicyName = null;
		    mCurrentPolicy = new NSDictionary();
		}
	    }
        } else {
	    mAllPolicy = new NSDictionary();
	    mCurrentPolicy = new NSDictionary();
	}
    }

    /**
     * Builds a readable multi-line dump, recursing into nested dictionaries and arrays, so the
     * output nests as deeply as the data.
     */
    private String dumpPolicyDictionary(NSDictionary dict)
    {
	String out = "Dictionary:\n[\n";
        String[] keys = dict.allKeys();

        for (String key : keys) {
            NSObject o = dict.objectForKey(key);

            if (o instanceof NSDictionary) {
                out += ("\n  key = " + key + " value = " + 
                        dumpPolicyDictionary((NSDictionary)o));
            } else if (o instanceof NSArray) {
                out += ("\n  key = " + key + " value = " + 
                        dumpPolicyArray((NSArray)o));
	    } else {
                out += ("\n  key = " + key + " value = " + 
                        o.toString());
            }
        }
	out += "\n]\n";
	
	return out;
    }

    /**
     * Prints each element on its own line, recursing in the same way as dumpPolicyDictionary; a
     * null array prints as *empty* with no brackets.
     */
    private String dumpPolicyArray(NSArray arr)
    {
	String out = "Array:\n[\n";
        if (arr != null) {
            NSObject[] objs = arr.getArray();

            for (int i = 0; i < objs.length; i++) {
                NSObject o = objs[i];

                if (o instanceof NSDictionary) {
                    out += dumpPolicyDictionary((NSDictionary)o);
                    out += "\n";
                } else if (o instanceof NSArray) {
                    out += dumpPolicyArray((NSArray)o);
                    out += "\n";
	        } else {
                    out += o.toString();
                    out += "\n";
                }
            }
            out += "\n]\n";
        } else {
            out = "*empty*";
        }
	
	return out;
    }

    /**
     * Dumps only the asset section chosen at load time, not the config file or user values.
     */
    public synchronized String dumpDefaultClientPolicy()
    {
	NSDictionary dict = mClientDefaultPolicy;
	String out = "Default Client Policy:\n";

	out += dumpPolicyDictionary(dict);

	return out;
    }

    /**
     * Lists the keys of every section in the config root without the section names, so entries
     * from different sections run together; user and client default values are not included. Every
     * top-level value is cast to NSDictionary.
     */
    @Override
    public synchronized String toString()
    {
        NSDictionary topDict = mAllPolicy;
	String out = "Policy:\n";

        if (topDict != null) {
            String[] topKeys = topDict.allKeys();

            for (String tkey : topKeys) {
                NSDictionary dict = (NSDictionary)topDict.objectForKey(tkey);
                String[] keys = dict.allKeys();

                for (String key : keys) {
                    NSObject o = dict.objectForKey(key);

                    if (o instanceof NSDictionary) {
                        out += ("\n  key = " + key + " value = " + 
                                dumpPolicyDictionary((NSDictionary)o));
                    } else if (o instanceof NSArray) {
                        out += ("\n  key = " + key + " value = " + 
                                dumpPolicyArray((NSArray)o));
                    } else {
                        out += ("\n  key = " + key + " value = " + 
                                o.toString());
                    }
                }
            }
        }

	return out;
    }

    /**
     * Returns the field itself, so changes made through it affect later lookups.
     */
    public NSDictionary getRootPolicy()
    {
	return mAllPolicy;
    }

    public NSDictionary getClientDefaultPolicy()
    {
	return mClientDefaultPolicy;
    }

    /**
     * Checks the user policy and current section only, without the client default.
     */
    public boolean keyExists(String key)
    {
        return keyExists(key, false);
    }

    /**
     * Looks in the user policy, then the current section, and, when useDefaultPolicy is set, in
     * the client default too. It skips the runtime overrides, the "default" section fallback and
     * the user-settable check, so a key found only in the "default" section gives a value through
     * the getters but false here.
     */
    public boolean keyExists(String key, boolean useDefaultPolicy)
    {
	boolean exists = true;

	NSObject obj = null;
	obj = mUserPolicy.objectForKey(key);
        if (obj == null) {
            obj = mCurrentPolicy.objectForKey(key);
        }
        
	if (obj == null) {
            if (useDefaultPolicy) {
                obj = mClientDefaultPolicy.objectForKey(key);
                if (obj == null) {
                    exists = false;
                }
            } else {
                exists = false;
            }
        }
	
	return exists;
    }

    /**
     * Returns null only when dictKey is absent, which lets callers fall through to the next
     * source; a value of another type gives an empty array and stops that fall-through. A string
     * is split on commas and each part trimmed, so " rssi-floor, wifi-hysteresis " gives
     * ["rssi-floor", "wifi-hysteresis"]; an array must hold strings. An exception partway is
     * logged and the keys collected so far are returned.
     */
    private String[] getUserConfigPolicy(NSDictionary dict,
                                         String dictKey)
    {
        ArrayList<String> ucp = new ArrayList<String>();

        try {
            String pkey;
            NSObject obj = dict.objectForKey(dictKey);

            if (obj == null) {
                return null;
            } else if (obj instanceof NSString) {
                String delims = ",";
                String[] policyKeys = (((NSString)obj).toString()).trim().split(delims);

                for (int i = 0; i < policyKeys.length; i++) {
                    pkey = policyKeys[i].trim();
                    ucp.add(pkey);
                }
            } else if (obj instanceof NSArray) {
                NSObject[] policyKeys = ((NSArray)obj).getArray();
                if (policyKeys != null) {
                    for (int i = 0; i < policyKeys.length; i++) {
                        pkey = ((NSString)policyKeys[i]).toString();
                        pkey = pkey.trim();
                        ucp.add(pkey);
                    }
                }
            }

        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        return ucp.toArray(new String [0]);
    }
    
    /**
     * Decides whether key may be read from or written to the user policy. The local-override flag
     * is resolved as in getValueObject. When the flag is set, the client default's
     * user-configurable-policy list ranks above the config's; otherwise the current section's list
     * comes first. The first source that has the list decides, even if it is empty, and the key
     * must match an entry exactly, case included.
     */
    public boolean isUserSettable(String key) 
    {
	String[] userConfigPolicy = null;
        boolean localOverride = false;

        // Selecting the section again here means a policy name changed through SharedPreferences
        // applies without a reload.
        refreshCurrentPolicy();

        // only allow manual override if specified in current settings /
        // default client policy / default policy
        NSObject obj = mCurrentPolicy.objectForKey(
            KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
        if (obj == null) {
            if (mCurrentPolicyName != null &&
                !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                // key doesn't exist in current settings
                // find key in default settings
                NSDictionary defaultPolicy =
                    (NSDictionary)mAllPolicy.objectForKey(DEFAULT_POLICY);
                if (defaultPolicy != null) {
                    obj = defaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                }
            }

            if (obj == null) {
                // key doesn't exist in current settings or default settings
                // find key in default clientPolicy
                obj = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
            }
        }

        // A flag stored as anything other than a plist number throws ClassCastException here, and
        // isUserSettable does not catch it.
        if (obj != null) {
            NSNumber n = (NSNumber)obj;

            if (n != null) {
                localOverride = n.boolValue();
            }
        }

        if (localOverride) {
            // check if the item is allowed for user configuration
            // (1) give user-configurable-policy field from default-client-policy
            // highest priority to be the list of user setable keys
            userConfigPolicy = getUserConfigPolicy(mClientDefaultPolicy,
                                                   KEY_USER_CONFIGURABLE_POLICY);
            if (userConfigPolicy == null) {
                // (2) user-configurable-policy doesn't exist in default-client-policy
                // use user-configurable-policy from current configuration as the 
                // list of settable keys
                userConfigPolicy = getUserConfigPolicy(mCurrentPolicy,
                                                       KEY_USER_CONFIGURABLE_POLICY);
                if (userConfigPolicy == null) {
                    // (3) user-configurable-policy doesn't exist in current configuration
                    // use user-configurable-policy from the default configuration (1st
                    // configuration) as the list of user settabled keys if current 
                    // configuration is not default configuration
                    if (mCurrentPolicyName != null && 
                        !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                        NSDictionary defaultPolicy = (NSDictionary)
                            mAllPolicy.objectForKey(DEFAULT_POLICY);

                        if (defaultPolicy != null) {
                            userConfigPolicy = getUserConfigPolicy(defaultPolicy,
                                                                   KEY_USER_CONFIGURABLE_POLICY);
                        }
                    }
                }
            }
        } else {
            // local override is not enabled

            // (1) use key from current configuration as the list of 
            // user setable keys
            userConfigPolicy = getUserConfigPolicy(mCurrentPolicy,
                                                   KEY_USER_CONFIGURABLE_POLICY);
            if (userConfigPolicy == null) {
                // (2) key doesn't exist in current configuration, use
                // the default configuration (1st configuration) as the list
                // of user settable keys if current configuration is not default
                // configuration
                if (mCurrentPolicyName != null && 
                    !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                    NSDictionary defaultPolicy = (NSDictionary)
                        mAllPolicy.objectForKey(DEFAULT_POLICY);

                    // When the default section exists but lacks the list, the client default is
                    // consulted; when the default section itself is missing, nothing else is, and
                    // no key is settable.
                    if (defaultPolicy != null) {
                        userConfigPolicy = getUserConfigPolicy(defaultPolicy,
                                                               KEY_USER_CONFIGURABLE_POLICY);
                        if (userConfigPolicy == null) {
                            // key doesn't exist in either the current configuration
                            // or the default configuration, use defalt client
                            // configuration
                            userConfigPolicy = getUserConfigPolicy(mClientDefaultPolicy,
                                                                   KEY_USER_CONFIGURABLE_POLICY);
                        }
                    }
                } else {
                    // this is the default configuration, so use default client policy
                    userConfigPolicy = getUserConfigPolicy(mClientDefaultPolicy,
                                                           KEY_USER_CONFIGURABLE_POLICY);
                }
            }
        }
 
        if (userConfigPolicy != null) {
            for (int i = 0; i < userConfigPolicy.length; i++) {
                // Exact, case-sensitive match; a listed key written in different case does not
                // count.
                if (key.equals(userConfigPolicy[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Central lookup behind every getter. The order is runtime overrides, then the user policy if
     * the key is user-settable. With local override enabled it then tries the client default, the
     * current section and the "default" section; without it, the current section and the "default"
     * section. In either case the client default comes last. Any exception, including a non-number
     * override flag, is logged and turned into null, so callers see it as a missing key.
     */
    private NSObject getValueObject(String key) 
    {
	NSObject obj = null;

        try {
            boolean localOverride = false;

            // Special case for temporary overrides
            for (int i = 0; i < mPolicyOverride.size(); i++) { 
                obj = mPolicyOverride.get(i).objectForKey(key);
                if (obj != null) {
                    break;
                }
            }

            // Returning here also skips refreshCurrentPolicy, so overrides still answer when the
            // config could not be loaded.
            if (obj != null) {
                return obj;
            }
            
            // Throws when mAllPolicy is null; the catch below turns that into a null result.
            refreshCurrentPolicy();

            // check if user policy override is enabled for this policy
            obj = mCurrentPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
            // The flag comes from the first place that has it: the current section, then the
            // "default" section (only when another section is active), then the client default.
            if (obj == null) {
                if (mCurrentPolicyName != null && 
                    !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                    // key doesn't exist in current settings
                    // find key in default settings
                    NSDictionary defaultPolicy =
                        (NSDictionary)mAllPolicy.objectForKey(DEFAULT_POLICY);
                    if (defaultPolicy != null) {
                        obj = defaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                    }
                }

                if (obj == null) {
                    // key doesn't exist in current settings or default settings
                    obj = mClientDefaultPolicy.objectForKey(KEY_LOCAL_POLICY_OVERRIDE_ENABLED);
                }
            }

            if (obj != null) {
                NSNumber n = (NSNumber)obj;
                
                if (n != null) {
                    localOverride = n.boolValue();
                }
            } 

            // if allowed by client-policy then use user policy if it exists
            // for this key
            if (isUserSettable(key)) {
                obj = mUserPolicy.objectForKey(key);
                if (obj != null) {
                    return obj;
                }
            }

            // Example: with the client default rssi-floor at -80 and the current section at -75,
            // the flag set to true gives -80, while the flag set to false gives -75.
            if (localOverride) {
                // use client default policy to override current setting
                obj = mClientDefaultPolicy.objectForKey(key);
                if (obj == null) {
                    obj = mCurrentPolicy.objectForKey(key);
                    if (obj == null) {
                        if (mCurrentPolicyName != null && 
                            !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                            // key doesn't exist in either the client default policy
                            // or current policy, find key in default policy
                            NSDictionary defaultPolicy =
                                (NSDictionary)mAllPolicy.objectForKey(
                                    DEFAULT_POLICY);

                            if (defaultPolicy != null) {
                                obj = defaultPolicy.objectForKey(key);
                            }
                        }
                    }
                }
            } else {
                // otherwise check current settings
                obj = mCurrentPolicy.objectForKey(key);
                if (obj == null) {
                    if (mCurrentPolicyName != null && 
                        !mCurrentPolicyName.equals(DEFAULT_POLICY)) {
                        // key doesn't exist in current policy
                        // find key in default policy
                        NSDictionary defaultPolicy = (NSDictionary)
                            mAllPolicy.objectForKey(DEFAULT_POLICY);

                        if (defaultPolicy != null) {
                            obj = defaultPolicy.objectForKey(key);
                        }
                    }
                }
            }

            // A key absent from every layer leaves obj null, and the getters then return their
            // defaults.
            if (obj == null) {
                obj = mClientDefaultPolicy.objectForKey(key);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, e.toString());
            obj = null;
	}

	return obj;
    }

    /**
     * Reads the bundled client default only, bypassing overrides, user values and the config file.
     */
    private NSObject getValueObjectDefault(String key) 
    {
        NSObject object;

        try {
	    object = mClientDefaultPolicy.objectForKey(key);

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "getValueObjectDefault() exception: " + e);
            object = null;
        }

        return object;
    }

    /**
     * A stored value of another plist type throws ClassCastException to the caller; only a missing
     * key gives null.
     */
    public synchronized NSDictionary getValueDictionary(String key) 
    {
	NSDictionary dict = (NSDictionary)getValueObject(key);

	return dict;
    }
    
    /**
     * Returns whatever NSArray.getArray gives, or null when the key is missing; a non-array value
     * throws ClassCastException.
     */
    public synchronized NSObject[] getValueArray(String key) 
    {
	NSObject[] objs = null;
	NSArray arr = (NSArray)getValueObject(key);

        if (arr != null) {
            objs = arr.getArray();
        }

	return objs;
    }

    public synchronized String getValueString(String key) 
    {
	return getValueString(key, null);
    }

    /**
     * def is returned when no layer has the key, and each miss is logged.
     */
    public synchronized String getValueString(String key, String def) 
    {
	NSString str = (NSString)getValueObject(key);
	
	if (str != null) {
	    def = str.toString();
        } else {
            Hotspot.hotspotLog(TAG, "getValueString() key not found: " + key);
        }
	
	return def;
    }

    /**
     * With -1 as the fallback, a stored -1 cannot be told apart from a missing key; keyExists or
     * an explicit default separates the two.
     */
    public int getValueInteger(String key)
    {
	return getValueInteger(key, -1);
    }

    /**
     * Reads only the bundled client default and gives -1 when the key is absent there.
     */
    public synchronized int getValueIntegerDefault(String key)
    {
        NSNumber num = (NSNumber)getValueObjectDefault(key);
        return (num != null ? num.intValue() : -1);
    }
    
    /**
     * Any NSNumber kind is accepted and converted by intValue; a non-number throws
     * ClassCastException.
     */
    public synchronized int getValueInteger(String key, int def)
    {
	NSNumber num = (NSNumber)getValueObject(key);
	
	if (num != null) {
	    def = num.intValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueInteger() key not found: " + key);
        }
	
	return def;
    }

    /**
     * Same -1 fallback convention as getValueInteger, in long form.
     */
    public long getValueLong(String key)
    {
	return getValueLong(key, -1L);
    }
    
    public synchronized long getValueLong(String key, long def)
    {
	NSNumber num = (NSNumber)getValueObject(key);
	
	if (num != null) {
	    def = num.longValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueLong() key not found: " + key);
        }
	
	return def;
    }
    
    public synchronized double getValueDouble(String key)
    {
	return getValueDouble(key, -1.0);
    }

    /**
     * Any NSNumber kind is converted by doubleValue; a missing key returns def after a log line.
     */
    public synchronized double getValueDouble(String key, double def)
    {
	NSNumber n = (NSNumber)getValueObject(key);
	
	if (n != null) {
	    def = n.doubleValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueDouble() key not found: " + key);
        }

	return def;
    }

    public synchronized boolean getValueBoolean(String key)
    {
	return getValueBoolean(key, false);
    }

    /**
     * Any NSNumber kind is converted by boolValue; a non-number throws ClassCastException.
     */
    public synchronized boolean getValueBoolean(String key, boolean def) 
    {
	NSNumber n = (NSNumber)getValueObject(key);
	
	if (n != null) {
	    def = n.boolValue();
        } else {
            Hotspot.hotspotLog(TAG, "getValueBoolean() key not found: " + key);
        }

	return def;
    }

    /**
     * Drops every user value, whether settable or not, and writes an empty "default" section; a
     * write failure is logged while the in-memory policy stays cleared.
     */
    public synchronized void clearUserPolicy() {
        mUserPolicy = new NSDictionary();

        try {
            saveUserPolicy();
        } catch (Exception e) {
	    Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Removes only settable keys, and returns true once the file is rewritten even if the key was
     * not present. On a write failure the key is already gone from memory and false is returned.
     */
    public synchronized boolean removeValue(String key)
    {
        boolean success = false;
        if (isUserSettable(key)) {
            mUserPolicy.remove(key);
            try {
                saveUserPolicy();
                success = true;
            } catch (Exception e) { 
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }

        return success;
    }

    /**
     * Refuses keys outside the user-configurable list. The value is stored in memory before
     * saving, so a failed save returns false but the new value is still served until the next
     * reload.
     */
    public synchronized boolean setValueString(String key, String value)
    {
        boolean success = false;
        if (isUserSettable(key)) {
            mUserPolicy.put(key, value);
            try {
                saveUserPolicy();
                success = true;
            } catch (Exception e) { 
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }

        return success;
    }

    /**
     * NSDictionary.put wraps the Java value as a plist boolean; the rest of the flow matches
     * setValueString.
     */
    public synchronized boolean setValueBoolean(String key, boolean value)
    {
        boolean success = false;
        if (isUserSettable(key)) {
            mUserPolicy.put(key, new Boolean(value));
            try {
                saveUserPolicy();
                success = true;
            } catch (Exception e) { 
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }

        return success;
    }

    /**
     * Stored as a plist real; the rest of the flow matches setValueString, and getValueDouble
     * reads it back.
     */
    public synchronized boolean setValueDouble(String key, double value)
    {
        boolean success = false;
        if (isUserSettable(key)) {
            mUserPolicy.put(key, new Double(value));
            try {
                saveUserPolicy();
                success = true;
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }

        return success;
    }
                                   
    /**
     * Stored as a plist integer, so getValueInteger or getValueLong can read it back.
     */
    public synchronized boolean setValueInteger(String key, int value)
    {
        boolean success = false;
        if (isUserSettable(key)) {
            mUserPolicy.put(key, new Integer(value));
            try {
                saveUserPolicy();
                success = true;
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }

        return success;
    }

    /**
     * Stored as a plist integer; the rest of the flow matches setValueInteger.
     */
    public synchronized boolean setValueLong(String key, long value)
    {
        boolean success = false;
        if (isUserSettable(key)) {
            mUserPolicy.put(key, new Long(value));
            try {
                saveUserPolicy();
                success = true;
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        }

        return success;
    }

    /**
     * Path inside the subdirectory returned by getFileStreamPath; mOldPolicy chooses config.old
     * over config.
     */
    public String getConfigFileName()
    {
	return mOldPolicy
	    ? mContext.getFileStreamPath("ixvirio") + "/config.old"
	    : mContext.getFileStreamPath("ixvirio") + "/config";
    }

    /**
     * Creates the subdirectory on demand, since saving the user file needs it; a failed mkdirs is
     * only logged, so the error shows up at the later write.
     */
    public String getUserPolicyFileName()
    {
	File f = new File(mContext.getFileStreamPath("ixvirio").toString());
	
	if (!f.exists()) {
	    if (!f.mkdirs()) {
	        Hotspot.hotspotLog(TAG, 
	                           "failed to create directory: " + 
	                           f.toString());
	    }
	}

        return mContext.getFileStreamPath("ixvirio").toString() +
                                File.separator + USER_POLICY_FILE;

    }

    /**
     * Checks only that the file parses as some property list and returns false on any exception. A
     * dictionary root or any section is not required, so a file that passes here can still fail in
     * loadPolicy.
     */
    public static boolean testConfig(String configFile)
    {
	boolean ret = false;
	try {
	    NSObject root = PropertyListParser
		.parse(new File(configFile));
	    if (root != null) {
		ret = true;
	    } else {
		ret = false;
	    }
	} catch (Exception e) {
	    ret = false;
	}

	return ret;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; with nothing stored, the name is "default".
     */
    public String getPolicyName()
    {
	SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_BUNDLE, 
							     0);
	return sp.getString(SETTINGS_POLICY_NAME, DEFAULT_POLICY);
    }

    /**
     * commit writes synchronously before the refresh, so the new section is active for the next
     * lookup, and a name with no section falls back to "default". Only the config section is
     * chosen again; the client default section and the user policy stay as loaded until
     * reloadPolicy or loadPolicy runs.
     */
    public void setPolicyName(String name)
    {
	SharedPreferences sp = mContext.getSharedPreferences(SETTINGS_BUNDLE, 
							     0);
	SharedPreferences.Editor spe = sp.edit();
	
	spe.putString(SETTINGS_POLICY_NAME, name);
	
	spe.commit();

        refreshCurrentPolicy();
    }

}
