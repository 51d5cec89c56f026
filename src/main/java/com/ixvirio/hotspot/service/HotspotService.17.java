package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.io.File;
import java.util.List;

public class HotspotService extends Service {
	private static Context mContext = null;
	private Hotspot mHotspot = null;

	public static String appLogFileName = "";
	/** Session Reporter */
	private HotspotSessionReporter mSessionReporter;

	private HotspotRadioControl mHotspotRadioControl = null;

	/**
	 * flag to avoid Eula notice being written to status bar more than once.
	 */
	public boolean mEulaNoticeDisplayed = false;

	private WiFiManager mWm = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	
	/** The SSID and BSSID of the network we're currently connected to
	 * (whether or not we're logged in)
	 */
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	public boolean mDoingPeriodicAliveCheck = false;

	private Thread mReportThread = null;

	private AnalyticsReporter mAnalyticsReporter = null;

	private HotspotPolicy mHotspotPolicy = null;

	@SuppressLint("CommitPrefEdits")
	private boolean handleAggregateReport() {
		boolean didReport = false;
		Hotspot.hotspotLog("HotspotService", "Attempting to handle a X-DS-AGGREGATE-REPORT");
		if (HotspotRadioControl.isAirplaneMode(mContext) &&
			!CoreUtils.isWifiConnected(mContext, null)) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
			return didReport;
		}
		if (mReportThread != null) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
			return didReport;
		}
		int state = getGlobalTCState();
		if (state != 1) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
			return didReport;
		}
		SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long report_time = sp.getLong("next-aggregate-report", 0);

		if (report_time == 0) {
			report_time = System.currentTimeMillis() +
				getReportingInterval(getReportFailures() > 0) * 1000;

			// never had this set, so set it now and don't report
			SharedPreferences.Editor prefedit = sp.edit();
			prefedit.putLong("next-aggregate-report", report_time);
			prefedit.commit();
		} else if (report_time > System.currentTimeMillis()) {
			Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = " + (report_time - System.currentTimeMillis()));
		} else {
			if (cvnDisabled()) {
				didReport = true;
			} else {
				didReport = true;
			}
		}
		return didReport;
	}
	/**
	 * Sets the specified value for 'report failures'
	 * 
	 * @param value
	 */
	@SuppressLint("CommitPrefEdits")
	private void setReportFailures(int value) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("report-failures", value);
		spe.commit();
	}

	/**
	 * Increments the number of 'report failures'
	 * 
	 * @return the new value
	 */
	@SuppressLint("CommitPrefEdits")
	private int incReportFailures() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		int fails = sp.getInt("report-failures", 0);
		fails++;
		spe.putInt("report-failures", fails);
		spe.commit();
		return fails;
	}

	/**
	 * Get the number of consecutive report failures
	 * 
	 * @return the value
	 */
	private int getReportFailures() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getInt("report-failures", 0);
	}

	/**
	 * Returns the delay before the next report: the failure delay while retries remain,
	 * otherwise the regular reporting interval.
	 * 
	 * @param failure
	 * @return either failure or success report delay
	 */
	private long getReportingInterval(boolean failure) {

		long intervalSecs = 0;
		int failures;

		if (failure) {
			failures = incReportFailures();
		} else {
			failures = 0;
		}

		if ((failure) &&
			(failures < mHotspotPolicy.getValueInteger("reporting-retries", 10) + 1)) {
			// short delay
			intervalSecs = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);

		} else {
			// long delay
			intervalSecs = mHotspotPolicy.getValueInteger("reporting-interval", 86400);
			setReportFailures(0);
		}

		// failsafe
		if (intervalSecs > 30 * 86400) { // a month
			intervalSecs = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
		}
		return intervalSecs;
	}

	/**
	 * Finds the number of WiFi networks configured.
	 * 
	 * @param secure
	 *            flag to indicate whether to count only secure networks.
	 * @return the number of configured networks.
	 */
	int getNumNetworks(boolean secure) {
		int res = 0;
		final List<WifiConfiguration> netsref = mWm.getConfiguredNetworks();
		if (netsref != null) {
			for (final WifiConfiguration wconfig : netsref) {
				if (isSecureConfiguration(wconfig) == secure) {
					res++;
				}
			}
		}
		return res;
	}

	/**
	 * Print out comma-seperated LTE diagnostics
	 */
	public void printCommaSeparatedLTEStats() {
		String LOG_LTE_TAG = "LTE-Diagnostics";
		if (mIntelligentNetworkManager == null ||
			!HotspotRadioControl.isLTENetwork() ||
			mCurrentSsid == null ||
			mCurrentSsid.length() == 0) {
			return;
		}

		boolean isFon = false;
		try {
			isFon = isSecure(mCurrentSsid, mCurrentBssid);
		} catch (SecurityUnknownException e) {
			Hotspot.hotspotLog("HotspotService", Log.ERROR, "Security exception for " + mCurrentSsid);
		}
		if (isFon && !mDoingPeriodicAliveCheck)
			return; // Skip secure networks unless mDoingPeriodicAliveCheck

		int cqi = LteStrengthMonitor.getLteCqi();
		int rsrp = LteStrengthMonitor.getLteRsrp();
		int rsrq = LteStrengthMonitor.getLteRsrq();
		double rssnr = LteStrengthMonitor.getLteRssnr();
		int rssi = LteStrengthMonitor.getLteRssi();
		int asu = LteStrengthMonitor.getLteAsuLevel();
		int calcrsrp = asu - 140;
		int calccqi = LteStrengthMonitor.getCalculatedLteCqi();
		double filtcqi = LteStrengthMonitor.getFilteredLteCqi();
		double filtrsrq = LteStrengthMonitor.getFilteredLteRsrq();
		Hotspot.hotspotLog(LOG_LTE_TAG, "CQI," + cqi + ",RSRP," + rsrp + ",RSRQ," + rsrq +
			",RSSNR," + rssnr + ",RSSI," + rssi + ",calcRSRP," + calcrsrp + ",calcCQI," + calccqi +
			",filtCQI," + filtcqi + ",filtRSRQ," + filtrsrq);
	}

	/**
	 * Simple wrapper around the removeNetwork method
	 * 
	 * @param cfg the configuration to remove
	 * @return the result of WiFiManager.removeNetwork
	 */
	private int removeNetwork(WifiConfiguration cfg) {
		return removeNetwork(cfg, false);
	}

	private int removeNetwork(WifiConfiguration cfg, boolean noqoe) {
		Hotspot.hotspotLog("HotspotService", "Removed network netId = " +
			cfg.networkId + " ssid = " + cfg.SSID +
			(noqoe ? " QoE: " + HotspotQoE.getCurrentQosScore("wifi") : ""));

		return mWm.removeNetwork(cfg.networkId);
	}

	/**
	 * Returns the path of the given file at the root of the SD card
	 */
	private String atSDRoot(String fName) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fName;
	}

	/**
	 * Move a log file at the SD card root to a new name, unless the new one already exists
	 * 
	 * @param fn the "old" file name
	 * @param fnto the new one
	 */
	void moveLogInSDRoot(String fn, String fnto) {
		File fl = new File(atSDRoot(fn));
		File flto = new File(atSDRoot(fnto));
		if (fl.exists() && !flto.exists()) {
			// rename old to new
			boolean b = fl.renameTo(flto);
			// and remove old if succeeded
			if (b) {
				fl.delete();
			}
		}
	}

	/**
	 * If SDK or user-defined log file
	 * was created under "old" version, move it to a file name that includes a timestamp
	 * so we don't blow the old one away
	 */
	void initLog() {
		String v = getLastVersion();
		if (v.isEmpty() || !v.equals(Hotspot.hotspotVersion())) {
			Long tsLong = System.currentTimeMillis() / 1000;
			String ts = tsLong.toString();
			moveLogInSDRoot(getLogFileName(), getLogFileName().replace(".txt", "_" + ts + ".txt"));
			moveLogInSDRoot("ds_eval_mode.txt", "ds_eval_mode.txt".replace(".txt", "_" + ts + ".txt"));
			setLastVersion(Hotspot.hotspotVersion());
		}

		convertLogFileName();
	}

	/**
	 * sets the name of the normal log file from the app name
	 */
	protected void convertLogFileName() {
		String name = ResourceHelper.getString(mContext, "app_name");
		String newName;
		if (name != null) {
			// Spaces are not a good idea in file names - underscore them out
			newName = name.toLowerCase().replace(" ", "_");
		} else {
			newName = "error_in_config";
		}
		setLogFileName(newName);
		Hotspot.hotspotLog("HotspotService", "convertLogFileName: normal log file name: " + newName);
	}

	/**
	 * Slightly more sophisticated wrapper that hands off to CORE for the core part,
	 * sets a local static and write in log
	 * 
	 * @param name
	 */
	public void setLogFileName(String name) {
		Hotspot.hotspotSetLogFileName(this, name);
		appLogFileName = name;
		Hotspot.hotspotLog("HotspotService", "setLogFileName: " + name);
	}

	/**
	 * Set flag indicating that we are at this version
	 * so don't need to call initLog again for this version
	 * 
	 * @param v
	 */
	void setLastVersion(String v) {
		putShared("LAST_VERSION", v);
	}

	/**
	 * stored value indicating what version this preference file is at
	 * If this does not match Hotspot.hotspotVersion() should call initLog()
	 * 
	 * @return
	 */
	String getLastVersion() {
		return getShared("LAST_VERSION", "");
	}

	/**
	 * Perform the isInProfileDb check, but using the alternate algorithm
	 * (trying to avoid getting security for non-current network, generally)
	 * 
	 * @param ssid
	 * @param bssid
	 * @return
	 */
	protected boolean isInProfileDbAlt(SSID ssid, String bssid) {
		boolean res = false;
		try {
			res = isInProfileDb(ssid, bssid);
		} catch (SecurityUnknownException e1) {
			if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid)) {
				try {
					boolean sec = isCurrentConnectionSecure();
					res = isInProfileDb(ssid, sec);
				} catch (SecurityUnknownException e2) {
					Hotspot.hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - Failed to get security info for " + ssid.toString());
				}
			} else {
				Hotspot.hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - not current network " + ssid.toString());
			}
		}
		return res;
	}

	public boolean isMobile4G(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null &&
			activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE &&
			activeNetwork.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
			return true;
		} else {
			return false;
		}
	}

	public long getShared(String key, long defValue) {
		SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getLong(key, defValue);
	}

	public boolean getShared(String key, boolean defValue) {
		SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}

	public String getShared(String key, String defValue) {
		SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	@SuppressLint("CommitPrefEdits")
	public void putShared(String key, long value) {
		SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putLong(key, value);
		spe.commit();
	}

	/**
	 * Stores a boolean value and commits it
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public SharedPreferences.Editor putShared(String key, boolean value) {
		return putShared(key, value, null, true);
	}

	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(String key, boolean value, SharedPreferences.Editor spe, boolean commit) {
		if (spe != null) {
			spe.putBoolean(key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		} else {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			spe = sp.edit();
			spe.putBoolean(key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		}
		return spe;
	}

	/**
	 * Stores an int value and commits it
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public SharedPreferences.Editor putShared(String key, int value) {
		return putShared(key, value, null, true);
	}

	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(String key, int value, SharedPreferences.Editor spe, boolean commit) {
		if (spe != null) {
			spe.putInt(key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		} else {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			spe = sp.edit();
			spe.putInt(key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		}
		return spe;
	}

	public SharedPreferences.Editor putShared(String key, String value) {
		return putShared(key, value, null, true);
	}

	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor putShared(String key, String value, SharedPreferences.Editor spe, boolean commit) {
		if (spe != null) {
			spe.putString(key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		} else {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			spe = sp.edit();
			spe.putString(key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		}
		return spe;
	}

	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor saveString(String key, String value, SharedPreferences.Editor spe, boolean commit) {
		if (spe != null) {
			saveString(spe, key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		} else {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			spe = sp.edit();
			saveString(spe, key, value);
			if (commit) {
				spe.commit();
				spe = null;
			}
		}
		return spe;
	}

	private void saveString(SharedPreferences.Editor spe, String key, String value) {
		if (value == null) {
			spe.remove(key);
		} else {
			spe.putString(key, value);
		}
	}

	/**
	 * 
	 * @param notificationDisplayed - is the Eula notice being shown
	 */
	public final void setEulaNoticeDisplayed(boolean notificationDisplayed) {
		mEulaNoticeDisplayed = notificationDisplayed;
	}

	/**
	 * 
	 * @return true if eula notice is shown in status bar. False otherwise
	 */
	public final boolean isEulaNoticeDisplayed() {
		return mEulaNoticeDisplayed;
	}

	public void postServiceNotification(String notificationStr, int contextId, int titleId) {
		HotspotNotificationManager.getInstance().postNotification(notificationStr, contextId, titleId);
	}

	/**
	 * stores the flag indicating that VPN was registered
	 */
	@SuppressLint("CommitPrefEdits")
	private void setVpnRegistered(boolean reg) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", reg);
		spe.commit();
	}

	/**
	 * get the VPN registered flag
	 */
	public boolean getVpnRegistered() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", false);
	}

	public void initWifiScan() {
		WiFiManager wm = HotspotRadioControl.selectWiFiManager(mContext);
		if (wm != null) {
			Hotspot.hotspotLog("HotspotService", "initWifiScan: doing one-off scan to get latest results ");
			wm.startScan();
		}
	}

	// store the state of the eula screen in sharedpreferences
	private void setEulaScreenDisplayedState(boolean state) {
		SharedPreferences mPrefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = mPrefs.edit();
		prefedit.putBoolean("eula-screen-displayed", state);
		prefedit.commit();
	}

	/**
	 * was the eula screen displayed?
	 * 
	 * @return true if the eula screen was displayed, false otherwise
	 */
	private boolean getEulaScreenDisplayedState() {
		SharedPreferences mPrefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return mPrefs.getBoolean("eula-screen-displayed", false);
	}

	private void onEulaChange(Intent intent) {
		int state = getGlobalTCState();
		if (state == 1) {
			Hotspot.hotspotLog("HotspotService", "User has accepted the EULA -- RPT_TOS_EVENT");
			mAnalyticsReporter.setValue("tos", System.currentTimeMillis());
			HotspotNotificationManager.getInstance().hideGlobalTCNotification();
		} else if (state == -1) {
			Hotspot.hotspotLog("HotspotService", "User has DECLINED the EULA ");
			HotspotNotificationManager.getInstance().hideGlobalTCNotification();
		} else { // initial state, ie not accepted/declined
			Hotspot.hotspotLog("HotspotService", "EULA state is initial (neither accepted nor declined) ");

			// the intent boolean extra "displayed" tells whether the eula screen was displayed
			boolean displayed = intent.getBooleanExtra("displayed", false);
			setEulaScreenDisplayedState(displayed);
			cancelEULANoticeAlarm();
			if (displayed) {
				// the eula screen is displayed now, so remove the notice
				HotspotNotificationManager.getInstance().hideGlobalTCNotification();
			} else {
				HotspotNotificationManager.getInstance().showGlobalEULA();
			}

			mSessionReporter.resetStats();

			mHotspot.hotspotEasywifiNetworkEnableLocally();

			checkAutoSignup();
			if (mWm == null || !mWm.isWifiEnabled()) {
				if (mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}
			}
		}

	}

	@SuppressLint("NewApi")
	private class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback {
		Network mNetwork;

		/*
		 * @see android.net.ConnectivityManager.NetworkCallback#onAvailable(android.net.Network)
		 */
		@Override
		public void onAvailable(Network network) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onAvailable()");
			mNetwork = network;
			synchronized (mSync) {
				mSync.notify();
			}
		}

		/*
		 * @see android.net.ConnectivityManager.NetworkCallback#onCapabilitiesChanged(android.net.Network, android.net.NetworkCapabilities)
		 */
		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onCapabilitiesChanged()");
		}

		/*
		 * @see android.net.ConnectivityManager.NetworkCallback#onLinkPropertiesChanged(android.net.Network, android.net.LinkProperties)
		 */
		@Override
		public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onLinkPropertiesChanged(): " +
				linkProperties.toString());
		}

		/*
		 * @see android.net.ConnectivityManager.NetworkCallback#onLosing(android.net.Network, int)
		 */
		@Override
		public void onLosing(Network network, int maxMsToLive) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onLosing()");
		}

		/*
		 * @see android.net.ConnectivityManager.NetworkCallback#onLost(android.net.Network)
		 */
		@Override
		public void onLost(Network network) {
			Hotspot.hotspotLog("HotspotService", "NetCallback:onLost()");
		}

		public void block() throws InterruptedException {
			synchronized (mSync) {
				mSync.wait(1000);
			}
		}

		/**
		 * @return the network passed to onAvailable
		 */
		public Network network() {
			return mNetwork;
		}

		private Object	 mSync	= new Object();
}
}
