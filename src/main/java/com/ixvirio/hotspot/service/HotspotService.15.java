package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main service for the hotspot client.
 *
 * This class controls the following: 
 * - Accepting terms and conditions 
 * - Managing the configured network list
 * - Connect and disconnect
 * - Blacklist
 * - Profile DB update
 * - Handling of sign up registration
 */

public class HotspotService extends Service {

	// statics
	private static Context mContext = null;

	// cpid of this build, compared against the stored one
	private int EWFN_CPID;

	// members
	private Hotspot mHotspot = null;
	private WiFiManager mWm = null;

	// profile update lock -- one reader (or writer)
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	// Keep track of outstanding threads.
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	// T&C state -- not persistent across reboots
	private String mTCSsid = null;
	private String mTCBssid = null;

	// Status of sign up process; actively processing registration message from core
	private boolean mRegistrationResultPending = false;

	// Current connection state
	private static int mCurrentStatus = -1;

	// Policy settings
	private HotspotPolicy mHotspotPolicy = null;

	// Guards concurrent database update checks
	private final UpdateDbMonitor updateDbMonitor;

	// Serializes database setup and renaming
	private final Object UPDATE_LOCK;

	private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
		Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

		if (null == ssid) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
			return;
		}

		if (null == bssid) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
			return;
		}

		List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
		if (null == configuredNets) {
			Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
			return;
		}
		setBypassBlacklist(bypassBlacklist);

		// user has explicitly requested connection to this network
		// start the connection timer
		startConnectionTimer(ssid, bssid);

		// Check if this was the TCNetwork
		if (mTCSsid != null && mTCBssid != null) {
			if (ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
				HotspotNotificationManager.getInstance().hideTCNotification();
			}
		}

		// Check blacklist for bssid to connect to -- it should not be in the blacklist
		if (isInBlacklist(ssid, bssid)) {
			Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
			deleteFromBlacklist(ssid, bssid);
		}

		if (isNetworkConfigured(ssid)) {
			for (WifiConfiguration cfg : configuredNets) {
				if (cfg == null) {
					continue;
				}
				if (cfg.SSID == null) {
					continue;
				}

				String cmpSsid = HotspotUtil.hexSSID(cfg.SSID);

				if (ssid.equals(cmpSsid)) {
					// this is actually the network we want to connect to
					Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid + " " + bssid);
					mWm.enableNetwork(cfg.networkId, true);
					break;
				}
			}
		} else {
			// add network entry for this SSID
			HotspotProfile prof = new HotspotProfile();
			prof.ssid = ssid;
			HotspotRadioControl.addNetworkEntry(mContext, prof, true);
			Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
		}
		
	}

	/**
	 * _disableNetwork
	 * 
	 * inputs: { SSID -- name of the network to disable }
	 * 
	 * effects: marks the SSID as permanently blacklisted in the scan list and forgets the network
	 * 
	 * threading: _disableNetwork is a long-running method. Do not call it in the gui thread. Use doDisableNetwork(),
	 * which spawns a thread to perform the disabling
	 */
	private void doDisableNetwork(final String ssid, final String bssid) {
		Thread t = new Thread() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
					_disableNetwork(ssid, bssid, false);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
					Hotspot.hotspotLogStackTrace("HotspotService", t);
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		};

		mOutstandingThreads.incrementAndGet();
		t.start();
	}

	private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {
		ScanList blacklist = getScanList();

		blacklist.setBlacklistedPermanently(new SSID(ssid), bssid);

		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (null == nets) {
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		boolean disconnected = false;

		if (!keepTCNotification && mTCSsid != null) {
			if (ssid != null && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
				HotspotNotificationManager.getInstance().hideTCNotification();
				setTCNetwork(null, null, null, 0);
			}
		}

		// generally this should disable a single network
		for (WifiConfiguration cfg : nets) {
			if (cfg == null) {
				continue;
			}
			if (cfg.SSID == null) {
				continue;
			}

			String cmpssid = HotspotUtil.hexSSID(cfg.SSID);

			if (ssid.equals(cmpssid)) {
				removeNetwork(cfg, true);
				disconnected = true;
			}
		}

		if (disconnected) {
			reconnect();
		}
	}

	String _getTC(String ssid, String bssid) {
		String r = mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
		return r;
	}

	boolean _acceptTC(String _ssid, String _bssid) {
		String bssid = _bssid.replaceAll(":", "");

		SSID ssid = new SSID(_ssid, bssid);

		setTCNetwork(null, null, null, 0);

		boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid);

		if (success) {
			deleteFromBlacklist(ssid, null);
			HotspotNotificationManager.getInstance().hideNotification(true);
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + ssid.toString());
			sl.markInserted(ssid);
		}
		return success;
	}

	// -----------------------------------------------------------------------
	// Account Setup Methods
	//
	// -----------------------------------------------------------------------

	private void doHotspotRegister(int mode) {
		Hotspot.hotspotLog("HotspotService", 4, "doHotspotRegister" + mode);

		if (!mRegistrationResultPending) {
			mRegistrationResultPending = true;
			mHotspot.hotspotRegister(mode);
			mOutstandingThreads.incrementAndGet();
		}
	}

	private void doAutoSignup() {
		// always request top-level terms and conditions
		if (!getGlobalTCAccepted()) {
			if (getRegState() == 153) {
				doHotspotRegister(153);
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "Begin signup");

			HotspotDB.deleteExternalDb(mContext);

			Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
			doHotspotRegister(153);
		}
	}

	private String getMacAddress() {
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (inf != null) {
				String mac = inf.getMacAddress();
				if (mac != null) {
					return mac.replaceAll(":", "");
				}
			}
		} catch (Exception e) {
			// nothing
		}
		return null;
	}

	private String getPhoneNumber() {
		String number = null;
		if (havePhoneStatePermission()) {
			try {
				TelephonyManager tm = new TelephonyManager(this);
				number = tm.getLine1Number();
			} catch (Exception e) {
				// could be SecurityException if permission not granted in manifest.
				Hotspot.hotspotLog("HotspotService", "getPhoneNumber: Exception getting number: " + e.toString());
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "getPhoneNumber: No phone state permission; can't read number");
		}
		return number;
	}

	private String getHashedPhoneNumber() {
		String hashedNumber = null;

		try {
			hashedNumber = CoreUtils.md5(getPhoneNumber());
		} catch (Exception e) {
			// nothing
		}
		return hashedNumber;
	}

	public boolean getRoaming() {
		boolean roamingEnabled = false;

		try {
			TelephonyManager tm = new TelephonyManager(this);
			roamingEnabled = tm.isNetworkRoaming();
		} catch (Exception e) {
			// nothing
		}
		return roamingEnabled;
	}

	private String getDeviceId_2() {
		String id = null;
		try {
			TelephonyManager tm = new TelephonyManager(this);
			id = tm.getDeviceId();
		} catch (Exception e) {
			// could be SecurityException if permission not granted in manifest.
		}
		return id;
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String pn) {
		return pn;
	}

	private static String getAutoSignupPasswordFromPhoneNumber(String pn) {
		return CoreUtils.md5(pn).substring(0, 8);
	}

	private static String getAutoSignupUsernameFromMacAddress(String mac) {
		return mac;
	}

	private static String getAutoSignupPasswordFromMacAddress(String mac) {
		return CoreUtils.md5(mac).substring(0, 8);
	}

	private String getAndroidId() {
		return new BigInteger(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), 16).toString();
	}

	private String getAutoSignupUsername() {
		String s = null;

		String pn = null;

		Integer encryptOption = ResourceHelper.getInteger(this, "msisdn");
		if (encryptOption == null) {
			encryptOption = 0;
		}
		Hotspot.hotspotLog("HotspotService", "getAutoSignupUsername: encryptOption = " + encryptOption);
		if (encryptOption == 1) {
			pn = getHashedPhoneNumber();
		} else if (encryptOption == 999) {
			// Special case for android ID
			pn = getAndroidId();
		} else {
			pn = getPhoneNumber();
		}
		if (pn != null && pn.length() > 0) {
			s = getAutoSignupUsernameFromPhoneNumber(pn);
		} else if (!ResourceHelper.getBoolean(mContext, "require_phone_number")) {
			String mac = getMacAddress();
			if (mac != null) {
				s = getAutoSignupUsernameFromMacAddress(mac);
			}
		}

		return s;
	}

	private String getAutoSignupPassword() {
		String s = null;

		String pn = null;

		Integer encryptOption = ResourceHelper.getInteger(this, "msisdn");
		if (encryptOption == null) {
			encryptOption = 0;
		}
		Hotspot.hotspotLog("HotspotService", "getAutoSignupPassword: encryptOption = " + encryptOption);
		if (encryptOption == 1) {
			pn = getHashedPhoneNumber();
		} else if (encryptOption == 999) {
			// Special case for android ID
			pn = getAndroidId();
		} else {
			pn = getPhoneNumber();
		}

		if (pn != null && pn.length() > 0) {
			s = getAutoSignupPasswordFromPhoneNumber(pn);
		} else if (!ResourceHelper.getBoolean(mContext, "require_phone_number")) {
			String mac = getMacAddress();
			if (mac != null) {
				s = getAutoSignupPasswordFromMacAddress(mac);
			}
		}
		return s;
	}

	public static boolean isSignupComplete(Context ctx) {
		boolean complete = ctx.getSharedPreferences("hotspot", MODE_PRIVATE).getBoolean("signup-complete", false);

		return complete;
	}

	@SuppressWarnings("unused")
	private void setSignupComplete(boolean complete) {
		SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("signup-complete", complete);
		spe.commit();

		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + complete);
	}

	private int getRegState() {
		int regState = 153;

		String regStatus = getSharedPreferences("hotspot", MODE_PRIVATE).getString("registration-status", "unknown");
		if (regStatus != null && regStatus.equals("pending")) {
			regState = 151;
		} else if (regStatus != null && regStatus.equals("complete")) {
			regState = 150;
		}

		Hotspot.hotspotLog("HotspotService", "regStatus: " + regStatus + "; regState: " + regState);

		return regState;
	}
	
	

	public boolean getGlobalTCAccepted() {
		if (ResourceHelper.getBoolean(mContext, "global_tc_required")
				&& getSharedPreferences("hotspotservice", MODE_PRIVATE).getInt("global-tc-accepted", 0) != 1) {
			return false;
		}
		return true;
	}

	protected int getGlobalTCState() {
		if (ResourceHelper.getBoolean(mContext, "global_tc_required")) {
			return getSharedPreferences("hotspotservice", MODE_PRIVATE).getInt("global-tc-accepted", 0);
		}
		// accepted if global T&C not required
		return 1;
	}

	protected String getGlobalTCStateString() {
		String tcState = "undefined";

		switch (getGlobalTCState()) {
			case 1 : {
				tcState = "accepted";
				break;
			}
			case 0 : {
				tcState = "no-response";
				break;
			}
			case -1 : {
				tcState = "declined";
				break;
			}
		}
		return tcState;
	}

	/**
	 * Check for new profile database, attempt to download it if our current copy is older.
	 */
	public void doDbUpdateCheck() {

		boolean doUpdateCheckAllowed = true;
		if (passiveMode()) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			doUpdateCheckAllowed = false;
		} else if (!isSignupComplete(mContext)) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			doUpdateCheckAllowed = false;
		} else if (cvnDisabled()) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			doUpdateCheckAllowed = false;
		} else if (!autoConnectEnabled()) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			doUpdateCheckAllowed = false;
		}

		if (!doUpdateCheckAllowed) {
			return;
		}

		try {
			if (!updateDbMonitor.tryUpdate()) {
				return;
			}

			synchronized (UPDATE_LOCK) {
				if (mCurrentStatus == 1) {
					// Try to set up the external and internal databases.

					Hotspot.hotspotLog("HotspotService", "Setting up external database...");
					boolean extDownloaded = HotspotDB.handleExternalDbSetup(mHotspot, mContext);

					Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
					boolean intDownloaded = HotspotDB.handleInternalDbUpdate(mContext);

					if (extDownloaded || intDownloaded) {
						if (!acquireProfileUpdateLock()) {
							return;
						}
						try {
							if (extDownloaded) {
								HotspotDB.renameExternalDb(mContext);
							}
							if (intDownloaded) {
								HotspotDB.renameInternalDb(mContext);
							}
						} finally {
							mProfileUpdateRunning.set(false);
						}
					}
				} else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular")
						&& (mCurrentStatus == 7 || !CoreUtils
								.isWifiConnected(mContext, null))) {

					// Policy allows the initial database download when not on wifi.
					Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");

					if (HotspotDB.handleExternalDbSetup(mHotspot, mContext)) {
						if (!acquireProfileUpdateLock()) {
							return;
						}
						try {
							HotspotDB.renameExternalDb(mContext);
						} finally {
							mProfileUpdateRunning.set(false);
						}
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			updateDbMonitor.finished();
		}
	}

	/**
	 * Clear connected state if ssid/bssid matches that of the T&C/blacklist.
	 * 
	 * bssid may be null if we are removing the network.
	 */
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);

		if (ssid == null) {
			return;
		}

		if (bssid != null) {
			if (mTCSsid != null && mTCBssid != null && mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
				HotspotNotificationManager.getInstance().hideTCNotification();
				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		} else {
			// match by ssid only
			if (mTCSsid != null && mTCSsid.equals(ssid)) {
				Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
				HotspotNotificationManager.getInstance().hideTCNotification();
				deleteFromBlacklist(mTCSsid, mTCBssid);
				setTCNetwork(null, null, null, 0);
			}
		}
	}

	/**
	 * Clear connected state from T&C and blacklist
	 */
	public void clearTCState() {
		Hotspot.hotspotLog("HotspotService", "clearTCState");
		HotspotNotificationManager.getInstance().hideTCNotification();
		if (mTCSsid != null && mTCBssid != null) {
			deleteFromBlacklist(mTCSsid, mTCBssid);
		}

		setTCNetwork(null, null, null, 0);
	}

	private void updatePassiveModeReportTime(long t) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putLong("next-aggregate-report", t);
		prefedit.commit();
	}

	// ------- BEGIN EULA NOTIFICATIONS -------

	private void rebootEULANoticeAlarm() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		long alarmTime = prefs.getLong("next-eula-notification-time", -1);

		if (alarmTime != -1) {
			setEULANoticeAlarm(alarmTime);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void scheduleEULANoticeAlarm() {
		// wait a bit before launching.
		Integer eulaFrequency = ResourceHelper.getInteger(mContext, "eula_notify_frequency");
		long alarmTime = System.currentTimeMillis()
				+ (eulaFrequency == null ? 30 : eulaFrequency) * 1000;

		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putLong("next-eula-notification-time", alarmTime);
		prefedit.commit();

		setEULANoticeAlarm(alarmTime);
	}

	private void setEULANoticeAlarm(long alarmTime) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getEULANoticePendingIntent();
		am.set(AlarmManager.RTC, alarmTime, pi);
	}

	@SuppressLint("CommitPrefEdits")
	private void cancelEULANoticeAlarm() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();

		prefedit.putLong("next-eula-notification-time", -1);
		prefedit.commit();

		cancelEULANoticeAlarm(getEULANoticePendingIntent());
	}

	private void cancelEULANoticeAlarm(PendingIntent pi) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	private PendingIntent getEULANoticePendingIntent() {
		Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		doAlarm.setPackage(this.getPackageName());
		doAlarm.putExtra("displayed", false);
		return PendingIntent.getService(mContext, 0, doAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// ------- END EULA NOTIFICATIONS -------

	/*
	 * Schedule alarms and retrieve period from the hotspot policy
	 */
	public void setSchedulerAlarm() {

		Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() called");

		long period = mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60) * 1000;

		Hotspot.hotspotLog("HotspotService", "setSchedulerAlarm() period = " + period);

		// Failed to obtain scheduling period
		if (period == -1) {
			Hotspot.hotspotLog("HotspotService", "failed to obtain scheduler alarm period");
		} else {
			long alarmTime = System.currentTimeMillis() + period;
			PendingIntent pi = getAlarmPendingIntent();
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, alarmTime, pi);

			Hotspot.hotspotLog("HotspotService", String.format("setSchedulerAlarm() scheduled for @ %s", new Date(
					alarmTime)));
		}

	}

	private PendingIntent getAlarmPendingIntent() {
		Intent doAlarm = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");
		doAlarm.setPackage(this.getPackageName());
		doAlarm.setAction("com.ixvirio.hotspot.SchedulerAlarmEvent");
		return PendingIntent.getBroadcast(mContext, 0, doAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void cancelSchedulerAlarm() {
		cancelSchedulerAlarm(getAlarmPendingIntent());
	}

	private void cancelSchedulerAlarm(PendingIntent pi) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}

	/**
	 * Check whether the first scan has been completed (scan list and blacklist already updated)
	 * 
	 * @return boolean - true if value set in shared preference true; otherwise false.
	 */
	public boolean isFirstScanProcessed() {

		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);

		return (prefs.getBoolean("first-scan-processed", false));
	}

	/**
	 * Set shared preference to keep track that the first scan since startup has been completed after processing.
	 * 
	 * @param processed
	 */
	@SuppressLint("CommitPrefEdits")
	public void setFirstScanProcessed(boolean processed) {
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = sp.edit();
		prefedit.putBoolean("first-scan-processed", processed);
		prefedit.commit();
	}

	/*
	 * Check if the cpid has changed. If no cpid is stored yet, the current one is stored and treated as unchanged.
	 */
	@SuppressLint("CommitPrefEdits")
	private boolean cpidChanged() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		int cpid = prefs.getInt("cpid", -1);
		if (cpid == -1) {
			cpid = EWFN_CPID;
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putInt("cpid", EWFN_CPID);
			prefedit.commit();
		}
		if (cpid != EWFN_CPID) {
			return true;
		}
		return false;
	}

	

}
