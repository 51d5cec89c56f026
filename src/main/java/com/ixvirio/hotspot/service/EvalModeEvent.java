/*
 * Maps eval-mode events to fixed integer codes and builds the title and description text shown for
 * each one. Most text is looked up through ResourceHelper by resource name, while the OS Wi-Fi
 * events that have no eval dialog use fixed English strings. A caller can turn a stored code back
 * into an event with fromValue, check isEnabled, and then get a title from getTitleString. The
 * description comes from the method that fits the event's family: connection, Wi-Fi on/off, black
 * hole, or login/blacklist/profile. The black hole methods also take an int code, which the two
 * private helpers turn into text.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/**
 * Eval mode events.
 */
public enum EvalModeEvent {
    /**
     * Code -1 has no case in any switch below, so it gets the "Unknown" title, a disabled flag and
     * each method's fallback description.
     */
    UNKNOWN(-1),

    /*
     * OS Wi-Fi events
     */
    OS_WIFI_ENABLED(0),
    OS_WIFI_DISABLED(1),
    AUTHENTICATING(2),
    CONNECTED(3),
    DISCONNECTED(4),
    OBTAINING_IPADDR(5),
    SCANNING(6),

    /*
     * OS Wi-Fi events that are not enabled for eval mode
     */
    BLOCKED(7),
    CAPTIVE_PORTAL_CHECK(8),
    CONNECTING(9),
    DISCONNECTING(10),
    FAILED(11),
    IDLE(12),
    SUSPENDED(13),
    VERIFYING_POOR_LINK(14),

    /*
     * Walled garden login and blacklisting events
     */
    LOGIN_STARTED(15),
    LOGIN_SUCCESSFUL(16),
    LOGIN_NONE_REQUIRED(17),
    LOGIN_NO_ACCOUNT(18),
    LOGIN_FAILED(19),
    LOGIN_NEED_TC_ACCEPT(20),
    BLACKLISTING_HS(21),
    BLACKLISTING_INM(22),

    /*
     * Black hole protection
     */
    BHA_STATE_CHANGE(23), // BHA state change event
    BHA_ACTION(24), // BHA action event
    
    /*
     * Profile DB update
     */
    PROFILE_DB_INIT_SUCCESS(25), // Initial creation of profile database succeeded
    PROFILE_DB_INIT_FAILURE(26), // Initial creation of profile database failed
    PROFILE_DB_UPDATE_PROGRESS(27), // Incremental update of profile database
    PROFILE_DB_UPDATE_FINSIHED(28), // Update of profile database finished
    PROFILE_DB_UPDATE_FAILURE(29); // Update of profile database failed

    /**
     * Numeric code of the event, which fromValue searches. The codes are unique; apart from
     * UNKNOWN they run from 0 to 29 in declaration order, so code 5 is OBTAINING_IPADDR.
     */
    int value;

    /**
     * Enum constructors run once per constant when the class loads, so each constant's code is
     * fixed by its declaration above.
     */
    EvalModeEvent(int value) {
        this.value = value;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches. An
     * unlisted code such as 30 or -2 returns null rather than UNKNOWN, so callers must check for
     * null before switching on the result.
     */
    public static EvalModeEvent fromValue(int value) {
        for (EvalModeEvent evtype : EvalModeEvent.values()) {
            if (evtype.value == value) {
                return evtype;
            }
        }
        return null;
    }

    /**
     * Return the int value of this enum
     */
    public int getValue() {
        // Returns the same code that fromValue accepts, so the two round-trip for every declared
        // constant.
        return value;
    }

    /**
     * Title string for an event without an SSID.
     */
    public static String getTitleString(Context context, EvalModeEvent type) {
        // Passes a null SSID, so it must not be used for BLACKLISTING_HS or BLACKLISTING_INM,
        // whose titles call toString on the SSID.
        return getTitleString(context, type, null);
    }

    /**
     * Starts from "Unknown" and replaces it only when the switch has a case for the type. UNKNOWN
     * and the profile update events other than PROFILE_DB_INIT_SUCCESS keep the fallback. A null
     * type makes the switch throw NullPointerException.
     */
    public static String getTitleString(Context context, EvalModeEvent type, SSID ssid) {
        String title = "Unknown";

        switch (type) {
            case AUTHENTICATING:
                title = ResourceHelper.getString(context, "eval_system_title_authenticating");
                break;
            case OS_WIFI_ENABLED:
                title = ResourceHelper.getString(context, "eval_system_title_wifi_enabled");
                break;
            case CONNECTED:
                title = ResourceHelper.getString(context, "eval_system_title_connected");
                break;
            case DISCONNECTED:
                title = ResourceHelper.getString(context, "eval_system_title_disconnected");
                break;
            case OS_WIFI_DISABLED:
                title = ResourceHelper.getString(context, "eval_system_title_wifi_disabled");
                break;
            case OBTAINING_IPADDR:
                title = ResourceHelper.getString(context, "eval_system_title_obtaining_ipaddr");
                break;
            case SCANNING:
                title = ResourceHelper.getString(context, "eval_system_title_scanning");
                break;
            // These eight states have eval dialogs turned off in isEnabled, and their titles are
            // plain English labels rather than resource strings.
            case BLOCKED:
                title = "OS Wi-Fi: BLOCKED";
                break;
            case CAPTIVE_PORTAL_CHECK:
                title = "OS Wi-Fi: CAPTIVE_PORTAL_CHECK";
                break;
            case CONNECTING:
                title = "OS Wi-Fi: CONNECTING";
                break;
            case DISCONNECTING:
                title = "OS Wi-Fi: DISCONNECTING";
                break;
            case FAILED:
                title = "OS Wi-Fi: FAILED";
                break;
            case IDLE:
                title = "OS Wi-Fi: IDLE";
                break;
            case SUSPENDED:
                title = "OS Wi-Fi: SUSPENDED";
                break;
            case VERIFYING_POOR_LINK:
                title = "OS Wi-Fi: VERIFYING_POOR_LINK";
                break;
            // Walled Garden login attempts
            case LOGIN_STARTED:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_started");
                break;
            case LOGIN_SUCCESSFUL:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_successful");
                break;
            case LOGIN_NONE_REQUIRED:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_none_req");
                break;
            case LOGIN_NO_ACCOUNT:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_no_account");
                break;
            case LOGIN_FAILED:
                title = ResourceHelper.getString(context, "eval_hotspot_title_login_failed");
                break;
            case LOGIN_NEED_TC_ACCEPT:
                title = ResourceHelper.getString(context, "eval_hotspot_title_need_tc_accept");
                break;
            case BLACKLISTING_HS:
                // The title is the SSID text, a space, then the resource string; for an SSID
                // printing as "Cafe" it becomes "Cafe " plus the blacklist text. ssid must be
                // non-null here.
                title = ssid.toString() + " " + ResourceHelper.getString(context, "eval_hotspot_title_blacklist_hs");
                break;
            case BLACKLISTING_INM:
                title = ssid.toString() + " " + ResourceHelper.getString(context, "eval_hotspot_title_blacklist_inm");
                break;
            // Blackhole protection
            case BHA_STATE_CHANGE:
                // Both black hole events share one title; getBlackholeString supplies the text
                // that tells a state change from an action.
                title = ResourceHelper.getString(context, "eval_title_bha");
                break;
            case BHA_ACTION:
                title = ResourceHelper.getString(context, "eval_title_bha");
                break;
            case PROFILE_DB_INIT_SUCCESS:
                // Only the init-success profile event has a title; the other profile database
                // events fall through to "Unknown".
                title = ResourceHelper.getString(context, "eval_title_profile_action");
                break;
        }
        return title;
    }

    /**
     * Whether an eval mode dialog is enabled for the event.
     */
    public static boolean isEnabled(EvalModeEvent type) {
        // Starts as false, so any event not named in a case is reported as disabled. That covers
        // UNKNOWN and every profile database event except PROFILE_DB_INIT_SUCCESS.
        boolean retVal = false;
        switch (type) {
            case AUTHENTICATING:
            case OS_WIFI_ENABLED:
            case CONNECTED:
            case DISCONNECTED:
            case OS_WIFI_DISABLED:
            case OBTAINING_IPADDR:
            case SCANNING:
                retVal = true;
                break;
            case BLOCKED:
            case CAPTIVE_PORTAL_CHECK:
            case CONNECTING:
            case DISCONNECTING:
            case FAILED:
            case IDLE:
            case SUSPENDED:
            case VERIFYING_POOR_LINK:
                // These OS states are listed on purpose so that their disabled status is stated
                // rather than left to the default.
                retVal = false;
                break;
            case LOGIN_STARTED:
            case LOGIN_SUCCESSFUL:
            case LOGIN_NONE_REQUIRED:
            case LOGIN_NO_ACCOUNT:
            case LOGIN_FAILED:
            case LOGIN_NEED_TC_ACCEPT:
            case BLACKLISTING_HS:
            case BLACKLISTING_INM:
            case BHA_STATE_CHANGE:
            case BHA_ACTION:
            case PROFILE_DB_INIT_SUCCESS:
                retVal = true;
                break;
        }
        return retVal;
    }

    /**
     * Wi-Fi connect dialog description.
     * 
     * @param context Android Context
     */
    public static String getDescString(Context context, EvalModeEvent type, EvalModeReason reason) {
        // The reason is checked before the type. Switching to mobile ignores the type. Switching
        // to Wi-Fi and every other reason both give the disconnect text for DISCONNECTED. For any
        // other type, switching to Wi-Fi gives the switching text and other reasons give the
        // connect text. For example, CONNECTED with REASON_SWITCHING_TO_MOBILE gives the mobile
        // decision text. A null reason throws on equals.
        String desc = "Unsupported event";

        // With REASON_SWITCHING_TO_WIFI, DISCONNECTED still gets the plain disconnect text instead
        // of the switching decision.
        if (reason.equals(EvalModeReason.REASON_SWITCHING_TO_WIFI)) {
            if (type.equals(EvalModeEvent.DISCONNECTED)) {
                desc = ResourceHelper.getString(context, "eval_desc_android_disconnect");
            }
            else {
                desc = ResourceHelper.getString(context, "eval_decision_switching_to_wifi");
            }
        }
        else if (reason.equals(EvalModeReason.REASON_SWITCHING_TO_MOBILE)) {
            desc = ResourceHelper.getString(context, "eval_decision_switching_to_mobile");
        }
        else {
            if (type.equals(EvalModeEvent.DISCONNECTED)) {
                desc = ResourceHelper.getString(context, "eval_desc_android_disconnect");
            }
            else {
                desc = ResourceHelper.getString(context, "eval_desc_android_connect");
            }
        }
        return desc;
    }

    /**
     * Wi-Fi On/Off dialog description.
     * 
     * @param context Android Context
     */
    public static String getWifiOnOffDescString(Context context, EvalModeEvent type,
            boolean actionFromWrc) {
        // Only OS_WIFI_ENABLED and OS_WIFI_DISABLED are handled; actionFromWrc picks the resource
        // key ending in _wrc. Other types return the fallback text.
        String desc = "Unknown WifiOnOff event";

        switch (type) {
            case OS_WIFI_ENABLED:
                if (actionFromWrc) {
                    desc = ResourceHelper.getString(context, "eval_desc_android_enable_wrc");
                }
                else {
                    desc = ResourceHelper.getString(context, "eval_desc_android_enable");
                }
                break;
            case OS_WIFI_DISABLED:
                if (actionFromWrc) {
                    desc = ResourceHelper.getString(context, "eval_desc_android_disable_wrc");
                }
                else {
                    desc = ResourceHelper.getString(context, "eval_desc_android_disable");
                }
                break;
        }
        return desc;
    }

    /**
     * BHP dialog descriptions for BHP events.
     * 
     * @param context Android Context
     */
    public static String getBlackholeString(Context context, EvalModeEvent type, int value) {
        // The same int means different things by type: a state code for BHA_STATE_CHANGE and an
        // action code for BHA_ACTION. Other types ignore it and get the fallback.
        String desc = "Unknown BHP event";

        switch (type) {
            case BHA_STATE_CHANGE:
                desc = getBhaStateChangeDesc(context, value);
                break;
            case BHA_ACTION:
                desc = getBhaActionDesc(context, value);
                break;
        }
        return desc;
    }

    /**
     * descriptions for login and blacklist events.
     * 
     * @param context Android Context
     */
    public static String getUniqueDesc(Context context, EvalModeEvent type) {
        // Covers the login, blacklist and profile-init-success events. OS Wi-Fi and black hole
        // events return "Unsupported event", since their text comes from the other description
        // methods.
        String desc = "Unsupported event";

        switch (type) {
            // Walled Garden login attempts
            case LOGIN_STARTED:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_started");
                break;
            case LOGIN_SUCCESSFUL:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_successful");
                break;
            case LOGIN_NONE_REQUIRED:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_none_req");
                break;
            case LOGIN_NO_ACCOUNT:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_no_account");
                break;
            case LOGIN_FAILED:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_login_failed");
                break;
            case LOGIN_NEED_TC_ACCEPT:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_need_tc_accept");
                break;
            case BLACKLISTING_HS:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_blacklist_hs");
                break;
            case BLACKLISTING_INM:
                desc = ResourceHelper.getString(context, "eval_hotspot_desc_blacklist_inm");
                break;
            case PROFILE_DB_INIT_SUCCESS:
                desc = ResourceHelper.getString(context, "eval_desc_profile_init_success");
                break;
        }
        return desc;
    }

    /**
     * BHP dialog BHP action description
     * 
     * @param context Android Context
     */
    private static String getBhaActionDesc(Context context, int action) {
        // Action codes 0 to 7 each map to one resource key; for example, 4 gives the
        // disconnect-and-remember text. Any other code returns "Unknown BHA action".
        String desc = "Unknown BHA action";
        switch (action) {
            case 0:
                desc = ResourceHelper.getString(context, "eval_desc_bha_dismissed");
                break;
            case 1:
                desc = ResourceHelper.getString(context, "eval_desc_bha_ignore");
                break;
            case 2:
                desc = ResourceHelper.getString(context, "eval_desc_bha_disconnect");
                break;
            case 3:
                desc = ResourceHelper.getString(context, "eval_desc_bha_ignore_remember");
                break;
            case 4:
                desc = ResourceHelper.getString(context, "eval_desc_bha_disconnect_remember");
                break;
            case 5:
                desc = ResourceHelper.getString(context, "eval_desc_bha_bha_ignore");
                break;
            case 6:
                desc = ResourceHelper.getString(context, "eval_desc_bha_traffic_sufficient");
                break;
            case 7:
                desc = ResourceHelper.getString(context, "eval_desc_bha_traffic_insufficient");
                break;
        }
        return desc;
    }

    /**
     * BHP dialog BHP state description
     * 
     * @param context Android Context
     */
    private static String getBhaStateChangeDesc(Context context, int state) {
        // State codes 0 to 4 each map to one resource key; for example, 2 gives the
        // measuring-traffic text. A code such as 5 or -1 returns "Unknown BHA state".
        String desc = "Unknown BHA state";
        switch (state) {
            case 0:
                desc = ResourceHelper.getString(context, "eval_desc_bha_inactive");
                break;
            case 1:
                desc = ResourceHelper.getString(context, "eval_desc_bha_idle");
                break;
            case 2:
                desc = ResourceHelper.getString(context, "eval_desc_bha_measuringtraffic");
                break;
            case 3:
                desc = ResourceHelper.getString(context, "eval_desc_bha_warninguser");
                break;
            case 4:
                desc = ResourceHelper.getString(context, "eval_desc_bha_active");
                break;
        }
        return desc;
    }
}
