/*
 * Turns the Wi-Fi radio on or off in response to triggers such as screen unlock, power events,
 * weak or lost cell signal, roaming, location history, enterprise control and blackhole avoidance.
 * Each trigger is gated by a bit in the policy value "radio-control-enable-disable". Enable
 * requests go through triggerEnableWifi(int, boolean), which applies policy, terms, back-off,
 * airplane and access-point checks before a static helper calls WiFiManager. Back-off deadlines,
 * scan budgets, alarm flags and enable/disable marks persist in the "hotspotservice" preferences.
 * The pending trigger type stays in "radio-control" preferences until wifiConnected or a disable
 * consumes it. Periodic checks run through HotspotScheduler and arm one poor-signal AlarmManager
 * broadcast.
 */
package com.ixvirio.hotspot.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.text.format.Formatter;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Per-trigger counts, per-connection counts and the RSSI window are held in memory on this
 * instance. Anything that must outlive the process is written to SharedPreferences, with a
 * synchronous commit() right after each change.
 */
public class HotspotRadioControl {

	private static final String TAG = "HotspotRadioControl";

	/**
	 * The owning service. Every instance method reads policy, preferences, the scheduler or system
	 * services through it, so it must be non-null before any method is called.
	 */
	private HotspotService mHotspotService = null;

	/**
	 * Name of the separate preferences file that holds only the pending trigger type. All other
	 * persisted state in this class goes to the "hotspotservice" file.
	 */
	private static final String SETTINGS_BUNDLE = "radio-control";
	private static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
	/**
	 * Keys for the persisted RSSI window. restoreRssiRange reads them back with 1 as the default
	 * for both ends.
	 */
	private static final String RSSI_MIN = "rssi-min";
	private static final String RSSI_MAX = "rssi-max";
	/**
	 * Keys for scan budgets. Each getter returns -1 when its key is absent, and -1 is also what
	 * the cancel and reset methods store, so -1 always means no budget is active.
	 */
	private static final String SCREEN_UNLOCK_SCANS = "screen-unlock-scans";
	private static final String EXTERNAL_TRIGGER_SCANS = "external-trigger-scans";
	private static final String INITIAL_EXTERNAL_TRIGGER_SCANS = "initial-external-trigger-scans";
	private static final String POWER_DISCONNECT_SCANS = "power-disconnect-scans";
	private static final String RADIO_CONTROL_SCANS = "radio-control-scans";

	/**
	 * Booleans recorded around charger events. Both read back as false until they are written.
	 */
	private static final String WIFI_ENABLED_AT_POWER_EVENT = "wifi-enabled-at-power-event";
	private static final String WIFI_DISABLED_AT_POWER_EVENT = "wifi-disabled-at-power-event";

	/**
	 * These four keys hold absolute wall-clock deadlines in milliseconds. Each is the scheduler's
	 * base time plus a policy period given in minutes. A missing key or a deadline already in the
	 * past means the window is closed.
	 */
	private static final String WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF =
		"HOTSPOTRADIOCONTROL_WIFI_DISABLED_TIMEOUT_UNTIL_TS";
	private static final String WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF =
		"HOTSPOTRADIOCONTROL_WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS";
	private static final String WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF =
		"HOTSPOTRADIOCONTROL_WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS";
	private static final String WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF =
		"HOTSPOTRADIOCONTROL_WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS";

	/**
	 * Broadcast action of the single poor-signal alarm. Its "type" extra carries
	 * TRIGGER_NO_COVERAGE, TRIGGER_LOW_SIGNAL_3G or TRIGGER_LOW_SIGNAL_4G.
	 */
	public static final String POOR_SIGNAL_ALARM =
		"com.ixvirio.hotspot.RADIO_CONTROL_POOR_SIGNAL_ALARM";

	/**
	 * Key in the "radio-control" file for the trigger whose Wi-Fi enable succeeded. wifiConnected
	 * reads it and removes it once reported; a successful disable also removes it.
	 */
	private static final String SETTINGS_TRIGGER_TYPE = "trigger-type";

	/**
	 * Bits of the policy value "radio-control-enable-disable", each tested with a bitwise AND. For
	 * example, a value of 36 (32 + 4) turns on only the signal-strength and roaming checks.
	 */
	private static final int RADIO_CONTROL_STATE_OUT_SERVICE_FLAG = 1;
	private static final int RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG = 2;
	private static final int RADIO_CONTROL_ROAMING_CHECK_FLAG = 4;
	private static final int RADIO_CONTROL_USER_DISABLING_CHECK_FLAG = 8;
	private static final int RADIO_CONTROL_USB_CHARGER_CHECK_FLAG = 16;
	private static final int RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG = 32;
	private static final int RADIO_CONTROL_LOCATION_HISTORY_FLAG = 64;
	private static final int RADIO_CONTROL_ENTERPRISE_FLAG = 128;
	/**
	 * isCellService compares this for equality with the LteRsrp extra and treats a match as having
	 * no cell service.
	 */
	private static final int RADIO_CONTROL_LTE_OUT_OF_COVERAGE = Integer.MAX_VALUE;

	/**
	 * Stores the trigger type of the last enterprise-driven disable. setLastDisableType writes it,
	 * and the no-argument triggerEnableWifi removes it after it re-enables Wi-Fi.
	 */
	private static final String SETTINGS_ENABLE_TRIGGER_TYPE = "enable-trigger-type";

	/**
	 * Flags that record whether the app enabled or disabled Wi-Fi, or the user disabled it.
	 * triggerExternalEnableWifi refuses to act when Wi-Fi is on but the app-enabled flag is false.
	 */
	private static final String SETTINGS_WIFI_APPLICATION_ENABLED = "wifi-app-enabled";
	private static final String SETTINGS_WIFI_APPLICATION_DISABLED = "wifi-app-disabled";
	private static final String SETTINGS_WIFI_USER_DISABLED = "wifi-user-disabled";
	/**
	 * True while a poor-signal alarm is pending. setCoverageAlarm arms no new alarm until
	 * signalLowAlarmTriggered or onShutDown clears this flag.
	 */
	private static final String SETTINGS_SIGNAL_POOR_ALARM = "signal-poor-alarm";

	/**
	 * Trigger codes. Each value is also the index of its display name in TRIGGER_TYPE_NAME.
	 */
	public static final int TRIGGER_USER_ACTIVITY = 1;
	public static final int TRIGGER_POWER = 2;
	public static final int TRIGGER_NO_COVERAGE = 3;
	public static final int TRIGGER_LOW_SIGNAL_3G = 4;
	public static final int TRIGGER_LOW_SIGNAL_4G = 5;
	public static final int TRIGGER_ROAMING = 6;
	public static final int TRIGGER_LOCATION = 7;
	public static final int TRIGGER_REBOOT = 8;
	public static final int TRIGGER_BLACKHOLE_AVOIDANCE = 9;
	public static final int TRIGGER_ENTERPRISE = 10;
	public static final int TRIGGER_OTHER = 11;
	/**
	 * Indexed by trigger code, so entry 0 ("User") has no matching constant and entry 11 matches
	 * TRIGGER_OTHER. nameForTrigger bounds-checks the index before reading.
	 */
	public static final String TRIGGER_TYPE_NAME[] =
	    {
		"User",
		"User Activity",
		"Power",
		"No Coverage",
		"Low Signal 3G",
		"Low Signal 4G",
		"Roaming",
		"Location",
		"Reboot",
		"Blackhole Avoidance",
		"Enterprise",
		"Other"
	    };

	/**
	 * The observed RSSI window. Both ends start at 1, and updateRssiRange widens the window but
	 * never lets it grow wider than 75.
	 */
	private int mRssiMin = 1;
	private int mRssiMax = 1;

	/**
	 * Class names of the system Wi-Fi settings screens that isForegroundActivityWifiSettings
	 * matches against.
	 */
	private static final String WIFI_SETTINGS_ACTIVITY_CLASS_2X =
		"com.android.settings.wifi.WifiSettings";
	private static final String WIFI_SETTINGS_ACTIVITY_CLASS_4X =
		"com.android.settings.SubSettings";

	// has the radio control service requested that we report back on scanning
	// being turned on?
	private static boolean mExternalTriggerNeedsScanningResponse =
		false;

	// has the radio control service requested that we report back on connecting
	// to an AP
	private static boolean mExternalTriggerNeedsConnectingResponse =
		false;

	// counts, etc. used by the monitor activity
	private int mLastTriggerType = 0;
	private int mLastConnectionType = 0;
	/**
	 * Both tables are keyed by trigger code. mTriggerCounts counts requests that passed every gate
	 * in triggerEnableWifi; mConnectionCounts counts those whose enable succeeded. Both live in
	 * memory only and are emptied by resetStatistics.
	 */
	private Hashtable<Integer, Integer> mTriggerCounts =
	    new Hashtable<Integer, Integer>(7);
	private Hashtable<Integer, Integer> mConnectionCounts =
	    new Hashtable<Integer, Integer>(7);
	/**
	 * These counters change only through their setters and resetStatistics; no other method in
	 * this class increments them.
	 */
	private int mWifiDisabledByAppCount = 0;
	private int mWifiDisabledByUserCount = 0;
	private int mWifiEnabledByAppCount = 0;
	private int mWifiEnabledByUserCount = 0;

	/**
	 * Receives counter increments, named by short keys, for enable, disable and connect events per
	 * trigger.
	 */
	private AnalyticsReporter mAnalyticsReporter = null;

	/**
	 * Only stores references and creates the scheduler helper. No preferences or policy are read
	 * until a method is called.
	 */
	public HotspotRadioControl(HotspotService hotspotService, AnalyticsReporter analyticsReporter) {
		mRadioControlScheduledTask = new SchedulerForRadioControl(false);
		mHotspotService = hotspotService;
		mAnalyticsReporter = analyticsReporter;
	}

	/*
	 * Check whether the radio control feature is on.
	 */
	public boolean isRadioControlOn() {
		// Radio control is on only if the policy mask has some bit set and the user preference,
		// which defaults to true, has not been set to false. A mask of 0 keeps the feature off
		// whatever the user chose.
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		boolean result = false;
		if (policy != 0) {
			SharedPreferences settings =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			result = settings.getBoolean(SETTINGS_RADIO_CONTROL, true);
		}
		return result;
	}

	/*
	 * Enable/disable the radio control feature
	 */
	public boolean turnRadioControl(boolean on) {
		boolean result = false;
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		// Turning off is always honoured. Turning on is refused when the policy mask is 0; in that
		// case the method returns false without touching the preference. The preference is
		// committed before setRadioControl runs, so isRadioControlOn already agrees with the new
		// state.
		if (!on || policy != 0) {
			SharedPreferences settings =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor preferenceEditor = settings.edit();
			preferenceEditor.putBoolean(SETTINGS_RADIO_CONTROL, on);
			preferenceEditor.commit();
			result = setRadioControl(on);
		}
		return result;
	}

	public int getRssiMin() {
		return mRssiMin;
	}

	public void setRssiMin(int v) {
		mRssiMin = v;
	}

	public int getRssiMax() {
		return mRssiMax;
	}

	public void setRssiMax(int v) {
		mRssiMax = v;
	}

	/*
	 * convert a trigger value to a trigger name
	 */
	public String nameForTrigger(int triggerType) {
		String name = "";
		// Out-of-range codes, including negative ones, yield an empty string instead of throwing.
		if (triggerType >= 0 && triggerType < TRIGGER_TYPE_NAME.length) {
			name = TRIGGER_TYPE_NAME[triggerType];
		}
		return name;
	}

	/*
	 * Schedule or cancel the radio control service
	 */
	public boolean setRadioControl(boolean turnOn) {
		boolean result = false;
		// Turning on can queue up to two tasks. The location-history Wi-Fi enabler is queued only
		// when none is queued yet, the device is in neither airplane nor access-point mode,
		// auto-connect is on, passive mode is off and the battery is not below threshold. The
		// periodic signal check is queued when any of its flags is set. Both branches return true.
		if (turnOn) {
			// schedule task to enable wifi when in proximity
			if (isRadioControlLocationHistoryEnabled() &&
			    !mHotspotService.getHotspotScheduler().scheduleItemExists(
				    HotspotConnectionHistory.WifiEnablerTask.TYPE) &&
			    !isAirplaneMode(mHotspotService) &&
			    !isAPMode(mHotspotService) &&
			    mHotspotService.autoConnectEnabled() &&
			    !mHotspotService.passiveMode() &&
			    !belowNecessaryBatteryLevel()) {
				HotspotConnectionHistory connHistory =
					mHotspotService.getHotspotConnectionHistory();
				// The history must exist, be enabled and hold entries, because the enabler task
				// computes its next run time from it.
				if (connHistory != null && !connHistory.isDisabled() &&
				    !connHistory.isEmpty() &&
				    !mHotspotService.getHotspotScheduler().scheduleItemExists(
					    HotspotConnectionHistory.WifiEnablerTask.TYPE)) {
					HotspotConnectionHistory.WifiEnablerTask task =
						new HotspotConnectionHistory.WifiEnablerTask(true,
								    mHotspotService);
					// INVALID_SCHEDULE_TIME means the task produced no usable time. In that case
					// nothing is queued and only a log line is written.
					long schedule = task.getNextScheduleTime();
					if (schedule !=
					    HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
						HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
						connHistory.clearWifiEnableAttemptPeriod();
						mHotspotService.getHotspotScheduler().rescheduleItem(item, schedule);
						Hotspot.hotspotLog(TAG,
								   "X-Radio Location Trigger: scheduling task for " + new Date(item.getScheduledTime()));
					} else {
						Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
					}
				}
			}
			// schedule task to periodically check signal strength
			if (isRadioControlPeriodicCheckEnabled()) {
				schedulePeriodicRadioControlCheck();
			}
			result = true;
		} else {
			// Turning off cancels the location enabler if it is queued and always cancels the
			// periodic check. Neither the poor-signal alarm nor the monitor alarm is touched here.
			HotspotScheduler scheduler = mHotspotService.getHotspotScheduler();
			if (scheduler.scheduleItemExists(HotspotConnectionHistory.WifiEnablerTask.TYPE)) {
				mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
			}
			cancelPeriodicRadioControlCheck();
			result = true;
		}
		return result;
	}

	/*
	 * Return true if radio control should be triggered whenever the mobile
	 * data connection is out of service
	 */
	public boolean isRadioControlStateOutServiceEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		// Each flag check reads the policy afresh. A policy update therefore takes effect on the
		// next call, with no cached copy to refresh.
		return ((policy & RADIO_CONTROL_STATE_OUT_SERVICE_FLAG) != 0);
	}

	/*
	 * Return true if enable wifi while enterprise in control
	 */
	public boolean isRadioControlEnterpriseEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_ENTERPRISE_FLAG) != 0);
	}

	/*
	 * Return true if enable wifi based on location history in control
	 */
	public boolean isRadioControlLocationHistoryEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_LOCATION_HISTORY_FLAG) != 0);
	}

	/*
	 * Return true if radio control should be triggered whenever the user
	 * unlocks the screen.
	 */
	public boolean isRadioControlScreenLockingEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_SCREEN_LOCK_CHECK_FLAG) != 0);
	}

	/*
	 * Return true if radio control should be triggered whenever the user
	 * enters a roaming area.
	 */
	public boolean isRadioControlRoamingCheckEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_ROAMING_CHECK_FLAG) != 0);
	}

	/*
	 * Return true if the user disabling check is enabled.
	 */
	public boolean isRadioControlUserDisablingEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_USER_DISABLING_CHECK_FLAG) != 0);
	}

	/*
	 * Return true if radio control should be triggered by power (USB charger)
	 * events.
	 */
	public boolean isRadioControlUSBChargerEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_USB_CHARGER_CHECK_FLAG) != 0);
	}

	/*
	 * Return true if radio control should be triggered whenever the signal
	 * strength is weak.
	 */
	public boolean isRadioControlSignalStrengthEnabled() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int policy = hotspotPolicy.getValueInteger("radio-control-enable-disable");
		return ((policy & RADIO_CONTROL_SIGNAL_STRENGTH_CHECK_FLAG) != 0);
	}

	/*
	 * Return true if radio control should periodic check state settings.
	 */
	public boolean isRadioControlPeriodicCheckEnabled() {
		// These are exactly the three checks that doPeriodicCheck runs, so the periodic task is
		// wanted only when at least one of them is enabled.
		return (isRadioControlSignalStrengthEnabled() ||
			isRadioControlStateOutServiceEnabled() ||
			isRadioControlRoamingCheckEnabled());
	}

	/*
	 * Set the back off period during which the wifi app will not re-enable
	 * wifi after the user has disabled it.
	 */
	public void setWifiDisabledTimeoutPeriod() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int disableitimeout =
			hotspotPolicy.getValueInteger("radio-control-user-disabled-backoff");
		// The policy gives minutes, converted here to milliseconds in int arithmetic; 30 becomes
		// 1,800,000. A zero or negative result is only logged, and the previously stored deadline
		// stays in place.
		disableitimeout *= 60 * 1000;
		if (disableitimeout <= 0) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Invalid user disabled back off period");
		} else {
			Hotspot.hotspotLog(TAG,
					   String.format("X-Radio: %s = %d", "radio-control-user-disabled-backoff",
							 hotspotPolicy.getValueInteger("radio-control-user-disabled-backoff")));
			long backoffuntil =
				HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime() + disableitimeout;
			SharedPreferences prefs =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, backoffuntil);
			prefedit.commit();
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Setting user wifi re-enable backoff to: "
					   + new Date(backoffuntil));
		}
	}

	public long getWifiDisabledTimeoutPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		// Returns 0 when unset. The in-window test then reports false, because the current time is
		// always greater than 0.
		return prefs.getLong(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0);
	}

	public void clearWifiDisabledTimeoutPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.remove(WIFI_DISABLED_TIMEOUT_UNTIL_TS_PREF);
		prefedit.commit();
	}

	public boolean isWithinWifiDisabledTimeoutPeriod() {
		Date now = new Date();
		long backoffuntil = getWifiDisabledTimeoutPeriod();
		// The comparison is inclusive, so the window still counts as open at the exact millisecond
		// of the deadline.
		return (now.getTime() <= backoffuntil);
	}

	/*
	 * Set the back off period during which the wifi app will not re-enable
	 * wifi after the app has disabled it.
	 */
	public void setWifiAppDisabledTimeoutPeriod() {
		// Derived the same way as the user back-off, but from
		// "radio-control-app-disabled-backoff". triggerEnableWifi lets power, user-activity and
		// blackhole triggers through this window, while the user window blocks every trigger.
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int disableitimeout =
			hotspotPolicy.getValueInteger("radio-control-app-disabled-backoff");
		disableitimeout *= 60 * 1000;
		if (disableitimeout <= 0) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Invalid wifi app disabled time out period");
		} else {
			Hotspot.hotspotLog(TAG,
					   String.format("X-Radio: %s = %d", "radio-control-app-disabled-backoff",
							 hotspotPolicy.getValueInteger("radio-control-app-disabled-backoff")));
			long backoffuntil =
				HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime() + disableitimeout;
			SharedPreferences prefs =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, backoffuntil);
			prefedit.commit();
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Setting app wifi re-enable backoff to: "
					   + new Date(backoffuntil));
		}
	}

	public long getWifiAppDisabledTimeoutPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		return prefs.getLong(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF, 0);
	}

	public void clearWifiAppDisabledTimeoutPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.remove(WIFI_APP_DISABLED_TIMEOUT_UNTIL_TS_PREF);
		prefedit.commit();
	}

	public boolean isWithinWifiAppDisabledTimeoutPeriod() {
		Date now = new Date();
		long backoffuntil = getWifiAppDisabledTimeoutPeriod();
		return (now.getTime() <= backoffuntil);
	}

	/*
	 * Set a time period that defines how long we will allow wifi to be enabled
	 * after it has been enabled, waiting during this time, for a connection
	 * attempt.
	 */
	public void setWifiEnableConnectionPeriod() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int enableitimeout =
			hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout");
		// Policy minutes are converted to milliseconds, and scheduleRadioMonitorAlarm uses the
		// same policy key. This window is opened after a successful app enable for any
		// non-blackhole trigger and cleared after a blackhole enable.
		enableitimeout *= 60 * 1000;
		if (enableitimeout <= 0) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Invalid wifi enable time out period");
		} else {
			long backoffuntil =
				HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime() + enableitimeout;
			SharedPreferences prefs =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, backoffuntil);
			prefedit.commit();
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Leave wifi disabled (without AP connection) until: "
					   + new Date(backoffuntil));
		}
	}

	public long getWifiEnableConnectionPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		// Defaults to -1 rather than 0; either way, the window reads as closed when the key is
		// unset.
		return prefs.getLong(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, -1);
	}

	public void clearWifiEnableConnectionPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.remove(WIFI_ENABLE_CONNECTION_PERIOD_UNTIL_TS_PREF);
		prefedit.commit();
	}

	public boolean isWithinWifiEnableConnectionPeriod() {
		Date now = new Date();
		long backoffuntil = getWifiEnableConnectionPeriod();
		return (now.getTime() <= backoffuntil);
	}

	/*
	 * Set a time period that defines how long we will leave wifi disabled
	 * after it has been disabled waiting, during this time, for a connection
	 * attempt.
	 */
	public void setWifiDisableConnectionPeriod() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int enableitimeout =
			hotspotPolicy.getValueInteger("radio-control-app-disable-wifi-connection-timeout", 5);
		// Minutes are converted to milliseconds as above; a 5-minute value puts the deadline
		// 300,000 ms past the base time.
		enableitimeout *= 60 * 1000;
		if (enableitimeout <= 0) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Invalid wifi disabled time out period");
		} else {
			long backoffuntil =
				HotspotScheduler.HotspotSchedulableTask.getBaseScheduleTime() + enableitimeout;
			SharedPreferences prefs =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putLong(WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, backoffuntil);
			prefedit.commit();
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Leave wifi disabled until: "
					   + new Date(backoffuntil));
		}
	}

	public long getWifiDisableConnectionPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		return prefs.getLong(WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF, -1);
	}

	public void clearWifiDisableConnectionPeriod() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.remove(WIFI_DISABLE_CONNECTION_PERIOD_UNTIL_TS_PREF);
		prefedit.commit();
	}

	public boolean isWithinWifiDisableConnectionPeriod() {
		Date now = new Date();
		long backoffuntil = getWifiDisableConnectionPeriod();
		// Logs the outcome on every call, so frequent polling shows up in the log.
		if (now.getTime() <= backoffuntil) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: within disable period");
			return true;
		} else {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: not within disable period");
			return false;
		}
	}

	/*
	 * Schedule the periodic radio control check task
	 */
	public void schedulePeriodicRadioControlCheck() {
		// The task is queued only when a periodic-check flag is set, auto-connect is on, passive
		// mode is off and the battery is not low. Otherwise nothing is scheduled, and any item
		// already queued is left as it is.
		if (isRadioControlPeriodicCheckEnabled() &&
		    mHotspotService.autoConnectEnabled() &&
		    !mHotspotService.passiveMode() &&
		    !belowNecessaryBatteryLevel()) {
			// Queue up a new radio control policy enforcement task
			mRadioControlScheduledTask.stop();
			// The scheduler helper built in the constructor is stopped just before this task
			// object is created.
			HotspotPeriodicRadioControlTask policyEnforceTask =
				new HotspotPeriodicRadioControlTask(mHotspotService);
			long schedule = policyEnforceTask.getNextScheduleTime();
			if (schedule !=
			    HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
				HotspotScheduler.HotspotSchedulerItem item = policyEnforceTask.getSchedulerItem();
				// figure out its backoff time
				long backoffuntil =
					getWifiDisabledTimeoutPeriod();
				// Takes the later of the user and app back-off deadlines. Example: an unset user
				// deadline (0) and an app deadline of now + 10 min gives now + 10 min; when both
				// are set, the larger one wins.
				if (backoffuntil <= 0) {
					backoffuntil =
						getWifiAppDisabledTimeoutPeriod();
				} else {
					long appBackoffUntil =
						getWifiAppDisabledTimeoutPeriod();
					if (appBackoffUntil > backoffuntil)
						backoffuntil = appBackoffUntil;
				}
				// A deadline that has already passed is reset to 0, so the task is not moved to a
				// moment that is gone.
				if (backoffuntil > 0) {
					Date now = new Date();
					if (now.getTime() > backoffuntil)
						backoffuntil = 0;
				}
				// see if to reschedule in backoff period
				if (backoffuntil <= 0) {
					// With no active back-off, the new item runs at its own next time. Otherwise
					// the item is looked up by type and moved to the back-off end, so checks
					// resume as soon as the window closes.
					mHotspotService.getHotspotScheduler().rescheduleItem(item, schedule);
				} else {
					mHotspotService.getHotspotScheduler().rescheduleItem(HotspotPeriodicRadioControlTask.TYPE, backoffuntil);
				}
				// The logged time is the task's own next time, even when the back-off end was used
				// instead.
				Hotspot.hotspotLog(TAG,
						   "X-Radio: Schedule periodic radio control check, scheduled time is " + new Date(schedule));
			} else {
				Hotspot.hotspotLog(TAG,
						   "X-Radio: Invalidate schedule time for HotspotPeriodicRadioControlTask");
			}
		} else {
			Hotspot.hotspotLog(TAG,
					   "X-Radio: Skipping schedule of periodic radio control check");
		}
	}

	/*
	 * Cancel any pending periodic radio control checks
	 */
	public void cancelPeriodicRadioControlCheck() {
		Hotspot.hotspotLog(TAG, "cancelPeriodicRadioControlCheck");
		// Cancels by type, so this also removes an item that was moved to a back-off deadline.
		mHotspotService.getHotspotScheduler().cancelScheduleItem(HotspotPeriodicRadioControlTask.TYPE);
	}

	private PendingIntent getRadioMonitorPendingIntent() {
		// Built the same way on every call (same action, package and request code 0), so set and
		// cancel always address the same alarm. FLAG_UPDATE_CURRENT keeps a single PendingIntent
		// for it.
		Intent intent =
			new Intent("com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM");
		intent.setPackage(mHotspotService.getPackageName());
		return PendingIntent.getBroadcast(mHotspotService, 0, intent,
						  PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/*
	 * Restore the saved enable wifi connection alarm, if any.
	 */
	public void rebootRadioMonitorAlarm() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		// -1 is the stored marker for "no alarm", written by cancelRadioMonitorAlarm. AlarmManager
		// alarms do not survive a reboot, so the saved time is re-armed here; an RTC time already
		// in the past fires at once.
		long alarmtime = prefs.getLong("radio-control-monitor-alarm-time", -1);
		if (alarmtime != -1)
			setRadioMonitorAlarm(alarmtime);
	}

	/*
	 * Save and set the enable wifi connection alarm.
	 */
	public void scheduleRadioMonitorAlarm() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		int enableitimeout =
			hotspotPolicy.getValueInteger("radio-control-app-enable-wifi-connection-timeout");
		// The minutes-to-milliseconds product is computed in int before it is added to the current
		// time. Example: 10 minutes gives an alarm 600,000 ms from now.
		long alarmTime = System.currentTimeMillis() + (enableitimeout * 60 * 1000);

		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("radio-control-monitor-alarm-time", alarmTime);
		prefedit.commit();

		setRadioMonitorAlarm(alarmTime);
	}

	/*
	 * Set the enable wifi connection alarm at the given time.
	 */
	public void setRadioMonitorAlarm(long alarmTime) {
		PendingIntent pi = getRadioMonitorPendingIntent();
		AlarmManager am = (AlarmManager)mHotspotService.getSystemService(Context.ALARM_SERVICE);
		Hotspot.hotspotLog(TAG,
				   "X-Radio Enable Wifi Connection Timeout - " + (alarmTime / 1000));
		// An RTC alarm does not wake the device; the broadcast is delivered the next time the
		// device is awake.
		am.set(AlarmManager.RTC, alarmTime, pi);
	}

	/*
	 * Turn off pending enable wifi connection alarm.
	 */
	public void cancelRadioMonitorAlarm() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		// Storing -1 keeps rebootRadioMonitorAlarm from restoring this alarm.
		prefedit.putLong("radio-control-monitor-alarm-time", -1);
		prefedit.commit();

		PendingIntent pi = getRadioMonitorPendingIntent();
		AlarmManager am = (AlarmManager)mHotspotService.getSystemService(Context.ALARM_SERVICE);
		// Setting the same PendingIntent replaces the pending alarm. Re-arming it at
		// Long.MAX_VALUE therefore pushes it out of reach instead of removing it with cancel.
		am.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	/*
	 * trigger wifi to turn on if it is not on already.
	 *
	 * @param type the reason wifi has been triggered
	 * @param external whether the trigger came from an external caller
	 */
	public boolean triggerEnableWifi(int type, boolean external) {
		boolean result = false;
		HotspotConnectionHistory connHistory =
			mHotspotService.getHotspotConnectionHistory();
		WiFiManager wm = mHotspotService.getWiFiManager();

		// The gates run in a fixed order, and the first failure returns false: feature on, policy
		// flag for this trigger, blackhole state, terms, user back-off, app back-off, airplane
		// mode, access-point mode, and finally the Wi-Fi-already-on and delay checks.
		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi - triggerType = " + type);

		// check if radio control is off
		if (!isRadioControlOn()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: Radio control is off, returning");
			return false;
		}

		// triggers with global checks
		switch (type) {
		// Each trigger needs its own policy bit. Blackhole avoidance needs none.
		case TRIGGER_USER_ACTIVITY:
			if (!isRadioControlScreenLockingEnabled())
				return false;
			break;
		case TRIGGER_POWER:
			if (!isRadioControlUSBChargerEnabled())
				return false;
			break;
		case TRIGGER_NO_COVERAGE:
			if (!isRadioControlStateOutServiceEnabled())
				return false;
			break;
		case TRIGGER_LOW_SIGNAL_3G:
		case TRIGGER_LOW_SIGNAL_4G:
			if (!isRadioControlSignalStrengthEnabled())
				return false;
			break;
		case TRIGGER_LOCATION:
			if (!isRadioControlLocationHistoryEnabled())
				return false;
			break;
		case TRIGGER_ROAMING:
			if (!isRadioControlRoamingCheckEnabled())
				return false;
			break;
		case TRIGGER_ENTERPRISE:
			if (!isRadioControlEnterpriseEnabled())
				return false;
			break;
		case TRIGGER_BLACKHOLE_AVOIDANCE:
			break;
		// Reboot, other and any unknown code end here with false.
		default:
			return false;
		}

		// if blackhole is active, don't turn wifi on, except if this is from
		// blackhole itself
		Blackhole bha = Blackhole.getInstance();
		// While the blackhole state is active, only the blackhole trigger itself may turn Wi-Fi
		// on.
		if (bha.isBlackholeAvoidanceRunning()) {
			if (bha.getContext().getBlackholeState().isActive() &&
			    type != TRIGGER_BLACKHOLE_AVOIDANCE) {
			    Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
				return false;
			}
		}

		// Bail if TCs not accepted
		if (!mHotspotService.getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: EULA not accepted, returning");
			return false;
		}

		// The user back-off blocks every trigger, including blackhole avoidance.
		if (isWithinWifiDisabledTimeoutPeriod()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
			return false;
		}

		if (isWithinWifiAppDisabledTimeoutPeriod()) {
			// Inside the app back-off, only power, user-activity and blackhole triggers go ahead.
			// Example: a roaming trigger 3 minutes after the app turned Wi-Fi off, with a
			// 10-minute back-off, returns false.
			if (type == TRIGGER_POWER ||
			    type == TRIGGER_USER_ACTIVITY ||
			    type == TRIGGER_BLACKHOLE_AVOIDANCE) {
				Hotspot.hotspotLog(TAG,
						   String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding", nameForTrigger(type)));
			} else {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
				return false;
			}
		}

		// Airplane mode and access-point mode both rule out turning Wi-Fi on. A null wrapper skips
		// only the access-point test.
		if (isAirplaneMode(mHotspotService)) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: Airplane mode, returning");
			return false;
		}

		if (wm != null && wm.isWifiApEnabled()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: Access Point enabled, returning");
			return false;
		}

		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		// Non-external requests stop here when Wi-Fi is already on; external ones continue to
		// triggerExternalEnableWifi. The two delay keys hold absolute times and default to -1,
		// which is never greater than the current time, so an unset key never blocks.
		if (!external && wm != null && wm.isWifiEnabled()) {
			// no need to turn wifi on if it is already on, except if from an
			// external
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: non-external: Wifi already enabled, returning");
			return false;
		} else if (System.currentTimeMillis() <
			   prefs.getLong("user-wifi-disabling-alarm-time", -1)) {
			// if set, bail if too soon to re-enable wifi
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: filtered out by WIFI_DISABLING_ALARM_TIME, returning");
			return false;
		} else if (System.currentTimeMillis() <
			   prefs.getLong("enable-wifi-failure-delay", -1)) {
			// if set, bail if too soon to re-enable wifi after a failure
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: filtered out by WIFI_FAILURE_DELAY, returning");
			return false;
		} else {
			// check if it is time to schedule task to enable wifi when in proximity
			if (isRadioControlLocationHistoryEnabled() &&
			    !mHotspotService.getHotspotScheduler().scheduleItemExists(
				    HotspotConnectionHistory.WifiEnablerTask.TYPE) &&
			    !isAirplaneMode(mHotspotService) &&
			    !isAPMode(mHotspotService) &&
			    mHotspotService.autoConnectEnabled() &&
			    !mHotspotService.passiveMode() &&
			    !belowNecessaryBatteryLevel() &&
			    connHistory != null &&
			    !connHistory.isDisabled() &&
			    !connHistory.isEmpty()) {
				// Passing every gate is also when the location-history enabler gets queued, under
				// the same conditions setRadioControl(true) uses.
				HotspotConnectionHistory.WifiEnablerTask task =
					new HotspotConnectionHistory.WifiEnablerTask(true,
							    mHotspotService);
				long schedule = task.getNextScheduleTime();
				if (schedule !=
				    HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
					connHistory.clearWifiEnableAttemptPeriod();
					mHotspotService.getHotspotScheduler().rescheduleItem(item, schedule);
				} else {
					Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
				}
			}

			// Counts every trigger that passed the gates, whether or not Wi-Fi then came on. A
			// missing key starts the count at 1.
			mTriggerCounts.put(Integer.valueOf(type), mTriggerCounts.get(Integer.valueOf(type)) != null ? mTriggerCounts.get(Integer.valueOf(type)) + 1 : 1);
			mLastTriggerType = type;

			// External requests go to triggerExternalEnableWifi. That method does not repeat the
			// blackhole or back-off checks made above, and it does not record the trigger type.
			if (external) {
				result = triggerExternalEnableWifi(type,
								   mHotspotService);
			} else {
				// This call resolves to the private static triggerEnableWifi(int, HotspotService),
				// which re-checks several gates and performs the enable. Only this non-external
				// path records the trigger type and sends an analytics counter.
				result = triggerEnableWifi(type, mHotspotService);
				if (result) {
					SharedPreferences settings =
						mHotspotService.getSharedPreferences(SETTINGS_BUNDLE, 0);
					SharedPreferences.Editor preferenceEditor = settings.edit();
					// The trigger type is committed along with the counter, so wifiConnected can
					// attribute the next connection. Blackhole avoidance has no counter, but its
					// type is still recorded.
					preferenceEditor.putInt(SETTINGS_TRIGGER_TYPE, type);
					switch (type) {
					case TRIGGER_USER_ACTIVITY:
						mAnalyticsReporter.incValue("rctua");
						break;
					case TRIGGER_POWER:
						mAnalyticsReporter.incValue("rctpwr");
						break;
					case TRIGGER_NO_COVERAGE:
						mAnalyticsReporter.incValue("rctcvg");
						break;
					case TRIGGER_LOW_SIGNAL_3G:
						mAnalyticsReporter.incValue("rctls3");
						break;
					case TRIGGER_LOW_SIGNAL_4G:
						mAnalyticsReporter.incValue("rctls4");
						break;
					case TRIGGER_ROAMING:
						mAnalyticsReporter.incValue("rctrmg");
						break;
					case TRIGGER_LOCATION:
						mAnalyticsReporter.incValue("rctloc");
						break;
					case TRIGGER_ENTERPRISE:
						mAnalyticsReporter.incValue("rctent");
						break;
					}
					preferenceEditor.commit();
				}
			}
		}

		if (result) {
			// Success on either path counts as a connection in memory and increments the persisted
			// "enable-wifi-count". That persisted count survives resetStatistics.
			mConnectionCounts.put(Integer.valueOf(type), mConnectionCounts.get(Integer.valueOf(type)) != null ? mConnectionCounts.get(Integer.valueOf(type)) + 1 : 1);
			mLastConnectionType = type;

			prefs =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			int count = prefs.getInt("enable-wifi-count", 0);
			prefedit.putInt("enable-wifi-count", count + 1);
			prefedit.commit();
		}
		return result;
	}

	/*
	 * report the disable trigger and try to turn wifi off
	 */
	public boolean triggerDisableWifi(int type) {
		boolean proceed = false;
		// Every known trigger is reported to analytics, but only the enterprise trigger is
		// remembered through setLastDisableType. The disable itself is decided by
		// triggerDisableWifi2 for every type.
		switch (type) {
		case TRIGGER_USER_ACTIVITY:
			mAnalyticsReporter.incValue("rcdua");
			break;
		case TRIGGER_POWER:
			mAnalyticsReporter.incValue("rcdpwr");
			break;
		case TRIGGER_NO_COVERAGE:
			mAnalyticsReporter.incValue("rcdcvg");
			break;
		case TRIGGER_LOW_SIGNAL_3G:
			mAnalyticsReporter.incValue("rcdls3");
			break;
		case TRIGGER_LOW_SIGNAL_4G:
			mAnalyticsReporter.incValue("rcdls4");
			break;
		case TRIGGER_ROAMING:
			mAnalyticsReporter.incValue("rcdrmg");
			break;
		case TRIGGER_LOCATION:
			mAnalyticsReporter.incValue("rcdloc");
			break;
		case TRIGGER_ENTERPRISE:
			mAnalyticsReporter.incValue("rcdent");
			proceed = true;
			break;
		}
		if (proceed) {
			Hotspot.hotspotLog(TAG, 4, "Disable triggered by type:"+type);
			setLastDisableType(mHotspotService, type);
		}
		return triggerDisableWifi2(type);
	}

	/*
	 * trigger wifi turn off if this was the reason wifi was turned on
	 */
	public boolean triggerDisableWifi2(int type) {
		boolean result = false;

		if (!isRadioControlOn()) {
			return false;
		}

		// Mirrors the enable gating, except that TRIGGER_OTHER is accepted without any flag while
		// blackhole avoidance and reboot are rejected.
		switch (type) {
		case TRIGGER_USER_ACTIVITY:
			if (!isRadioControlScreenLockingEnabled())
				return false;
			break;
		case TRIGGER_POWER:
			if (!isRadioControlUSBChargerEnabled())
				return false;
			break;
		case TRIGGER_NO_COVERAGE:
			if (!isRadioControlStateOutServiceEnabled())
				return false;
			break;
		case TRIGGER_LOW_SIGNAL_3G:
		case TRIGGER_LOW_SIGNAL_4G:
			if (!isRadioControlSignalStrengthEnabled())
				return false;
			break;
		case TRIGGER_LOCATION:
			if (!isRadioControlLocationHistoryEnabled())
				return false;
			break;
		case TRIGGER_ROAMING:
			if (!isRadioControlRoamingCheckEnabled())
				return false;
			break;
		case TRIGGER_ENTERPRISE:
			if (!isRadioControlEnterpriseEnabled())
				return false;
			break;
		case TRIGGER_OTHER: // no flag check for other triggers
			break;
		default:
			return false;
		}

		Hotspot.hotspotLog(TAG, "X-Radio triggerDisableWifi");

		// Bail if TCs not accepted
		if (!mHotspotService.getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerDisableWifi: EULA not accepted, returning");
			return false;
		}

		// This call resolves to the private static triggerDisableWifi(HotspotService). On success
		// the pending trigger type is removed, so a later wifiConnected does not report a
		// connection for a trigger whose Wi-Fi was switched off.
		if (triggerDisableWifi(mHotspotService)) {
			SharedPreferences prefs =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor prefedit = prefs.edit();
			int count = prefs.getInt("disable-wifi-count", 0);
			prefedit.putInt("disable-wifi-count", count + 1);
			prefedit.commit();

			SharedPreferences settings = mHotspotService.getSharedPreferences(SETTINGS_BUNDLE, 0);
			SharedPreferences.Editor preferenceEditor = settings.edit();
			preferenceEditor.remove(SETTINGS_TRIGGER_TYPE);
			preferenceEditor.commit();

			result = true;
		}

		return result;
	}

	/*
	 * trigger wifi to turn on if it is not on already.
	 */
	public boolean triggerEnableWifi() {
		// Re-enables Wi-Fi without a trigger code. The static helper it calls acts only when the
		// enterprise flag is set. Success removes the recorded enterprise disable type, closing
		// the pair that triggerDisableWifi started.
		boolean result = false;

		if (!isRadioControlOn()) {
			return false;
		}

		Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi");

		// Bail if TCs not accepted
		if (!mHotspotService.getGlobalTCAccepted()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: EULA not accepted, returning");
			return false;
		}

		if (triggerEnableWifi(mHotspotService)) {
			SharedPreferences settings =
				mHotspotService.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor preferenceEditor = settings.edit();
			preferenceEditor.remove(SETTINGS_ENABLE_TRIGGER_TYPE);
			preferenceEditor.commit();

			result = true;
		}

		return result;
	}

	public void resetScanCounters() {
		// Cancels every scan budget except the screen-unlock one, which only resetState clears.
		setRemainingExternalTriggerScans(-1);
		setInitialExternalTriggerScans(-1);
		cancelRadioControlScans();
		cancelRadioControlPowerDisconnectedScans();
	}

	public void initializeRadioControlScans() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		// The budget is the valid and missed hysteresis limits added together, minus one. Example:
		// limits of 3 and 2 give 4 scans.
		setRemainingRadioControlScans(hotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
					      hotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1);
	}

	public void cancelRadioControlScans() {
		// Storing -1 marks the budget as inactive, matching the getter's default.
		setRemainingRadioControlScans(-1);
	}

	public void initializeRadioControlPowerDisconnectedScans() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		// Same size as the radio-control budget, but kept under its own key so charger events and
		// coverage events are counted separately.
		setRemainingPowerDisconnectScans(hotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
						 hotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1);
	}

	public void cancelRadioControlPowerDisconnectedScans() {
		setRemainingPowerDisconnectScans(-1);
	}

	/****************************************************
	 * Scan counters and power event state
	 */

	public void setRemainingExternalTriggerScans(int scans) {
		// Each of these setters commits synchronously, so the value is on disk before the method
		// returns.
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putInt(EXTERNAL_TRIGGER_SCANS, scans);
		sharedPreferencesEditor.commit();
	}

	public int remainingExternalTriggerScans() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		// Returns -1 when the key was never written, which is the same value the cancel methods
		// store.
		int scans = sharedPreferences.getInt(EXTERNAL_TRIGGER_SCANS, -1);
		return scans;
	}

	public void setInitialExternalTriggerScans(int scans) {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putInt(INITIAL_EXTERNAL_TRIGGER_SCANS, scans);
		sharedPreferencesEditor.commit();
	}

	public int initialExternalTriggerScans() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		int scans = sharedPreferences.getInt(INITIAL_EXTERNAL_TRIGGER_SCANS, -1);
		return scans;
	}

	public void setRemainingPowerDisconnectScans(int scans) {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putInt(POWER_DISCONNECT_SCANS, scans);
		sharedPreferencesEditor.commit();
	}

	public int remainingPowerDisconnectScans() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		int scans = sharedPreferences.getInt(POWER_DISCONNECT_SCANS, -1);
		return scans;
	}

	public void setRemainingRadioControlScans(int scans) {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putInt(RADIO_CONTROL_SCANS, scans);
		sharedPreferencesEditor.commit();
	}

	public int remainingRadioControlScans() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		int scans = sharedPreferences.getInt(RADIO_CONTROL_SCANS, -1);
		return scans;
	}

	/**
	 * These values persist until overwritten. resetState sets the enabled flag back to false but
	 * leaves the disabled flag as it is.
	 */
	public void setWifiEnabledAtPowerEvent(boolean isEnabled) {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putBoolean(WIFI_ENABLED_AT_POWER_EVENT, isEnabled);
		sharedPreferencesEditor.commit();
	}

	public void setWifiDisabledAtPowerEvent(boolean isDisabled) {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putBoolean(WIFI_DISABLED_AT_POWER_EVENT, isDisabled);
		sharedPreferencesEditor.commit();
	}

	public void setRemainingScreenUnlockScans(int scans) {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putInt(SCREEN_UNLOCK_SCANS, scans);
		sharedPreferencesEditor.commit();
	}

	public int remainingScreenUnlockScans() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		int scans = sharedPreferences.getInt(SCREEN_UNLOCK_SCANS, -1);
		return scans;
	}

	public boolean wifiEnabledAtPowerEvent() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		boolean isEnabled = sharedPreferences.getBoolean(WIFI_ENABLED_AT_POWER_EVENT, false);
		return isEnabled;
	}

	public boolean wifiDisabledAtPowerEvent() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		boolean isDisabled = sharedPreferences.getBoolean(WIFI_DISABLED_AT_POWER_EVENT, false);
		return isDisabled;
	}

	public void updateRssiRange(int newRssi) {
		// Only one bound moves per call: a reading below the minimum lowers it; otherwise, a
		// reading above the maximum raises it. Example from the starting 1/1 window: -60 gives
		// [-60, 1].
		boolean active = false;

		// widen the range if necessary
		if (newRssi < mRssiMin) {
			mRssiMin = newRssi;
			active = true;
		} else if (newRssi > mRssiMax) {
			mRssiMax = newRssi;
			active = true;
		}

		// don't exceed the boundaries
		if (mRssiMax - mRssiMin > 75) {
			// The window is capped at a width of 75 by pulling the maximum down. Continuing the
			// example, -90 gives a window 91 wide, [-90, 1], which is trimmed to [-90, -15]. The
			// cap applies on every call, but the range is persisted only when a bound moved.
			mRssiMax = mRssiMin + 75;
		}

		// save the range if it changed
		if (active) {
			setRssiRange(mRssiMin, mRssiMax);
		}
	}

	public void setRssiRange(int min, int max) {
		// Updates memory and preferences together, so the getters and a later restoreRssiRange
		// agree.
		mRssiMin = min;
		mRssiMax = max;

		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putInt(RSSI_MIN, min);
		sharedPreferencesEditor.putInt(RSSI_MAX, max);
		sharedPreferencesEditor.commit();
	}

	public void restoreRssiRange() {
		SharedPreferences sharedPreferences =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		// Both ends default to 1, matching the initial field values, when nothing has been saved.
		mRssiMin = sharedPreferences.getInt(RSSI_MIN, 1);
		mRssiMax = sharedPreferences.getInt(RSSI_MAX, 1);
	}

	/****************** state management ********************/

	/*
	 * reset the saved rssi range, scan counters and power event state
	 */
	public void resetState() {
		try {
			// If any preference write throws, the exception is logged and the remaining resets are
			// skipped.
			setRssiRange(1, 1);
			setRemainingScreenUnlockScans(-1);
			setRemainingExternalTriggerScans(-1);
			setInitialExternalTriggerScans(-1);
			setRemainingPowerDisconnectScans(-1);
			setRemainingRadioControlScans(-1);
			setWifiEnabledAtPowerEvent(false);
		} catch (Exception ex) {
			Hotspot.hotspotLog(TAG, "Exception resetting state: " +
					   ex.toString());
		}
	}

	/******************** periodic monitoring ***************/

	/*
	 * process a periodic check by the radio controller.
	 */
	public void doPeriodicCheck() {
		// Each enabled check runs on its own, so more than one may try to arm the poor-signal
		// alarm in a single pass; setCoverageAlarm keeps only the first.
		if (isRadioControlStateOutServiceEnabled()) {
			checkOutOfService();
		}
		if (isRadioControlRoamingCheckEnabled()) {
			checkRoaming();
		}
		if (isRadioControlSignalStrengthEnabled()) {
			checkTelephonySignal();
		}
	}

	/*
	 * check to see if we are roaming.
	 */
	public boolean checkRoaming() {
		try {
			// TelephonyManager here is a class from this package built from the service; the
			// Android class of that name is always written out in full in this file.
			TelephonyManager tm = new TelephonyManager(mHotspotService);
			if (tm.isNetworkRoaming()) {
				Hotspot.hotspotLog(TAG, "X-Radio Enabling WiFi - roaming");
				// Roaming is handled by sending an intent back to the service with the trigger
				// code, rather than by calling triggerEnableWifi directly.
				Intent i = new Intent(
					"com.ixvirio.hotspot.HotspotService.TriggerEnableWifi");
				i.putExtra("type", TRIGGER_ROAMING);
				i.setPackage(mHotspotService.getPackageName());
				mHotspotService.startService(i);
				return true;
			}
		} catch (ClassNotFoundException e) {
		} catch (TelephonyManager.RoamingStateUnknownException e) {
		}
		// Both exceptions are swallowed, so a failure to read the roaming state counts as not
		// roaming.
		return false;
	}

	/*
	 * return the pending intent used for poor signal strength.
	 */
	private PendingIntent getPoorSignalPendingIntent(int radioType) {
		Intent intent = new Intent(POOR_SIGNAL_ALARM);
		intent.putExtra("type", radioType);
		intent.setPackage(mHotspotService.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT means only one alarm intent exists; a new radio
		// type overwrites the extra on any existing one.
		return PendingIntent.getBroadcast(mHotspotService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void setCoverageAlarm(long delay, int radioType) {
		// wait a certain amount of time
		if (!isSignalPoorAlarmSet()) {
			// The pending flag is set before the alarm is armed. While it stays true, later calls
			// do nothing, so the first trigger's delay and radio type win until the flag is
			// cleared.
			setSignalPoorAlarm(true);
			PendingIntent pi = getPoorSignalPendingIntent(radioType);
			AlarmManager am =
				(AlarmManager)mHotspotService.getSystemService(Context.ALARM_SERVICE);
			// The delay is in seconds. Example: a policy wait of 120 arms the alarm 120,000 ms
			// from now.
			am.set(AlarmManager.RTC,
			       (System.currentTimeMillis() + (1000 * delay)), pi);
		}
	}

	/*
	 * check to see if we are out of service, set a timer if we are.
	 */
	public void checkOutOfService() {
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		// A true result from isCellService is not final: it also registers
		// mPhoneStateListenerCheck, which may arm the same alarm once the service state arrives.
		if (!isCellService(mHotspotService, hotspotPolicy)) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
			// The same policy wait drives every coverage alarm, whether it is armed here, by
			// checkTelephonySignal or by the check listener.
			long alarmTime = hotspotPolicy.getValueInteger("radio-control-policy-wait-time");
			Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm. Alarm time is "
					   + alarmTime + " seconds ahead");
			setCoverageAlarm(alarmTime, TRIGGER_NO_COVERAGE);
		}
	}

	/*
	 * check the telephony signal levels.
	 *
	 * @return true if a weak signal was detected and the alarm set, false if not.
	 */
	public boolean checkTelephonySignal() {
		// singleSatisfied stops later readings from being examined once one has fallen short;
		// needAlarm decides whether the alarm is armed.
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		boolean singleSatisfied = false;
		boolean needAlarm = false;

		// If the active network is WiMAX then don't check it
		ConnectivityManager cm =
			(ConnectivityManager)mHotspotService.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// If WiMAX is the active network, the check is skipped entirely and the method returns
		// false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIMAX) {
			return false;
		}

		// check which type to use
		TelephonyManager tm = null;
		boolean isLTE = false;
		boolean isGSM = false;
		boolean isEVDO = false;
		// When the network type is unknown, the phone type decides GSM and LTE stays false. An
		// unknown phone type or a missing helper class returns false.
		try {
			tm = new TelephonyManager(mHotspotService);
			isLTE = tm.isNetworkTypeLTE();
			isGSM = tm.isNetworkTypeGSM();
		} catch (ClassNotFoundException e) {
			return false;
		} catch (TelephonyManager.NetworkTypeUnknownException e) {
			try {
				isGSM = tm.isPhoneTypeGSM();
			} catch (TelephonyManager.PhoneTypeUnknownException e2) {
				return false;
			}
		}

		// create sticky intent
		Intent signalState =
			mHotspotService.registerReceiver(null, new IntentFilter("android.intent.action.SIG_STR"));
		// Calling registerReceiver with a null receiver returns the last sticky broadcast for the
		// action without registering anything. With no such broadcast there is no reading, and the
		// method returns false.
		if (signalState == null) {
			return false;
		}

		// get signal measurement items and test
		int signalMesurementItem;

		// On LTE only the reference signal received power matters. The GSM branch is skipped, and
		// the CDMA conditions below exclude LTE.
		if (isLTE) { // using LTE Reference Signal received power data

			signalMesurementItem =
				signalState.getIntExtra("LteRsrp", -1);
			Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " +
					   signalMesurementItem);

			// On LTE, a lack of cell service also counts as a weak signal.
			if (!isCellService(mHotspotService,
					   hotspotPolicy) ||
			    signalMesurementItem <
			    hotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold")) {
				Hotspot.hotspotLog(TAG, "X-Radio Signal measurement LteRsrp is less than threshold");
				singleSatisfied = true;
				needAlarm = true;
			}

		} else {

			// using GSM Signal Strength data
			signalMesurementItem = signalState.getIntExtra("GsmSignalStrength", -1);
			Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " +
					   signalMesurementItem);

			// -1 marks a missing extra and 99 an unknown strength; both are ignored, as are all
			// readings on a non-GSM network.
			if (isGSM &&
			    signalMesurementItem != -1 && // -1 is the invalid SS
			    signalMesurementItem != 99 && // 99 is the unknown signal strength
			    signalMesurementItem <
			    hotspotPolicy.getValueInteger("radio-control-gsm-signal-threshold")) {
				Hotspot.hotspotLog(TAG, "X-Radio Signal measurement GSMSignalStrength is less than threshold");
				singleSatisfied = true;
				needAlarm = true;
			}
		}

		// The remaining readings are tried in turn only while none has fallen short yet. The CDMA
		// readings require a network that is neither GSM nor LTE.
		if (!singleSatisfied) {

			// using CDMA Rssi
			signalMesurementItem = signalState.getIntExtra("CdmaDbm", -1);
			Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMARssi is " +
					   signalMesurementItem);

			if (!isGSM && !isLTE && // if not in legacy mode
			    signalMesurementItem != -1 && // and data is valid
			    signalMesurementItem < // and signal is low
			    hotspotPolicy.getValueInteger("radio-control-cdma-rssi-threshold")) {
				Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMARssi is less than threshold");
				singleSatisfied = true;
				needAlarm = true;
			}

			if (!singleSatisfied) {
				// using CDMA Ecio
				signalMesurementItem =
					signalState.getIntExtra("CdmaEcio", -1);
				Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, CDMAEcio is " +
						   signalMesurementItem);

				// Ec/Io is divided by 10 with integer division before the comparison. Example:
				// -155 becomes -15, which is below a threshold of -12.
				if (!isGSM && !isLTE && // if not in legacy mode
				    signalMesurementItem != -1 && // and data is valid
				    // signal is low
				    (signalMesurementItem / 10) <
				    hotspotPolicy.getValueInteger("radio-control-cdma-ecio-threshold")) {
					Hotspot.hotspotLog(TAG, "X-Radio Signal measurement CDMAEcio is less than threshold");
					singleSatisfied = true;
					needAlarm = true;
				}
			}

			if (!singleSatisfied) {
				// using EVDO Ecio
				signalMesurementItem =
					signalState.getIntExtra("EvdoEcio", -1);
				Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDOEcio is " +
						   signalMesurementItem);

				// TODO: isEVDO
				if (isEVDO && signalMesurementItem != -1 && (signalMesurementItem / 10) <
				    hotspotPolicy.getValueInteger("radio-control-evdo-ecio-threshold")) { // signal is low
					Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDOEcio is less than threshold");
					singleSatisfied = true;
					needAlarm = true;
				}
			}

			if (!singleSatisfied) {
				// using EVDO Rssi
				signalMesurementItem =
					signalState.getIntExtra("EvdoDbm", -1);
				Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, EVDORssi is " +
						   signalMesurementItem);

				// TODO: isEVDO
				if (isEVDO && signalMesurementItem != -1 &&
				    signalMesurementItem <
				    hotspotPolicy.getValueInteger("radio-control-evdo-rssi-threshold")) { // signal is low
					Hotspot.hotspotLog(TAG, "X-Radio Signal measurement EVDORssi is less than threshold");
					singleSatisfied = true;
					needAlarm = true;
				}
			}
		}

		// needAlarm always matches singleSatisfied. The alarm carries the 4G trigger on LTE and
		// the 3G trigger otherwise.
		if (needAlarm) {
			long alarmTime = hotspotPolicy.getValueInteger("radio-control-policy-wait-time");
			Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm.  Alarm time is " +
					   alarmTime + " seconds ahead");

			setCoverageAlarm(alarmTime,
					 isLTE ? TRIGGER_LOW_SIGNAL_4G : TRIGGER_LOW_SIGNAL_3G);
		}

		return singleSatisfied;
	}

	/**
	 * clean up/reset the radio controller
	 */
	public void onShutDown() {
		// Clears the pending flag so the next run can arm a new alarm; the alarm itself is not
		// cancelled here.
		setSignalPoorAlarm(false);
	}

	/*
	 * called when the low-signal alarm is triggered.
	 */
	public void signalLowAlarmTriggered() {
		// Called when the alarm fires. Clearing the flag lets the next periodic check arm another
		// alarm.
		setSignalPoorAlarm(false);
	}

	/**
	 * Is a poor-signal alarm pending.
	 */
	public boolean isSignalPoorAlarmSet() {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		return prefs.getBoolean(SETTINGS_SIGNAL_POOR_ALARM, false);
	}

	/**
	 * Set a poor-signal alarm is pending and write it to the
	 * preference file..
	 */
	public void setSignalPoorAlarm(boolean pending) {
		SharedPreferences prefs =
			mHotspotService.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		// Committed synchronously, so the flag is on disk before setCoverageAlarm arms the alarm.
		prefedit.putBoolean(SETTINGS_SIGNAL_POOR_ALARM, pending);
		prefedit.commit();
	}

	/*
	 * Determines if mobile data is available.
	 */
	public static boolean isCellDataAvailable(Context context) {
		boolean connected = false;
		// A null context yields false. Only availability is checked, not whether mobile data is
		// actually connected.
		if (context != null) {
			ConnectivityManager cmgr =
				(ConnectivityManager)context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null) {
				if (info.isAvailable())
					connected = true;
			}
		}
		return connected;
	}

	public static boolean getExternalTriggerNeedsConnectingResponse() {
		// These flags are static, so every instance shares them, and they return to false when the
		// process restarts. triggerExternalEnableWifi sets both after a successful enable.
		return mExternalTriggerNeedsConnectingResponse;
	}

	public static void
	setExternalTriggerNeedsConnectingResponse(boolean needsResponse) {
		mExternalTriggerNeedsConnectingResponse = needsResponse;
	}

	public static boolean getExternalTriggerNeedsScanningResponse() {
		return mExternalTriggerNeedsScanningResponse;
	}

	public static void
	setExternalTriggerNeedsScanningResponse(boolean needsResponse) {
		mExternalTriggerNeedsScanningResponse = needsResponse;
	}

	public static void
	disableWifiWatchdog(Context context) {
		try {
			// Settings.Global is reached by reflection. Any failure falls back to writing the
			// legacy secure key, and a failure there is ignored.
			Class<?> sg = Class.forName("android.provider.Settings$Global");
			String sn = (String)(sg.getDeclaredField("WIFI_WATCHDOG_ON").get(null));
			Method m = sg.getDeclaredMethod("putInt", ContentResolver.class,
							String.class, int.class);
			// The setting is written as 0, which turns the watchdog off.
			m.invoke(null, context.getContentResolver(), sn, Integer.valueOf(0));
		} catch (Exception ex) {
			try {
				Settings.Secure.putInt(context.getContentResolver(),
						       "wifi_watchdog_on", 0);
			} catch (Exception ex2) {}
		}
	}

	public static String[]
	getBasicWifiInfo(Context context, WifiInfo info) {
		String ret[] = null;

		// A null info is replaced by the current connection info; if there is no WifiManager, the
		// method returns null.
		if (info == null) {
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wm == null)
				return ret;
			info = wm.getConnectionInfo();
		}

		if (CoreUtils.isWifiConnected(context, info)) {
			int ipint = info.getIpAddress();
			// Formatter.formatIpAddress reads the int in little-endian byte order, so 0x0100A8C0
			// becomes 192.168.0.1. The method returns null when Wi-Fi is not connected.
			String ip = Formatter.formatIpAddress(ipint);
			ret = new String[]{info.getSSID(), info.getBSSID(), ip};
		}

		return ret;
	}

	// select which type of Wifi management class to use
	public static WiFiManager
	selectWiFiManager(Context context) {
		// Builds a new AndroidWiFiManager on each call; no state is shared between calls.
		WiFiManager wm = new AndroidWiFiManager(context);
		return wm;
	}

	public static boolean
	isNetworkDisabled(Context context, String ssidToCompare) {
		boolean found = false;
		WiFiManager wm = selectWiFiManager(context);
		if (wm == null) {
			return false;
		}

		List<WifiConfiguration> nets = wm.getConfiguredNetworks();
		if (nets == null)
			return false;

		for (WifiConfiguration config : nets) {
			if (config == null)
				continue;
			if (config.SSID == null)
				continue;
			// Only disabled entries count. Each configured SSID is converted with
			// HotspotUtil.hexSSID before the comparison, so the caller must pass the SSID in that
			// same form.
			if (config.status == WifiConfiguration.Status.DISABLED) {
				String ssid = HotspotUtil.hexSSID(config.SSID);
				if (ssidToCompare.equals(ssid)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/**
	 * enable the configured network matching the SSID
	 *
	 * @param context the context
	 * @param ssidToCompare the ssid to match
	 * @return success status
	 */
	public static boolean enableNetworkEntry(Context context, SSID ssidToCompare) {
		String cmpSsid = ssidToCompare.getString();
		WiFiManager wm = selectWiFiManager(context);
		if (wm == null)
			return false;

		List<WifiConfiguration> nets = wm.getConfiguredNetworks();
		if (nets == null)
			return false;

		// Only the first matching entry that is already disabled gets enabled. A matching entry
		// that is not disabled is skipped and the search continues.
		for (WifiConfiguration config : nets) {
			String ssid;
			if (config == null)
				continue;
			try {
				if (config.SSID == null)
					continue;

				ssid = HotspotUtil.hexSSID(config.SSID);
				if (cmpSsid.equals(ssid)) {
					// enable only those networks that are disabled already
					if (config.status == WifiConfiguration.Status.DISABLED) {
						Hotspot.hotspotLog(TAG,
								   "Enabling " + ssid);
						// Passing false leaves other networks enabled.
						wm.enableNetwork(config.networkId, false);
						// return here so only one disabled entry gets enabled
						return true;
					}
				}
			}
			catch (NullPointerException e) {
				// A NullPointerException while handling one entry skips that entry and the loop
				// moves on.
				Hotspot.hotspotLog(TAG,
						   "Null pointer while enabling network entry (skipping)");
				continue;
			}
		}
		Hotspot.hotspotLog(TAG,
				   "Not enabling:" + cmpSsid);
		return false;
	}

	/**
	 * Disconnect if currently connected to the SSID
	 *
	 * @param context the context
	 * @param ssidToCompare the ssid to match
	 * @return always false
	 */
	public static boolean disableNetworkEntry(Context context, SSID ssidToCompare) {
		String cmpSsid = ssidToCompare.getString();
		WiFiManager wm = selectWiFiManager(context);
		if (wm == null)
			return false;

		List<WifiConfiguration> nets = wm.getConfiguredNetworks();
		if (nets == null)
			return false;


		// Compares the SSID's toString form with the connected SSID and disconnects on a match.
		// The configured-network list is fetched only so that a null list returns early. Every
		// path returns false.
		WifiInfo wifiInfo = wm.getConnectionInfo();

		if (ssidToCompare.toString().equals(wifiInfo.getSSID())) {
			wm.disconnect();
		}

		Hotspot.hotspotLog(TAG,
				"Not enabling:" + cmpSsid);
		return false;
	}

	/**
	 * add an open network entry to the supplicant config file.
	 *
	 * @param context the context
	 * @param ssid the SSID
	 * @param disableOthers whether to disable other networks
	 * @return the network id
	 */
	public static int
	addOpenNetworkEntry(Context context, SSID ssid, boolean disableOthers) {
		int networkId = -1;
		// The SSID is stored as SSID.getString returns it, and key management is NONE, so the
		// entry is an open network.
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid.getString();
		config.hiddenSSID = false;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		WiFiManager wm = selectWiFiManager(context);
		if (wm == null)
			return networkId;

		// get an id
		networkId = wm.addNetwork(config);
		// A return of 0 from the wrapper's enableNetwork is taken as success. The network id is
		// returned even when enabling fails; -1 means the entry was not added.
		Hotspot.hotspotLog(TAG,
				   "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);
		// connect to the network
		if (networkId != -1 && wm.enableNetwork(networkId, disableOthers) == 0) {
			Hotspot.hotspotLog(TAG,
					   "addNetworkEntry: enabling successful for ssid=" + ssid + " networkId=" + networkId);
		} else {
			Hotspot.hotspotLog(TAG,
					   "addNetworkEntry: failed to add and enable " + networkId + " for ssid " + ssid);
		}
		return networkId;
	}

	/**
	 * add a network entry to the supplicant config file.
	 *
	 * @param context the context
	 * @param prof the hotspot profile
	 * @param disableOthers whether to disable other networks
	 * @return the network id
	 */
	public static int
	addNetworkEntry(Context context, HotspotProfile prof, boolean disableOthers) {
		// Profiles supply no BSSID here, so null is passed; the PSK and WEP key are forwarded as
		// stored.
		return addNetworkEntry(context, prof.ssid, null,
				       prof.hidden, prof.psk, prof.wepkey, disableOthers);
	}

	/**
	 * add a network entry to the supplicant config file.
	 *
	 * @param context the context
	 * @param hep the encrypted hotspot profile
	 * @param disableOthers whether to disable other networks
	 * @param isHidden whether the network is hidden
	 * @param isWPA whether the key is a WPA key
	 * @return the network id
	 */
	public static int addNetworkEntry(Context context, HotspotEncProfile hep, boolean disableOthers, boolean isHidden, boolean isWPA) {
		String psk = null;
		String wepkey = null;

		// When isWPA is true the key is used as the PSK; otherwise it is un-hexed into a WEP key.
		if (isWPA) {
			psk = hep.getKey();
		} else {
			wepkey = CoreUtils.unhexString(hep.getKey());
		}

		String bssid = null;
		// Only hidden networks get a BSSID, restored by CoreUtils.unStripBssid.
		if (isHidden) {
			bssid = CoreUtils.unStripBssid(hep.getBssid());
		}

		return addNetworkEntry(context, hep.getSsid(), bssid, isHidden, psk, wepkey, disableOthers);
	}

	/**
	 * add a network entry to the supplicant config file.
	 *
	 * @param context the context
	 * @param ssid the SSID
	 * @param bssid the BSSID, or null
	 * @param hidden whether the network is hidden
	 * @param psk the psk
	 * @param wepkey the WEP key
	 * @param disableOthers whether to disable other networks
	 * @return the network id
	 */
	public static int addNetworkEntry(Context context, String ssid, String bssid,
	                                  boolean hidden, String psk, String wepkey,
	                                  boolean disableOthers) {
		int networkId = -1;
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.hiddenSSID = hidden;
		if (bssid != null) {
			config.BSSID = bssid;
		}
		// A PSK counts as WPA only when it is 16 to 126 characters long. Other values fall through
		// to the open/WEP branch, and with no WEP key that yields an open network. Example: a
		// 12-character psk with a null wepkey adds an open entry.
		if (psk != null &&
		    psk.length() >= 16 &&
		    psk.length() <= 126) {
			// a WPA key
			Hotspot.hotspotLog(TAG,
					   "addNetworkEntry: psk ssid=" + ssid);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// The stored pre-shared key is what Hotspot.hotspotWPAPSK derives from the SSID and
			// the passphrase.
			config.preSharedKey = Hotspot.hotspotWPAPSK(ssid, psk);
		} else {
			// an open or WEP key
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			// A null or empty WEP key leaves the entry open with no keys.
			if (wepkey != null && wepkey.length() > 0) {
				Hotspot.hotspotLog(TAG,
						   "addNetworkEntry: wep ssid=" + ssid);
				int length = wepkey.length();
				// hex keys of 10, 26 or 58 digits are used as is
				if ((length == 10 || length == 26 || length == 58) &&
				    wepkey.matches("[0-9A-Fa-f]*")) {
					config.wepKeys[0] = wepkey;
				} else {
					// Keys of other lengths, or keys that are not hex, are wrapped in double
					// quotes to mark them as ASCII; abcde is stored as "abcde".
					config.wepKeys[0] = '"' + wepkey + '"';
				}
				config.wepTxKeyIndex = 0;
				// Key slot 0 is used for transmission, and both open and shared authentication are
				// allowed.
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			}
		}

		WiFiManager wm = selectWiFiManager(context);
		if (wm == null)
			return networkId;

		// get an id
		networkId = wm.addNetwork(config);
		// Same success rule and return value as addOpenNetworkEntry.
		Hotspot.hotspotLog(TAG,
				   "addNetworkEntry: ssid=" + ssid + " networkId=" + networkId);
		// connect to the network
		if (networkId != -1 && wm.enableNetwork(networkId, disableOthers) == 0) {
			Hotspot.hotspotLog(TAG,
					   "addNetworkEntry: enabling successful for ssid=" + ssid + " networkId=" + networkId);
		} else {
			Hotspot.hotspotLog(TAG,
					   "addNetworkEntry: failed to add and enable " + networkId + " for ssid " + ssid);
		}
		return networkId;
	}

	/**
	 * return the connected wifi speed
	 *
	 * @param ctx the context
	 * @return the WiFi Link speed
	 */
	public static int getWifiLinkSpeed(Context ctx) {
		// Returns 0 when Wi-Fi is not connected or the reported speed is negative. WifiInfo
		// reports link speed in Mbps.
		int ret = 0;
		WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo inf = wm.getConnectionInfo();
		if (CoreUtils.isWifiConnected(ctx, inf)) {
			int speed = inf.getLinkSpeed();
			if (speed >= 0)
				ret = speed;
		}
		return ret;
	}

	/**
	 * determine real IP from hostname
	 *
	 * @param hostname the hostname
	 * @return the Ip
	 */
	public static String getIp(String hostname) {
		String ip = null;
		try {
			// A blocking DNS lookup; any failure returns null.
			InetAddress iaddr = InetAddress.getByName(hostname);
			ip = iaddr.getHostAddress();
		} catch (Exception ex) {}
		return ip;
	}

	/**
	 * is the current carrier on our white list?
	 *
	 * @param context the context
	 * @return yes or no
	 */
	public static boolean isCarrierAllowed(Context context) {
		// Defaults to allowed. Setting checked to true means the comparison is skipped and the
		// result stays true.
		boolean result = true;
		boolean checked = false;
		// if in airplane mode and sign up is complete then we should not blacklist
		// the sim
		if (isAirplaneMode(context) && HotspotService.isSignupComplete(context)) {
			result = true;
			checked = true;
		} else {
			// a shared preference key overrides the carrier codes resource
			String carrierCodes = null;
			// The override is read from the "hotspot" preferences file, not "hotspotservice".
			SharedPreferences prefs = context.getSharedPreferences("hotspot", 0);

			// An explicit preference wins over the CARRIER_CODES resource even when it is empty.
			// An empty or blank preference skips the check and allows every carrier.
			carrierCodes = prefs.getString("sim-lock-carrier-codes", null);

			if (carrierCodes != null) {
				if (carrierCodes.length() == 0)
					checked = true;

				if (carrierCodes.trim().length() == 0)
					checked = true;
			} else {
				// With no preference set, a missing, empty or blank resource likewise skips the
				// check.
				if (context.getResources() != null)
					carrierCodes =
						ResourceHelper.getString(context, "CARRIER_CODES");
				boolean ignore = false;
				if (carrierCodes == null)
					ignore = true;
				if (carrierCodes != null) {
					if (carrierCodes.length() == 0)
						ignore = true;
					if (carrierCodes.trim().length() == 0)
						ignore = true;
				}
				if (ignore)
					checked = true;
			}

			// we check against the carrier codes
			try {
				if (!checked) {
					// get the carrier code from the SIM
					String deviceCarrierCode = "";
					// If reading the SIM carrier code fails, the code stays empty, and an empty
					// code matches no listed entry.
					try {
						TelephonyManager tm = new TelephonyManager(context);
						deviceCarrierCode = tm.getCarrierCode();
					} catch (Exception ex) {}

					boolean match = false;
					// Codes are comma-separated and each is trimmed, so the list "111, 222 "
					// matches a device code of "222".
					StringTokenizer st = new StringTokenizer(carrierCodes.trim(), ",");
					while (st.hasMoreTokens()) {
						String carrierCode = st.nextToken().trim();
						if (deviceCarrierCode.equals(carrierCode)) {
							match = true;
							break;
						}
					}
					if (!match) {
						// look at additional properties
						String cc = HotspotUtil.getAndroidSystemProperty("ro.cdma.home.operator.numeric");
						// If the SIM code did not match, the CDMA home-operator system property is
						// tried against the same list. An absent property becomes empty and
						// matches nothing.
						deviceCarrierCode = (cc == null) ? "" : cc;
						st = new StringTokenizer(carrierCodes, ",");
						while (st.hasMoreTokens()) {
							String carrierCode = st.nextToken().trim();
							if (deviceCarrierCode.equals(carrierCode)) {
								match = true;
								break;
							}
						}
					}
					// A carrier match must still pass the network-name check; no match denies.
					if (match) {
						result = isNetworkOperatorAllowed(context);
					} else {
						result = false;
					}
				}
			} catch (Throwable th) {
				// if the carrier check fails, the carrier is not allowed
				result = false;
			}
		}
		return result;
	}

	/**
	 * Check the device carrier name against the whitelisted network names
	 *
	 * @param the context
	 * @return true if the carrier is allowed by the network name list
	 */
	private static boolean isNetworkOperatorAllowed(Context context) {
		// Allows by default. It denies only when a non-blank NETWORK_NAMES list exists, the device
		// is not roaming, a non-empty operator name was read, and that name equals none of the
		// trimmed entries.
		Boolean result = true;
		// if the network works, check the network name against a whitelist
		String operatorNames = ResourceHelper.getString(context, "NETWORK_NAMES");
		// only proceed if there is a set list of network names
		if (operatorNames != null && operatorNames.length() != 0 &&
		    operatorNames.trim().length() != 0) {
			String deviceOperatorName = "";
			try {
				TelephonyManager tm = new TelephonyManager(context);
				// Roaming skips the name comparison and allows. Helper exceptions leave the name
				// empty, which also allows.
				if (tm.isNetworkRoaming()) {
					Hotspot.hotspotLog(TAG,
							   String.format("isNetworkOperatorAllowed: currently roaming - bypassing check "));
					return true;
				}
				deviceOperatorName = tm.getNetworkName();
			} catch (ClassNotFoundException e) {
			} catch (TelephonyManager.RoamingStateUnknownException e) {
			}
			// deviceOperatorName may be null or ""
			if (deviceOperatorName != null && deviceOperatorName.length() != 0) {
				boolean match = false;
				StringTokenizer st = new StringTokenizer(operatorNames.trim(), ",");
				while (st.hasMoreTokens()) {
					String operatorName = st.nextToken().trim();
					if (deviceOperatorName.equals(operatorName)) {
						Hotspot.hotspotLog(TAG,
								   String.format("isNetworkOperatorAllowed: deviceOperatorName %s matches %s", deviceOperatorName, operatorName));
						match = true;
						break;
					}
				}
				if (!match)
					result = false;
			}
		}
		return result;
	}

	/**
	 * Is the device in airplane mode?
	 *
	 * @param context the context
	 * @return yes or no
	 */
	public static boolean isAirplaneMode(Context context) {
		boolean result = true;
		int mode = 0;

		try {
			// Settings.Global is reached by reflection. If that fails for any reason, including a
			// missing setting, the System value is read with a default of 0. If both fail, mode
			// stays 0 and the device is reported as not in airplane mode.
			Class<?> sg = Class.forName("android.provider.Settings$Global");
			String sn = (String)(sg.getDeclaredField("AIRPLANE_MODE_ON").get(null));
			Method m = sg.getDeclaredMethod("getInt", ContentResolver.class, String.class);
			mode = (Integer)m.invoke(null, context.getContentResolver(), sn);
		} catch (Exception ex) {
			try {
				mode = Settings.System.getInt(context.getContentResolver(),
							      Settings.System.AIRPLANE_MODE_ON, 0);
			} catch (Exception except) {}
		}

		// Any non-zero value counts as airplane mode.
		if (mode == 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Is the device in AP mode?
	 *
	 * @param context the context
	 * @return yes or no
	 */
	public static boolean isAPMode(Context context) {
		boolean result = false;
		WiFiManager wm = selectWiFiManager(context);
		if (wm == null) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio isAPMode: selectWiFiManager failed, returning");
		} else {
			if (wm.isWifiApEnabled())
				result = true;
		}
		return result;
	}

	/**
	 * Compute the battery percent charged
	 *
	 * @param context the context
	 * @return the percent charged, or -1 if unknown
	 */
	public static double batteryPercentCharged(Context context) {
		double result = -1.0;
		try {
			// Reads the sticky battery broadcast. Level 45 with scale 100 gives 45.0; level 150
			// with scale 200 gives 75.0. Returns -1.0 if the broadcast or its extras are missing.
			Intent battery =
				context.registerReceiver(null,
							 new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			double scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level >= 0 && scale > 0) {
				result = ((double)level / scale) * 100;
			}
		} catch (Exception ex) {
			// do nothing
		}
		return result;
	}

	/**
	 * Is our battery level below the necessary threshold.
	 *
	 * @return yes or no
	 */
	public boolean belowNecessaryBatteryLevel() {
		boolean result = false;
		HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
		// Never low while on AC or USB power. Otherwise the charge percentage is compared with the
		// policy threshold, and an unreadable level or a threshold of -1 gives false. Example:
		// 18.0 percent against a threshold of 20 returns true.
		if (!isPowerConnected(mHotspotService)) {
			// compute percent charged
			double percentCharged = batteryPercentCharged(mHotspotService);
			// get the the battery threshold
			double threshold = (double)hotspotPolicy.getValueInteger("radio-control-battery-level-threshold");
			if (percentCharged != -1.0 && threshold != -1.0) {
				result = (percentCharged < threshold);
			} else {
				Hotspot.hotspotLog(TAG,
						   "X-Radio belowNecessaryBatteryLevel: unable to compute level, returning");
			}
		}
		return result;
	}

	/**
	 * Is the battery charging
	 *
	 * @param context the Context
	 * @return yes or no
	 */
	public static boolean isPowerConnected(Context context) {
		boolean result = false;
		try {
			Intent battery =
				context.registerReceiver(null,
							 new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			// Only AC and USB count as connected. Any other plugged value, or a failure to read
			// the broadcast, gives false.
			int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (plugged == BatteryManager.BATTERY_PLUGGED_AC ||
			    plugged == BatteryManager.BATTERY_PLUGGED_USB) {
				result = true;
			}
		} catch (Exception ex) {
			// do nothing
		}
		return result;
	}

	private static boolean triggerEnableWifi(int triggerType, HotspotService hotspotService) {
		// Performs the actual enable for the non-external path. It re-checks blackhole state,
		// monitor mode, both back-off windows, battery, access-point mode and airplane mode on its
		// own.
		boolean result = false;

		Hotspot.hotspotLog(TAG, "triggerEnableWifi");

		HotspotPolicy hotspotPolicy = hotspotService.getHotspotPolicy();
		HotspotRadioControl hotspotRadioControl = hotspotService.getHotspotRadioControl();

		Blackhole bha = Blackhole.getInstance();
		if (bha.isBlackholeAvoidanceRunning()) {
			if (bha.getContext().getBlackholeState().isActive() &&
			    triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: Blackhole Avoidance is active, returning");
				return false;
			}
		}

		// Monitor mode blocks the enable only when the policy switch
		// "wifi-control-enable-monitor-mode" is on.
		if ((hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(hotspotService))) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: We are in monitor mode, returning");
			return false;
		}

		WiFiManager wm = selectWiFiManager(hotspotService);
		if (wm == null) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: selectWiFiManager failed, returning");
			return false;
		}

		// Both back-off windows are checked again with the same rules as the instance trigger
		// method, including the app-window exceptions.
		if (hotspotRadioControl.isWithinWifiDisabledTimeoutPeriod()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: user disabled wifi, within back off period, returning");
			return false;
		}

		if (hotspotRadioControl.isWithinWifiAppDisabledTimeoutPeriod()) {
			if (triggerType == TRIGGER_POWER ||
			    triggerType == TRIGGER_USER_ACTIVITY ||
			    triggerType == TRIGGER_BLACKHOLE_AVOIDANCE) {
				Hotspot.hotspotLog(TAG,
						   String.format("X-Radio triggerEnableWifi: app disabled wifi, within back off period, but trigger was %s, proceeding", hotspotRadioControl.nameForTrigger(triggerType)));
			} else {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: app disabled wifi, within back off period, returning");
				return false;
			}
		}

		try {
			Intent battery =
				hotspotService.registerReceiver(null,
								new IntentFilter(
									Intent.ACTION_BATTERY_CHANGED));
			// Any non-zero plugged value counts as charging here, a looser rule than
			// isPowerConnected uses. An unreadable level skips the battery check, and an exception
			// while reading is logged and ignored.
			boolean isPlugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			if (!isPlugged) {
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				double scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (level >= 0 && scale > 0) {
					double percent_charged = ((double)level / scale) * 100;
					Hotspot.hotspotLog(TAG,
							   "X-Radio triggerEnableWifi: battery level is " + percent_charged);
					if (percent_charged <
					    hotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
						Hotspot.hotspotLog(TAG,
								   "X-Radio triggerEnableWifi: battery level below threshold, returning");
						return false;
					}
				}
			}
		} catch (Exception ex) {
			// continue even if the battery state could not be read
			Hotspot.hotspotLogStackTrace(TAG, ex);
		}

		if (wm.isWifiApEnabled()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: Access Point enabled, returning");
			return false;
		}

		if (isAirplaneMode(hotspotService)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: Airplane mode, returning");
			return false;
		}

		// Repeats the USB charger flag check that the instance trigger method already made for
		// power triggers.
		if (triggerType == TRIGGER_POWER) {
			if (!hotspotRadioControl.isRadioControlUSBChargerEnabled()) {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
				return false;
			}
		}

		// Returns false when Wi-Fi is already on, so success means this call switched it on.
		if (!wm.isWifiEnabled()) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
			// If setWifiEnabled returns false, the windows and marks stay unchanged and the method
			// returns false.
			if (wm.setWifiEnabled(true)) {
				// A normal trigger opens the connection window, marks Wi-Fi as app-enabled and
				// sends a "wifi on" event. A blackhole enable instead closes the window and clears
				// the app-enabled mark.
				if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
					hotspotRadioControl.setWifiEnableConnectionPeriod();
					Hotspot.hotspotLog(TAG,
							   "X-Radio triggerEnableWifi: wifi attempt connection period set until: " + new Date(hotspotRadioControl.getWifiEnableConnectionPeriod()));
					setWifiAppEnabled(hotspotService, true);
					HotspotUtil.selectHotspotAnalytics(hotspotService).sendEvent("wifi on");
				} else {
					hotspotRadioControl.clearWifiEnableConnectionPeriod();
					setWifiAppEnabled(hotspotService, false);
				}

				// In evaluation mode, EvalModeManager's enabled flag is also set.
				if (HotspotService.getInstance().isEvalModeEnabled()) {
					Hotspot.hotspotLog(TAG, "triggerEnableWifi: setting in EVAL mode");
					EvalModeManager.setEnabledByWrcFlag(true);
				}
				result = true;
			} else {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: enabling wifi failed");
				result = false;
			}
		} else {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: Wifi already enabled, returning");
			result = false;
		}
		return result;
	}

	// turn wifi on for external callers and trigger the external enable timer
	public static boolean triggerExternalEnableWifi(int triggerType, Context context) {
		boolean result = false;
		Hotspot.hotspotLog(TAG, "triggerExternalEnableWifi");

		// Policy and radio control come from the service singleton rather than the passed context,
		// so HotspotService.getInstance() must return a running service.
		HotspotService hotspotService = HotspotService.getInstance();
		HotspotPolicy hotspotPolicy = hotspotService.getHotspotPolicy();
		HotspotRadioControl hotspotRadioControl = hotspotService.getHotspotRadioControl();

		// Unlike the internal path, there is no blackhole or back-off check here; the instance
		// trigger method performs those before calling this one.
		if ((hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(context))) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerExternalEnableWifi: We are in monitor mode");
			return false;
		}

		WiFiManager wm = selectWiFiManager(context);
		if (wm == null) {
			return false;
		}

		// Same battery rule as the internal path: any plugged source skips the check, and an
		// unreadable level lets the request through.
		Intent battery =
			context.registerReceiver(null,
						 new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		boolean isPlugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		if (!isPlugged) {
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			double scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level >= 0 && scale > 0) {
				double percent_charged = ((double)level / scale) * 100;
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerExternalEnableWifi: battery level is " + percent_charged);
				if (percent_charged <
				    hotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
					Hotspot.hotspotLog(TAG,
							   "X-Radio triggerExternalEnableWifi: battery level below threshold");
					return false;
				}
			}
		}

		// check if we are in AP mode
		if (wm.isWifiApEnabled()) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerExternalEnableWifi: Access Point enabled");
			return false;
		}

		// check if we are in airplane mode
		if (isAirplaneMode(context)) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: Airplane mode");
			return false;
		}

		// Wi-Fi that is on without the app-enabled mark is treated as the user's and left alone.
		// If the app turned it on, the request continues and reissues the enable, scan and timer.
		if (wm.isWifiEnabled() && !isWifiAppEnabled(context)) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerExternalEnableWifi: wifi already enabled by user");
			return false;
		}

		if (triggerType == TRIGGER_POWER) {
			if (!hotspotRadioControl.isRadioControlUSBChargerEnabled()) {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerExternalEnableWifi: Trigger type is POWER but not in USB Charger mode, returning");
				return false;
			}
		}
		Hotspot.hotspotLog(TAG,
				   "X-Radio triggerExternalEnableWifi: proceeding");

		// turn wifi on
		if (wm.setWifiEnabled(true)) {

			// Same window and mark handling as the internal path, but without the analytics event.
			if (triggerType != TRIGGER_BLACKHOLE_AVOIDANCE) {
				hotspotRadioControl.setWifiEnableConnectionPeriod();
				setWifiAppEnabled(context, true);
			} else {
				hotspotRadioControl.clearWifiEnableConnectionPeriod();
				setWifiAppEnabled(context, false);
			}

			// indicate that both the scanning and
			// connecting assist should report back
			// in the future. So when the next
			// connection takes place the RC service
			// will be apprised of its status.
			setExternalTriggerNeedsConnectingResponse(true);
			// The report-back flags, the scan request and the external trigger timer are all
			// started only after the enable call succeeded.
			setExternalTriggerNeedsScanningResponse(true);

			// determine if there are any SSID's in view
			wm.startScan();

			// Start the external trigger timer in the HotspotService
			Intent external = new Intent("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer");
			// The intent is package-scoped, so only this app's service receives it.
			external.setPackage(context.getPackageName());
			context.startService(external);

			result = true;
		} else {
			Hotspot.hotspotLog(TAG, "X-Radio triggerExternalEnableWifi: enabling wifi failed");
			result = false;
		}
		return result;
	}

	private static boolean triggerEnableWifi(HotspotService hotspotService) {
		// Enterprise-only enabler used by the no-argument triggerEnableWifi. It acts only when
		// Wi-Fi is off and the enterprise flag is set, marking Wi-Fi as app-enabled before
		// switching it on. Monitor mode blocks it as it does elsewhere.
		boolean result = false;

		Hotspot.hotspotLog(TAG, "triggerEnableWifi");

		HotspotPolicy hotspotPolicy = hotspotService.getHotspotPolicy();
		if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(hotspotService)) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerEnableWifi: We are in monitor mode, returning");
			return false;
		}

		WiFiManager wm = selectWiFiManager(hotspotService);
		if (wm != null && !wm.isWifiEnabled()) {
			Hotspot.hotspotLog(TAG, "X-Radio triggerEnableWifi: enabling wifi");
			HotspotRadioControl hotspotRadioControl = hotspotService.getHotspotRadioControl();
			if (hotspotRadioControl.isRadioControlEnterpriseEnabled()) {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerEnableWifi: radio control enabled");
				setWifiAppEnabled(hotspotService, true);
				wm.setWifiEnabled(true);
				result = true;
			}
		}

		return result;
	}

	private static boolean triggerDisableWifi(HotspotService hotspotService) {
		// Switches Wi-Fi off if it is on and returns true once the disable call has been issued.
		// If Wi-Fi is already off it returns false, and callers count no disable.
		boolean result = false;

		Hotspot.hotspotLog(TAG, "triggerDisableWifi");

		HotspotPolicy hotspotPolicy = hotspotService.getHotspotPolicy();
		if (hotspotPolicy.getValueBoolean("wifi-control-enable-monitor-mode") && isMonitorMode(hotspotService)) {
			Hotspot.hotspotLog(TAG,
					   "X-Radio triggerDisableWifi: We are in monitor mode, returning");
			return false;
		}

		WiFiManager wm = selectWiFiManager(hotspotService);
		if (wm != null) {
			if (wm.isWifiEnabled()) {
				Hotspot.hotspotLog(TAG,
						   "X-Radio triggerDisableWifi: disabling wifi");
				// The app-disabled mark is set only when one of these three policy switches is on.
				// The analytics event and the evaluation flag are sent before Wi-Fi goes off.
				if (hotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
				    hotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
				    hotspotService.getHotspotRadioControl().isRadioControlUserDisablingEnabled()) {
					setWifiAppDisabled(hotspotService,
							   true);
				}
				HotspotUtil.selectHotspotAnalytics(hotspotService).sendEvent("wifi off");

				if (HotspotService.getInstance().isEvalModeEnabled()) {
					Hotspot.hotspotLog(TAG, "triggerDisableWifi: setting in EVAL mode");
					EvalModeManager.setDisabledByWrcFlag(true);
				}

				wm.setWifiEnabled(false);
				result = true;
			}
		}

		return result;
	}

	// Determines if the current network is 4G
	public static boolean isLTENetwork() {
		boolean result = false;
		HotspotService instance = HotspotService.getInstance();

		if (instance != null) {
			TelephonyManager tm = null;

			// Any exception, including an unknown network type, gives false.
			try {
				tm = new TelephonyManager(instance);
				result = tm.isNetworkTypeLTE();
			} catch (Exception ex) {}
		}

		return result;
	}

	// Determines if the current network is GSM
	public static boolean isGSMNetwork() {
		boolean result = false;
		HotspotService instance = HotspotService.getInstance();

		if (instance != null) {
			TelephonyManager tm = null;

			try {
				tm = new TelephonyManager(instance);
				result = tm.isNetworkTypeGSM();
			} catch (ClassNotFoundException e) {
			} catch (TelephonyManager.NetworkTypeUnknownException e) {
				// For an unknown network type the phone type decides; any further failure gives
				// false.
				try {
					result = tm.isPhoneTypeGSM();
				} catch (TelephonyManager.PhoneTypeUnknownException e2) {
				}
			}
		}

		return result;
	}

	// Determines if Cell data is available.
	public static boolean isCellDataAvailable() {
		boolean result = false;
		HotspotService instance = HotspotService.getInstance();

		// A missing service instance surfaces as a Throwable and yields false, like any other
		// failure.
		try {
			ConnectivityManager cmgr =
				(ConnectivityManager)instance.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			if (info != null && info.isAvailable()) {
				result = true;
			}
		} catch (Throwable th) {
			Hotspot.hotspotLog(TAG, "Throwable in isCellDataAvailable: "+th.toString());
		}

		return result;
	}

	// Determines if Cell data is connected.
	public static boolean isCellDataConnected() {
		boolean result = false;
		HotspotService instance = HotspotService.getInstance();

		try {
			ConnectivityManager cmgr =
				(ConnectivityManager)instance.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Requires mobile data to be both available and connected.
			if (info != null &&
			    info.isAvailable() &&
			    info.isConnected()) {
				result = true;
			}
		} catch (Throwable th) {
			Hotspot.hotspotLog(TAG, "Throwable in isCellDataConnected: "+th.toString());
		}

		return result;
	}

	public static boolean isMonitorMode(Context context) {
		SharedPreferences settings =
			context.getSharedPreferences("hotspotservice", 0);
		// Monitor mode means passive is on or auto-connect is off, with defaults taken from
		// resources. Example: passive false and auto-connect true gives false; changing either one
		// gives true.
		boolean serverSet =
			settings.getBoolean("passive",
					    ResourceHelper.getBoolean(context, "passive_mode_default"));
		boolean clientSet =
			settings.getBoolean("auto-connect",
					    ResourceHelper.getBoolean(context, "auto_connect_default"));
		return (serverSet == true || clientSet == false);
	}

	/**
	 * The three flags below are independent booleans in "hotspotservice", each false until it is
	 * written.
	 */
	public static boolean isWifiAppEnabled(Context c) {
		SharedPreferences prefs =
			c.getSharedPreferences("hotspotservice", 0);
		return prefs.getBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, false);
	}

	public static void setWifiAppEnabled(Context c, boolean active) {
		SharedPreferences prefs =
			c.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTINGS_WIFI_APPLICATION_ENABLED, active);
		prefedit.commit();
	}

	public static boolean isWifiAppDisabled(Context c) {
		SharedPreferences prefs =
			c.getSharedPreferences("hotspotservice", 0);
		return prefs.getBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, false);
	}

	public static void setWifiAppDisabled(Context c, boolean active) {
		SharedPreferences prefs =
			c.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTINGS_WIFI_APPLICATION_DISABLED, active);
		prefedit.commit();
	}

	public static boolean isWifiUserDisabled(Context c) {
		SharedPreferences prefs =
			c.getSharedPreferences("hotspotservice", 0);
		return prefs.getBoolean(SETTINGS_WIFI_USER_DISABLED, false);
	}

	public static void setWifiUserDisabled(Context c, boolean active) {
		SharedPreferences prefs =
			c.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTINGS_WIFI_USER_DISABLED, active);
		prefedit.commit();
	}

	public static boolean isForegroundActivityWifiSettings(Context context) {
		ActivityManager activityManager =
			(ActivityManager)(context.getSystemService(Context.ACTIVITY_SERVICE));

		// Looks only at the top activity of the most recent task and compares its class name with
		// the two settings screens.
		List<ActivityManager.RunningTaskInfo> services =
			activityManager.getRunningTasks(1);

		String activityClassName =
			services.get(0).topActivity.getClassName();

		return activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_2X) ||
			activityClassName.equals(WIFI_SETTINGS_ACTIVITY_CLASS_4X);
	}

	/*
	 * returns true when cell data is not available and either we are in airplane mode or
	 * the preferred network type shows there is no possibility that cell data could be used.
	 */
	public static boolean isWifiOnlyMode(Context context) {
		boolean result = false;

		if (context != null) {
			ConnectivityManager cmgr =
				(ConnectivityManager)context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// A missing mobile network, or one that is neither available nor connecting, counts as
			// Wi-Fi-only. After that come airplane mode and the mobile_data secure setting, where
			// any value other than 1 (the default) means disabled.
			if (info == null || (!info.isAvailable() && !info.isConnectedOrConnecting())) {
				result = true;
			} else {
				if (isAirplaneMode(context)) {
					result = true;
				} else {
					// Check the mobile_data setting
					if (Settings.Secure.getInt(context.getContentResolver(),
								   "mobile_data",
								   1) != 1) { // disabled
						result = true;
					} else { // enabled
						try {
							// Also Wi-Fi-only: a GSM phone with no SIM, or roaming while
							// data_roaming is 0. Helper exceptions are swallowed, so unreadable
							// SIM, phone type or roaming state leaves the result false.
							TelephonyManager tm = new TelephonyManager(context);
							// the phone type is used since the network type
							// does not cover devices supporting both CDMA and GSM
							if (tm.isPhoneTypeGSM() && tm.isSimAbsent()) {
								result = true;
							} else if (tm.isNetworkRoaming() &&
							    Settings.System.getInt(
								    context.getContentResolver(),
								    "data_roaming",
								    0) == 0) {
								// disabled
								result = true;
							}
						} catch (ClassNotFoundException e) {} catch (TelephonyManager.SimStateUnknownException e) {} catch (TelephonyManager.PhoneTypeUnknownException e) {} catch (TelephonyManager.RoamingStateUnknownException e) {}
					}
				}
			}
		}

		return result;
	}

	/* Triggers a wifi connection when there in no Cell Coverage */

	public void triggerWifiIfNoCellService(Context context) {
		// Registers the trigger listener for service-state changes. The listener unregisters
		// itself on its first callback, so each call is a one-shot check.
		try {
			android.telephony.TelephonyManager atm =
				(android.telephony.TelephonyManager)context.getSystemService(
					Context.TELEPHONY_SERVICE);
			if (atm != null) {
				atm.listen(mPhoneStateListenerTrigger,
					   PhoneStateListener.LISTEN_SERVICE_STATE);
			} else {
				Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
			}
		} catch (Exception ex) {
			Hotspot.hotspotLogStackTrace(TAG, ex);
		}
	}

	/**
	 * phone state listener for triggering enable
	 */
	private final PhoneStateListener mPhoneStateListenerTrigger = new PhoneStateListener() {
		// Only onServiceStateChanged does any work; the other overrides are empty. Because the
		// listener is an instance field, its callbacks reach this object's service and trigger
		// methods.
		@Override
		public void onDataConnectionStateChanged(int state) {}

		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {}

		@Override
		public void onDataActivity(int state) {}

		@Override
		public void onCellLocationChanged(CellLocation location) {}

		// unregister, then enable wifi if there is no service
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// Unregisters first, so the listener handles a single service state. A failure while
			// unregistering is logged and the state is still processed.
			try {
				android.telephony.TelephonyManager atm =
					(android.telephony.TelephonyManager)mHotspotService.getSystemService(
						Context.TELEPHONY_SERVICE);
				if (atm != null) {
					atm.listen(this, PhoneStateListener.LISTEN_NONE);
				} else {
					Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
				}
			} catch (Throwable tx) {
				Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE: Throwable unregistering listener: " +
						   tx.toString());
			}

			if (serviceState != null) {
				int state = serviceState.getState();

				// Out of service or powered off first attempts a non-external NO_COVERAGE enable.
				// The radio-control scan budget starts only if that enable succeeded and the
				// out-of-service or signal-strength flag is set.
				if ((state == ServiceState.STATE_OUT_OF_SERVICE ||
				     state == ServiceState.STATE_POWER_OFF) &&
				    triggerEnableWifi(TRIGGER_NO_COVERAGE, false) &&
				    (isRadioControlStateOutServiceEnabled() ||
				     isRadioControlSignalStrengthEnabled())) {
					initializeRadioControlScans();
				}
			}
		}

		@Override
		public void onSignalStrengthChanged(int asu) {}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {}
	};

	/**
	 * Returns false on definite evidence of no service: an LteRsrp of Integer.MAX_VALUE (or -120
	 * on non-GSM LTE), a GsmSignalStrength of -99, or a helper failure. Otherwise it returns true
	 * and registers mPhoneStateListenerCheck, which may still arm the coverage alarm when the real
	 * state arrives.
	 */
	public boolean isCellService(Context context, HotspotPolicy hotspotPolicy) {

		// create sticky intent
		Intent signalState =
			context.registerReceiver(null, new IntentFilter("android.intent.action.SIG_STR"));

		// get signal measurement items and test
		int signalMesurementItem;
		boolean isLTE = false;
		boolean isGSM = false;

		TelephonyManager tm = null;
		// A ClassNotFoundException or an unknown phone type returns false, which checkOutOfService
		// treats as out of service and so arms the alarm.
		try {
			tm = new TelephonyManager(context);
			isLTE = tm.isNetworkTypeLTE();
			isGSM = tm.isNetworkTypeGSM();
		} catch (ClassNotFoundException e) {
			return false;
		} catch (TelephonyManager.NetworkTypeUnknownException e) {
			try {
				isGSM = tm.isPhoneTypeGSM();
			} catch (TelephonyManager.PhoneTypeUnknownException e2) {
				return false;
			}
		}

		// The signal readings are skipped when no sticky signal broadcast exists.
		if (isLTE && signalState != null) {
			signalMesurementItem = signalState.getIntExtra("LteRsrp", -1);
			Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, LteRsrp is " +
					   signalMesurementItem);
			if (isGSM) {
				if (signalMesurementItem == RADIO_CONTROL_LTE_OUT_OF_COVERAGE) {
					return false;
				}
			} else {
				if (signalMesurementItem == RADIO_CONTROL_LTE_OUT_OF_COVERAGE ||
				    signalMesurementItem == -120) {
					return false;
				}
			}
		}

		if (isGSM && signalState != null) {
			signalMesurementItem = signalState.getIntExtra("GsmSignalStrength", -1);
			Hotspot.hotspotLog(TAG, "X-Radio checkTelephonySignal, GsmSignalStrength is " +
					   signalMesurementItem);
			// GSM treats -99 as no service here, while checkTelephonySignal ignores 99 as an
			// unknown strength.
			if (signalMesurementItem == -99) {
				return false;
			}
		}

		try {
			android.telephony.TelephonyManager atm =
				(android.telephony.TelephonyManager)context.getSystemService(
					Context.TELEPHONY_SERVICE);
			// Registration is undone by the listener itself after its first callback.
			if (atm != null) {
				atm.listen(mPhoneStateListenerCheck,
					   PhoneStateListener.LISTEN_SERVICE_STATE);
			} else {
				Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
			}
		} catch (Exception ex) {
			Hotspot.hotspotLogStackTrace(TAG, ex);
		}
		return true;
	}

	/**
	 * phone state listener for just checking service state
	 */
	private final PhoneStateListener mPhoneStateListenerCheck = new PhoneStateListener() {
		// Counterpart of the trigger listener. It unregisters itself on the first service state
		// and, for out-of-service or power-off, arms the coverage alarm after the policy wait
		// instead of enabling Wi-Fi directly. Other states are only logged.
		@Override
		public void onDataConnectionStateChanged(int state) {}

		@Override
		public void onCallForwardingIndicatorChanged(boolean cfi) {}

		@Override
		public void onDataActivity(int state) {}

		@Override
		public void onCellLocationChanged(CellLocation location) {}

		// unregister, then set the coverage alarm if there is no service
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			HotspotPolicy hotspotPolicy = mHotspotService.getHotspotPolicy();
			try {
				android.telephony.TelephonyManager atm =
					(android.telephony.TelephonyManager)mHotspotService.getSystemService(
						Context.TELEPHONY_SERVICE);
				if (atm != null) {
					atm.listen(this, PhoneStateListener.LISTEN_NONE);
				} else {
					Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE : Null Telephony Manager");
				}
			} catch (Throwable tx) {
				Hotspot.hotspotLog(TAG, "X-Radio SERVICE_STATE: Throwable unregistering listener: " +
						   tx.toString());
			}

			if (serviceState != null) {
				int state = serviceState.getState();

				switch (state) {
				case ServiceState.STATE_EMERGENCY_ONLY:
					Hotspot.hotspotLog(TAG,
							   "X-Radio SERVICE_STATE went STATE_EMERGENCY_ONLY");
					break;

				case ServiceState.STATE_IN_SERVICE:
					Hotspot.hotspotLog(TAG,
							   "X-Radio SERVICE_STATE went STATE_IN_SERVICE");
					break;

				case ServiceState.STATE_OUT_OF_SERVICE:
				case ServiceState.STATE_POWER_OFF:
					Hotspot.hotspotLog(TAG,
							   "X-Radio SERVICE_STATE went STATE_OUT_OF_SERVICE");
					long alarmTime =
						hotspotPolicy.getValueInteger("radio-control-policy-wait-time");
					Hotspot.hotspotLog(TAG, "X-Radio STATE_OUT_OF_SERVICE: setting alarm. Alarm time is "
							   + alarmTime + " seconds ahead");
					setCoverageAlarm(alarmTime, TRIGGER_NO_COVERAGE);
					break;
				}
			}
		}

		@Override
		public void onSignalStrengthChanged(int asu) {}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {}
	};

	/*
	 * called when wifi is connected to an AP
	 */
	public void wifiConnected(Context context) {
		// send analytics
		SharedPreferences settings =
			context.getSharedPreferences(SETTINGS_BUNDLE, 0);
		// Reads the trigger recorded by a successful non-external enable; -1 means there is
		// nothing to report.
		int triggerType =
			settings.getInt(SETTINGS_TRIGGER_TYPE, -1);
		Hotspot.hotspotLog(TAG, "wifiConnected - triggerType = " + triggerType);
		if (triggerType != -1) {
			// remove the setting to represent we've reported this
			// connected event
			SharedPreferences.Editor preferenceEditor = settings.edit();
			// The 3G and 4G low-signal triggers share one counter. Enterprise and blackhole
			// triggers have no counter but still have their key removed, so each enable is
			// reported at most once.
			switch (triggerType) {
			case TRIGGER_USER_ACTIVITY:
				mAnalyticsReporter.incValue("rccua");
				break;
			case TRIGGER_POWER:
				mAnalyticsReporter.incValue("rccpwr");
				break;
			case TRIGGER_NO_COVERAGE:
				mAnalyticsReporter.incValue("rcccvg");
				break;
			case TRIGGER_LOW_SIGNAL_3G:
			case TRIGGER_LOW_SIGNAL_4G:
				mAnalyticsReporter.incValue("rcclsg");
				break;
			case TRIGGER_ROAMING:
				mAnalyticsReporter.incValue("rccrmg");
				break;
			case TRIGGER_LOCATION:
				mAnalyticsReporter.incValue("rccloc");
				break;
			}
			preferenceEditor.remove(SETTINGS_TRIGGER_TYPE);
			preferenceEditor.commit();
		}
	}

	/*
	 * called when wifi has been disabled by the user.
	 */
	public void userDisabledWifi(Context context) {
		// Sends an analytics counter and nothing else.
		mAnalyticsReporter.incValue("rcudct");
	}

	/***************** statistics ***********************/

	/*
	 * reset the counts used for analyizing the radio controller
	 */
	public void resetStatistics() {
		// Clears only the in-memory statistics; the persisted enable and disable counts in
		// preferences are untouched.
		mTriggerCounts.clear();
		mConnectionCounts.clear();
		mLastTriggerType = 0;
		mLastConnectionType = 0;
		mWifiDisabledByAppCount = 0;
		mWifiDisabledByUserCount = 0;
		mWifiEnabledByAppCount = 0;
		mWifiEnabledByUserCount = 0;
	}

	/**
	 * Returns the live table rather than a copy, so any change the caller makes alters the counts.
	 */
	public Hashtable<Integer, Integer> getTriggerCounts() {
		return mTriggerCounts;
	}

	public Hashtable<Integer, Integer> getConnectionCounts() {
		return mConnectionCounts;
	}

	public int getLastTriggerType() {
		return mLastTriggerType;
	}

	public void setLastTriggerType(int type) {
		mLastTriggerType = type;
	}

	public int getLastConnectionType() {
		return mLastConnectionType;
	}

	public void setLastConnectionType(int type) {
		mLastConnectionType = type;
	}

	public int getWifiDisabledByAppCount() {
		return mWifiDisabledByAppCount;
	}

	public void setWifiDisabledByAppCount(int count) {
		mWifiDisabledByAppCount = count;
	}

	public int getWifiDisabledByUserCount() {
		return mWifiDisabledByUserCount;
	}

	public void setWifiDisabledByUserCount(int count) {
		mWifiDisabledByUserCount = count;
	}

	public int getWifiEnabledByAppCount() {
		return mWifiEnabledByAppCount;
	}

	public void setWifiEnabledByAppCount(int count) {
		mWifiEnabledByAppCount = count;
	}

	public int getWifiEnabledByUserCount() {
		return mWifiEnabledByUserCount;
	}

	public void setWifiEnabledByUserCount(int count) {
		// Sends an analytics increment on every call, whatever count is passed, before storing it.
		mAnalyticsReporter.incValue("rcuect");
		mWifiEnabledByUserCount = count;
	}

	public int getLastDisableType(Context context) {
		SharedPreferences prefs =
			context.getSharedPreferences("hotspotservice", 0);
		// Returns -1 when no enterprise disable has been recorded or the record was cleared by the
		// no-argument triggerEnableWifi.
		return prefs.getInt(SETTINGS_ENABLE_TRIGGER_TYPE, -1);
	}

	public void setLastDisableType(Context context, int lastDisableType) {
		SharedPreferences prefs =
			context.getSharedPreferences("hotspotservice", 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		// Written only by triggerDisableWifi, and only for enterprise disables.
		prefedit.putInt(SETTINGS_ENABLE_TRIGGER_TYPE, lastDisableType);
		prefedit.commit();
	}

	/**
	 * Created in the constructor and stopped by schedulePeriodicRadioControlCheck before each
	 * periodic task is queued.
	 */
	SchedulerForRadioControl mRadioControlScheduledTask;
	final boolean mNewScheduler = false;
}
