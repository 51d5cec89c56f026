/*
 * Reads usage-summary choices from a private shared preferences file through the application
 * context taken from the HotspotService singleton. It also decides from the hotspot policy whether
 * summary notifications are on.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * This class is used to allow for global access to the usage summary preferences.
 */
public class UsageSummary{

	public static final String SETTINGS_BUNDLE = "usagesummarysettings";
	public static final String KEY_USAGE_SUMMARY_NONE = "usage_summary_none";
	public static final String KEY_USAGE_SUMMARY_DAILY = "usage_summary_daily";
	public static final String KEY_USAGE_SUMMARY_WEEKLY = "usage_summary_weekly";
	public static final String KEY_USAGE_SUMMARY_MONTHLY = "usage_summary_monthly";

	private static final String TAG = "UsageSummary";

	/**
	 * Initialized once when the class loads, so HotspotService must already have an instance with
	 * a context before any method here is first used.
	 */
	private static final Context appCtx = HotspotService.getInstance().getContext();

	public static boolean getNoneEnabled(){
		SharedPreferences prefs = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_USAGE_SUMMARY_NONE, false);
	}

	public static boolean getDailyEnabled(){
		SharedPreferences prefs = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return prefs.getBoolean( KEY_USAGE_SUMMARY_DAILY, false);
	}

	public static boolean getWeeklyEnabled(){
		SharedPreferences prefs = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		return prefs.getBoolean( KEY_USAGE_SUMMARY_WEEKLY, false);
	}

	public static boolean getMonthlyEnabled(){
		SharedPreferences prefs = appCtx.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		// Monthly is the only choice that defaults to true when it has never been stored.
		return prefs.getBoolean( KEY_USAGE_SUMMARY_MONTHLY, true);
	}

	public static boolean isFeatureEnabled( Context appCtx ){
		HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();

		boolean enabled = false;

		// When the policy lets the user set this option, the feature counts as enabled; otherwise
		// the policy's own boolean value decides.
		if( policy.isUserSettable("summary-notifications-enabled"))
		{
			// Assume enabled
			enabled = true;
		} else {
			enabled = policy.getValueBoolean("summary-notifications-enabled");
		}

		Hotspot.hotspotLog(TAG, Log.INFO, "featureEnabled: Summary Notifications: " + enabled );
		return enabled;
	}
}
