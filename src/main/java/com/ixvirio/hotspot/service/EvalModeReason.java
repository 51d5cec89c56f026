/*
 * Defines sixteen evaluation-mode reason codes and static lookups that turn a reason into display
 * text, a decision string or a network category. Each constant carries a fixed integer value, and
 * fromValue turns such a value back into its constant. getReasonForModeAndLte picks one of six
 * text tables from the LTE flag and the connectivity preference. Each table, like
 * getDecisionString, resolves a string-resource key through ResourceHelper with the supplied
 * Context. getNetworkValueType and getNetworkType sort reasons into the same three groups, one as
 * an integer and one as a label. No state is kept beyond each constant's value.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

/*
 * Enumeration for the reasons hotspot is in evaluation mode (or not).
 * 
 */
public enum EvalModeReason {
	/**
	 * REASON_UNKNOWN has no case in any switch below, so each lookup returns its default for it:
	 * "Unknown" text, -1 from getNetworkValueType and "Unknown" from getNetworkType. Its value of
	 * -1 keeps every code one less than the constant's ordinal (REASON_SKIPPED is ordinal 15,
	 * value 14).
	 */
	REASON_UNKNOWN(-1), 
	REASON_RUNNING(0),										// Hotspot is running but evaluation is not in progress
	REASON_NO_MANAGED(1), 									// No managed wifi or mobile available
	REASON_MANAGED_MOBILE(2),								// Managed mobile available
	REASON_BOTH_BAD_MOBILE(3),								// Both wifi and mobile are bad, evaluating mobile
	REASON_SWITCHING_TO_WIFI(4),							// Managed wifi available, switching to wifi
	REASON_SUPPRESSED_MOBILE(5),							// Mobile suppressed
	REASON_UNMANAGED(6), 									// Unmanaged wifi network
	REASON_MANUALLY_SELECTED(7),							// User manually selected SSID (though we may still be using a Wifi or Mobile network)
	REASON_MANAGED_WIFI(8),									// Managed wifi available
	REASON_BOTH_BAD_WIFI(9),								// Both wifi and mobile are bad, evaluating wifi
	REASON_SWITCHING_TO_MOBILE(10),							// Managed mobile available, switching to mobile
	REASON_SUPPRESSED_WIFI(11),								// Wifi suppressed
	REASON_LOGGING_IN(12), 									// Logging in to network
	REASON_MOTION_DETECTION(13),							// Running motion detection
	REASON_SKIPPED(14); 									// Evaluation was skipped
	
	/**
	 * Log tag, used in this enum only by getReasonForModeAndLte.
	 */
	private static final String TAG = "EvalModeReason";
	
	/**
	 * Integer code for the constant, set once by the constructor and matched by fromValue. Because
	 * it is read through getValue rather than ordinal, reordering the constants does not change
	 * any code.
	 */
	int value;
	EvalModeReason(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Linear scan over all sixteen constants comparing getValue; the codes are distinct, so at
	 * most one matches. Example: fromValue(-1) returns REASON_UNKNOWN, fromValue(8) returns
	 * REASON_MANAGED_WIFI, and fromValue(15) matches nothing and returns null. A null result must
	 * be checked before it reaches the lookups below, whose switch on a null reason throws
	 * NullPointerException.
	 */
	public static EvalModeReason fromValue(int value) {
		for (EvalModeReason em : values())
			if (em.getValue() == value)
				return em;
		return null;
	}
	
	/**
	 * isLte selects the LTE or non-LTE family, then connPref selects prefer-wifi (0.25), balanced
	 * (0.5) or prefer-mobile (0.75) within it. The comparisons are exact double equality, so only
	 * those three values match. For example, 0.5 with isLte false yields
	 * getReasonForNonLteBalanced(context, reason), while 0.6 yields "Error: Unknown value of 0.6
	 * for connectivity preference" without looking at reason at all.
	 */
	public static String getReasonForModeAndLte(Context context, EvalModeReason reason, double connPref, boolean isLte) {
		// Logs the inputs before dispatch. Concatenation prints a null reason as "null" here; the
		// chosen table, if any, then throws when it switches on it.
		Hotspot.hotspotLog(TAG, "getReasonForModeAndLte: reason = " + reason + " connPref = " + connPref + " isLte = " + isLte);
		// Both error branches build the same message, so an unmatched preference reads the same
		// whether isLte is set or not.
		return (isLte ?
				connPref == 0.25 ? getReasonForLtePreferWifi(context, reason) :
					connPref == 0.5 ? getReasonForLteBalanced(context, reason) :
						connPref == 0.75 ? getReasonForLtePreferMobile(context, reason) :
							"Error: Unknown value of " + connPref + " for connectivity preference"
				:
				connPref == 0.25 ? getReasonForNonLtePreferWifi(context, reason) :
					connPref == 0.5 ? getReasonForNonLteBalanced(context, reason) :
						connPref == 0.75 ? getReasonForNonLtePreferMobile(context, reason) :
							"Error: Unknown value of " + connPref + " for connectivity preference"
				);
	}
	
	/**
	 * LTE prefer-wifi table, reached for connPref 0.25 with isLte true. Mode-specific reasons use
	 * eval_lte_pw_ keys. REASON_RUNNING, both suppressed reasons, REASON_MOTION_DETECTION and
	 * REASON_SKIPPED use keys shared with all five other tables, so changing one of those keys
	 * changes the text in every mode.
	 */
	public static String getReasonForLtePreferWifi(Context context, EvalModeReason reason) {
		String disp;
		
		// A null reason throws NullPointerException here; REASON_UNKNOWN, or any constant added
		// without a case, reaches default.
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_lte_pw_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_pw_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_pw_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_pw_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_lte_pw_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_lte_pw_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_pw_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_pw_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_pw_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_lte_pw_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_reason_skipped");
			break;
		default:
			// Returned as a literal rather than through ResourceHelper, so it never depends on the
			// Context.
			disp = "Unknown";
			break;
		}
	
		return disp;
	}
	
	/**
	 * LTE balanced table (connPref 0.5, isLte true). It has the same case layout as the
	 * prefer-wifi table, with eval_lte_b_ keys for mode-specific reasons and the shared keys
	 * unchanged. A constant added to the enum needs a case here and in each other table, or it
	 * falls to "Unknown".
	 */
	public static String getReasonForLteBalanced(Context context, EvalModeReason reason) {
		String disp;
		
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_lte_b_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_b_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_b_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_b_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_lte_b_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_lte_b_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_b_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_b_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_b_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_lte_b_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_reason_skipped");
			break;
		default:
			disp = "Unknown";
			break;
		}
		
		return disp;
	}
	
	/**
	 * LTE prefer-mobile table (connPref 0.75, isLte true), using eval_lte_pm_ keys for
	 * mode-specific reasons and the shared keys for the rest.
	 */
	public static String getReasonForLtePreferMobile(Context context, EvalModeReason reason) {
		String disp;
		
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_lte_pm_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_pm_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_pm_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_pm_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_lte_pm_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_lte_pm_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_pm_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_lte_pm_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_lte_pm_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_lte_pm_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_reason_skipped");
			break;
		default:
			disp = "Unknown";
			break;
		}
		
		return disp;
	}
	
	/**
	 * Non-LTE prefer-wifi table (connPref 0.25, isLte false). Its keys differ from the LTE version
	 * only by the eval_nonlte_ prefix; e.g. REASON_NO_MANAGED resolves eval_nonlte_pw_no_managed
	 * instead of eval_lte_pw_no_managed.
	 */
	public static String getReasonForNonLtePreferWifi(Context context, EvalModeReason reason) {
		String disp;
		
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_nonlte_pw_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_reason_skipped");
			break;
		default:
			disp = "Unknown";
			break;
		}
		
		return disp;
	}
	
	/**
	 * Non-LTE balanced table (connPref 0.5, isLte false), with eval_nonlte_b_ keys for
	 * mode-specific reasons.
	 */
	public static String getReasonForNonLteBalanced(Context context, EvalModeReason reason) {
		String disp;
		
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_nonlte_b_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_reason_skipped");
			break;
		default:
			disp = "Unknown";
			break;
		}
		
		return disp;
	}
	
	/**
	 * Non-LTE prefer-mobile table (connPref 0.75, isLte false), with eval_nonlte_pm_ keys. Like
	 * the other five tables, it returns "Unknown" for REASON_UNKNOWN.
	 */
	public static String getReasonForNonLtePreferMobile(Context context, EvalModeReason reason) {
		String disp;
		
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_nonlte_pm_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_reason_skipped");
			break;
		default:
			disp = "Unknown";
			break;
		}
		
		return disp;
	}
	
	/**
	 * Decision text independent of LTE and connectivity preference, and not called by
	 * getReasonForModeAndLte. Every listed reason has its own eval_decision_ key, including the
	 * ones that share a key across the six tables above, so suppressed, motion and skipped reasons
	 * get distinct text here.
	 */
	public static String getDecisionString(Context context, EvalModeReason reason) {
		String disp;
			
		switch (reason) {
		case REASON_RUNNING:
			disp = ResourceHelper.getString(context, "eval_decision_running");
			break;
		case REASON_NO_MANAGED:
			disp = ResourceHelper.getString(context, "eval_decision_no_managed");
			break;
		case REASON_MANAGED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_decision_managed_mobile");
			break;
		case REASON_BOTH_BAD_MOBILE:
			disp = ResourceHelper.getString(context, "eval_decision_both_bad_mobile");
			break;
		case REASON_SWITCHING_TO_WIFI:
			disp = ResourceHelper.getString(context, "eval_decision_switching_to_wifi");
			break;
		case REASON_SUPPRESSED_MOBILE:
			disp = ResourceHelper.getString(context, "eval_decision_suppressed_mobile");
			break;
		case REASON_UNMANAGED:
			disp = ResourceHelper.getString(context, "eval_decision_unmanaged");
			break;
		case REASON_MANUALLY_SELECTED:
			disp = ResourceHelper.getString(context, "eval_decision_manually_selected");
			break;
		case REASON_MANAGED_WIFI:
			disp = ResourceHelper.getString(context, "eval_decision_managed_wifi");
			break;
		case REASON_BOTH_BAD_WIFI:
			disp = ResourceHelper.getString(context, "eval_decision_both_bad_wifi");
			break;
		case REASON_SWITCHING_TO_MOBILE:
			disp = ResourceHelper.getString(context, "eval_decision_switching_to_mobile");
			break;
		case REASON_SUPPRESSED_WIFI:
			disp = ResourceHelper.getString(context, "eval_decision_suppressed_wifi");
			break;
		case REASON_LOGGING_IN:
			disp = ResourceHelper.getString(context, "eval_decision_logging_in");
			break;
		case REASON_MOTION_DETECTION:
			disp = ResourceHelper.getString(context, "eval_decision_motion_detection");
			break;
		case REASON_SKIPPED:
			disp = ResourceHelper.getString(context, "eval_decision_skipped");
			break;
		default:
			disp = "Unknown";
			break;
		}
		
		return disp;
	}
	
	// 0 = wifi, 1 = any, 2 = mobile, -1 = unknown
	public static int getNetworkValueType(EvalModeReason reason) {
		// Starts at -1 so a reason without a case, such as REASON_UNKNOWN, keeps the unknown code
		// through the empty default. By value, codes 1 to 5, 13 and 14 map to 2, codes 6 to 12 map
		// to 0, and REASON_RUNNING (0) alone maps to 1. For example, REASON_SWITCHING_TO_WIFI (4)
		// gives 2.
		int valueType = -1;
		
		// Must stay in step with getNetworkType: 0, 1, 2 and -1 here pair with "WiFi", "Any",
		// "Mobile" and "Unknown" there for the same reason.
		switch (reason) {
		case REASON_RUNNING:
			valueType = 1;
			break;
		case REASON_NO_MANAGED:
			valueType = 2;
			break;
		case REASON_MANAGED_MOBILE:
			valueType = 2;
			break;
		case REASON_BOTH_BAD_MOBILE:
			valueType = 2;
			break;
		case REASON_SWITCHING_TO_WIFI:
			valueType = 2;
			break;
		case REASON_SUPPRESSED_MOBILE:
			valueType = 2;
			break;
		case REASON_UNMANAGED:
			valueType = 0;
			break;
		case REASON_MANUALLY_SELECTED:
			valueType = 0;
			break;
		case REASON_MANAGED_WIFI:
			valueType = 0;
			break;
		case REASON_BOTH_BAD_WIFI:
			valueType = 0;
			break;
		case REASON_SWITCHING_TO_MOBILE:
			valueType = 0;
			break;
		case REASON_SUPPRESSED_WIFI:
			valueType = 0;
			break;
		case REASON_LOGGING_IN:
			valueType = 0;
			break;
		case REASON_MOTION_DETECTION:
			valueType = 2;
			break;
		case REASON_SKIPPED:
			valueType = 2;
			break;
		default:
			break;
		}
		
		return valueType;
	}
	
	/**
	 * String form of getNetworkValueType with the same grouping; e.g. REASON_LOGGING_IN gives
	 * "WiFi" where that method gives 0. The labels are literals, not resources, so they do not
	 * vary with the Context.
	 */
	public static String getNetworkType(EvalModeReason reason) {
		String networkType;
		
		switch (reason) {
		case REASON_RUNNING:
			networkType = "Any";
			break;
		case REASON_NO_MANAGED:
			networkType = "Mobile";
			break;
		case REASON_MANAGED_MOBILE:
			networkType = "Mobile";
			break;
		case REASON_BOTH_BAD_MOBILE:
			networkType = "Mobile";
			break;
		case REASON_SWITCHING_TO_WIFI:
			networkType = "Mobile";
			break;
		case REASON_SUPPRESSED_MOBILE:
			networkType = "Mobile";
			break;
		case REASON_UNMANAGED:
			networkType = "WiFi";
			break;
		case REASON_MANUALLY_SELECTED:
			networkType = "WiFi";
			break;
		case REASON_MANAGED_WIFI:
			networkType = "WiFi";
			break;
		case REASON_BOTH_BAD_WIFI:
			networkType = "WiFi";
			break;
		case REASON_SWITCHING_TO_MOBILE:
			networkType = "WiFi";
			break;
		case REASON_SUPPRESSED_WIFI:
			networkType = "WiFi";
			break;
		case REASON_LOGGING_IN:
			networkType = "WiFi";
			break;
		case REASON_MOTION_DETECTION:
			networkType = "Mobile";
			break;
		case REASON_SKIPPED:
			networkType = "Mobile";
			break;
		default:
			// Unlike getNetworkValueType, the fallback is set in default rather than at the
			// declaration; both methods reach it for REASON_UNKNOWN.
			networkType = "Unknown";
			break;
		}
		
		return networkType;
	}
}
