package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

	static private Context mContext = null;
	static private HotspotService mServiceContext = null;
	private HotspotSessionReporter mSessionReporter;
	private Hotspot mHotspot = null;

	private HotspotConnectionHistory mHotspotConnectionHistory = null;

	private HotspotScheduler mHotspotScheduler = null;

	private HotspotRadioControl mHotspotRadioControl = null;

	private VpnControllerPwf mVpnControllerPwf = null;

	private WiFiManager mWm = null;
	private LocationManager mLm = null;

	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	private HotspotStatistics mHotspotStatistics = null;

	private IntelligentNetworkManager mIntelligentNetworkManager = null;

	private HysteresisHelper mWifiConnectivityOverride = null;

	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;

	private HotspotQoE mHotspotQoE = null;

	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

	private String mTCSsid = null;
	private String mTCBssid = null;


	public boolean mDoingPeriodicAliveCheck = false;

	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;

	private HotspotPolicy mHotspotPolicy = null;

	private HashMap<String, String> mAliveCheckHeaders = null;

	private LocationListener mLocListener;

	private String permissionState(String permission) {
		int rv = checkSelfPermission(permission);
		if (rv == PackageManager.PERMISSION_GRANTED)
			return "granted";
		return "not-granted";
	}

	private void addPermissionsInfo(final AnalyticsEvent event) {
		event.addAttribute("permission_coarse_location", permissionState("android.permission.ACCESS_COARSE_LOCATION"));
		event.addAttribute("permission_fine_location", permissionState("android.permission.ACCESS_FINE_LOCATION"));
		event.addAttribute("permission_phone_state", permissionState("android.permission.READ_PHONE_STATE"));
	}

	private String packageVersion() {
		String s = "unavailable";
		try {
			final Context appContext = getApplicationContext();
			final String pkgName = appContext.getPackageName();
			PackageInfo info =
					appContext.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
			s = String.format("%s (%d)", info.versionName, info.versionCode);
		}
		catch (Exception e) {}
		return s;
	}

	private String appInstaller() {
		String s = "unavailable";
		try {
			final Context appContext = getApplicationContext();

			final String pkgName = appContext.getPackageName();
			PackageManager pm = appContext.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);

			if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				s = "updated-system";
			else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
				s = "system";
			else {
				String installer = pm.getInstallerPackageName(pkgName);
				s = (installer != null && installer.length() > 0) ? "installed-by:" + installer : "side-loaded";
			}
		}
		catch (Exception e) {}
		return s;
	}

	public boolean haveLocationPermission() {
		return Build.VERSION.SDK_INT <= 22
				|| checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	public boolean haveScanPermission() {
		return Build.VERSION.SDK_INT <= 22
				|| checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	public boolean havePhoneStatePermission() {
		return ContextCompat.checkSelfPermission(this,
				"android.permission.READ_PHONE_STATE")
				== PackageManager.PERMISSION_GRANTED;
	}


	public static HotspotService getInstance() {
		return mServiceContext;
	}

	public Hotspot getHotspot() {
		return mHotspot;
	}



	public HotspotPolicy getHotspotPolicy() {
		return mHotspotPolicy;
	}


	public HotspotAnalytics getHotspotAnalytics() {
		if (mAnalytics == null) {
			mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
		}
		return mAnalytics;
	}

	public AnalyticsReporter getAnalyticsReporter() {
		return mAnalyticsReporter;
	}


	public AtomicInteger getOutstandingThreads() {
		return mOutstandingThreads;
	}


	public WiFiManager getWiFiManager() {
		if (mWm == null) {
			selectWiFiManager();
		}
		return mWm;
	}


	public HotspotScheduler getHotspotScheduler() {
		return mHotspotScheduler;
	}

	public HotspotSessionReporter getHotspotSessionReporter() {
		return mSessionReporter;
	}


	public final Context getContext() {
		return mContext;
	}

	public HashMap<String, String> getAliveCheckHeaders() {
		return mAliveCheckHeaders;
	}

	public void setAliveCheckHeaders(HashMap<String, String> headers) {
		mAliveCheckHeaders = headers;
	}

	public Looper getServiceLooper() {
		return this.getMainLooper();
	}

	public LocationManager getLocationManager() {
		return mLm;
	}

	public LocationListener getLocationListener() {
		return mLocListener;
	}

	public HotspotRadioControl getHotspotRadioControl() {
		return mHotspotRadioControl;
	}

	public VpnControllerPwf getVpnPwfController() {
		return mVpnControllerPwf;
	}

	public HotspotConnectionHistory getHotspotConnectionHistory() {
		return mHotspotConnectionHistory;
	}

	public IntelligentNetworkManager getIntelligentNetworkManager() {
		return mIntelligentNetworkManager;
	}

	public HotspotQoE getHotspotQoE() {
		return mHotspotQoE;
	}

	public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
		return mWifiQoEOverride;
	}

	public HysteresisHelper getWifiConnectivityOverride() {
		return mWifiConnectivityOverride;
	}


	public String getAliveServiceUrl() {
		String domain = ResourceHelper.getString(mContext, "DEVAPI");
		return (domain == null) ? null : "http://alive." + domain + "/";
	}

	public String getCurrentBssid() {
		return mCurrentBssid;
	}

	public String getCurrentSsid() {
		return mCurrentSsid;
	}


	public HotspotStatistics getHotspotStatistics() {
		return mHotspotStatistics;
	}

	public String getLogFileName() {
		String filename = ResourceHelper.getString(mContext, "app_name").toLowerCase().replace(" ", "_") + ".txt";
		return filename;
	}


	public void setHotspotServiceCreationTime(long ts) {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("hotspot-service-creation-time", ts);
		prefedit.commit();
	}

	public long getHotspotServiceCreationTime() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong("hotspot-service-creation-time", 0l);
	}

	public void setHotspotServiceAccumulatedWaitTime(long ts) {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("hotspot-service-accumulated-wait-time", ts);
		prefedit.commit();
	}

	public long getHotspotServiceAccumulatedWaitTime() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getLong("hotspot-service-accumulated-wait-time", 0l);
	}


	private void bootStrapSchedulerTasks() {
		if (autoConnectEnabled()) {

			HotspotScheduler.HotspotSchedulableTask task = new HotspotStatsUpdateTask(this);
			if (task != null) {
				long scheduleTime = task.getNextScheduleTime();
				if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(item, scheduleTime);
					Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling " + task.getType()
							+ " for " + item.getScheduledTime());
				}
			}

			if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
				mHotspotStatistics.scheduleThroughputTest();
			}

			task = new HotspotHNDTask(this);
			if (task != null) {
				long scheduleTime = task.getNextScheduleTime();
				if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(item, scheduleTime);
					Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling " + task.getType()
							+ " for " + item.getScheduledTime());
				}
			}

			task = new ServiceHealthCheckTask(this);
			if (task != null) {
				long scheduleTime = task.getNextScheduleTime();
				if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					HotspotScheduler.HotspotSchedulerItem item = task.getSchedulerItem();
					mHotspotScheduler.rescheduleItem(item, scheduleTime);
					Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling " + task.getType()
							+ " for " + item.getScheduledTime());
				}
			}
		}
	}

	private void doStatsUpdate() {
		boolean secureType;
		try {
			secureType = isCurrentConnectionSecure();
			mSessionReporter.setSecurityType(secureType);
			mSessionReporter.getUpdatedCounterValues(false);
		} catch (SecurityUnknownException e) {
			Hotspot.hotspotLog("HotspotService", "Failed to get security type for current network; skipping");
		}

	}


	public void runSchedulerNow() {
		runSchedulerNow(false);
	}

	public void runSchedulerNow(boolean forceScanProcessing) {
		if (getGlobalTCAccepted() && !mHotspotScheduler.isRunning()) {
			Hotspot.hotspotLog("HotspotService", "Running the scheduler now");
			mHotspotScheduler.setPreviousSchedulerRunTime();
			mHotspotScheduler.setNextSchedulerRunTime();

			if (forceScanProcessing) {
				HotspotScanListTask scantask = new HotspotScanListTask(this);
				long now = System.currentTimeMillis();
				HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
				mHotspotScheduler.rescheduleItem(item, now);
			}

			mHotspotScheduler.evaluateTaskQueue();
			setSchedulerAlarm();
		}
	}

	private synchronized boolean selectWiFiManager() {
		boolean rv = true;
		if (mWm != null) {
			Hotspot.hotspotLog("HotspotService", "wifi manager already set");
		} else {
			mWm = HotspotRadioControl.selectWiFiManager(mContext);

			if (mWm == null) {
				Hotspot.hotspotLog("HotspotService", "Could not get WiFi Manager via reflection - checking via android api");
				Object wObj = getSystemService(Context.WIFI_SERVICE);
				if (wObj != null) {
					WifiManager wmgr = (WifiManager) wObj;

					Hotspot.hotspotLog("HotspotService", 4, "wifi state is :" + wmgr.getWifiState());
					Hotspot.hotspotLog("HotspotService", 4, "not using real wifi manager - will probably die horridly now - " +
							"but will give refection one more chance");

					mWm = HotspotRadioControl.selectWiFiManager(mContext);
				} else {
					Hotspot.hotspotLog("HotspotService", "There really is no WiFi Manager");
				}
			}
			if (mWm == null) {
				rv = false;
			}
		}

		return (rv);
	}

	private HotspotProfile getProfile(HotspotDB db, SSID ssid, boolean validate) {
		if (HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString())) {
			return null;
		}
		return db.getProfile(ssid, validate);
	}

	private synchronized HotspotDB openHotspotDB(boolean forceCreate) {
		HotspotDB db = new HotspotDB(mContext, forceCreate);
		if (forceCreate) {
			db.dbOpen(0);
		} else {
			db.dbOpen();
		}
		return (db);
	}

	private HotspotDB openHotspotDB() {
		return openHotspotDB(false);
	}

	/**
	 * Opens the database and optionally forces it to be recreated.
	 *
	 * @param forceCreate                 (Optional) Forces database to be recreated.
	 * @param forceWriteableDatabaseOpens (Optional) Forces the database to open
	 *                                    writeable.
	 * @return If the function was able to successfully open the database it
	 * returns a reference to the database; otherwise it returns null.
	 */
	public synchronized HotspotDB openHotspotDB(boolean forceCreate, boolean forceWriteableDatabaseOpens) {

		HotspotDB db = new HotspotDB(mContext, forceCreate);

		try {
			if ((forceWriteableDatabaseOpens) || (forceCreate)) {
				db.dbOpen(0);
			} else {
				db.dbOpen();
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());
			db = null;
		}
		return (db);
	}


	/**
	 * Hands the profiles database to repairDb when it lives on external
	 * storage that is not available.
	 */
	public void verifyProfileDb() {
		Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
		HotspotDB db = new HotspotDB(HotspotService.this);
		if (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
			repairDb(db);
		}
	}


	/**
	 * Rebuilds the profiles database, restoring the backup first when it is
	 * external.
	 *
	 * @param db Database object to rebuild.
	 */
	public void repairDb(HotspotDB db) {
		if (db == null) {
			Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
			return;
		}

		Hotspot.hotspotLog("HotspotService", "repairDb()");

		if (!(!db.initialDbCorrupt() && !HotspotDB.isDownloadingProfileDB() && ((db.usingExternal() && HotspotDB.isExternalDbAvailable(mContext)) || (!db.usingExternal())))) {
			return;
		}

		// attempt to acquire a lock to prevent concurrent repairs
		if (acquireProfileUpdateLock()) {
			try {
				// reload  database
				Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");
				db.dbClose();

				if (db.usingExternal()) {
					// first try to restore Backup File
					if (!HotspotDB.restoreBackup(mContext)) {
						HotspotDB.deleteExternalDb(mContext);
					}
					db = openHotspotDB();
				} else {
					db = openHotspotDB(true); // re open the database
				}

				// reset the error count
				db.clearErrors();

				// check for a database update
				doDbUpdateCheck();

				// refresh the managed flags of the scan list
				ScanList sl = getScanList();
				sl.updateManagedFlags();

			} catch (Throwable t) {
				Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + t.toString());
				Hotspot.hotspotLogStackTrace("HotspotService", t);
			} finally {
				mProfileUpdateRunning.set(false);
			}
		} else {
			Hotspot.hotspotLog("HotspotService", "Failed to acquire lock on profileDb - assume it is being updated0");
		}
	}

	private boolean doHotspotLogin() {
		Date now = new Date();
		Hotspot.hotspotLog("HotspotService", String.format("doHotspotLogin @ %s", now.toString()));

		boolean success = true;

		if (!getGlobalTCAccepted()) {
			Hotspot.hotspotLog("HotspotService", String.format("Need to Accept Global TC"));
			success = false;
		} else {
			WifiInfo inf = mWm.getConnectionInfo();
			String bssid = inf.getBSSID();
			String ssidStr = inf.getSSID();

			if ((ssidStr == null) || (ssidStr.length() == 0)
					|| (bssid == null) || bssid.equals("00:00:00:00:00:00")) {
				Hotspot.hotspotLog("HotspotService", "Not doing login for null/bad ssid or bssid");
				success = false;
			} else {
				SSID ssid = new SSID(inf);
				if ((mTCSsid != null) && (mTCBssid != null)) {
					ScanList sl = getScanList();
					SSID tc = new SSID(mTCSsid, mTCBssid);
					if (ssid.getString().equals(mTCSsid) && sl.isInScanList(tc)) {
						Hotspot.hotspotLog("HotspotService", "Not doing login for reconnect to T&C network - wait for acceptance");
						success = false;
					} else {
						deleteFromBlacklist(mTCSsid, mTCBssid);
						setTCNetwork(null, null, null, 0);
					}
				}
				if (success) {
					if (handleAggregateReport()) {
						hotspotAggregateReport();
					}

					if (!mDoingPeriodicAliveCheck) {
						mHotspot.hotspotDisconnect(false);
						mSessionReporter.sessionEnded();
						boolean secureType = false;
						try {
							secureType = isCurrentConnectionSecure();
						} catch (SecurityUnknownException e) {
							Hotspot.hotspotLog("HotspotService", "Failed to get security type for report");
						}
						boolean mobile4G = isMobile4G(mContext);
						mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, ssid, secureType, false, mobile4G);
					}

					HotspotHttp.clearAliveCheckHeaders();
					if (mAliveCheckHeaders != null) {
						for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
							HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
						}
					}

					Hotspot.hotspotLog("HotspotService", "mDoingPeriodicAliveCheck = " + mDoingPeriodicAliveCheck);
					if (!mDoingPeriodicAliveCheck) {
						SwitchReporter swr = mIntelligentNetworkManager.switchReporter();

						if (!swr.switchToLtePresent()) {
							swr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.OS_DISCONNECT);
						}

						if (!swr.switchToWifiPresent()) {
							swr.recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.RECONNECT);
						}

						String switchReportL = swr.getLastReportLte();
						String switchReportW = swr.getLastReportWiFi();
						if (switchReportL != null && !switchReportL.equals(""))
							HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM",
									switchReportL);

						if (switchReportW != null && !switchReportW.equals(""))
							HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW",
									switchReportW);
					}


					HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", getRoaming() ? "1" : "0");


					if (HotspotRadioControl.isLTENetwork()) {
						String qual = mHotspotQoE.buildLteQualityString();
						if (qual != null) {
							HotspotHttp.addAliveCheckHeader("X-DS-LTE", qual);
						}
					}

					mHotspot.hotspotLogin(inf);
				}
			}
		}

		return (success);
	}


	private void handleNumberUpgrade() {
		SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		String spn = prefs.getString("phonenumber", null);
		if (spn != null) {
			String cpn = getPhoneNumber();
			SharedPreferences.Editor spe = saveString("phonenumber", null, (SharedPreferences.Editor) null, false);

			if (cpn != null && cpn.equals(spn))
				// Phone number is the same. Compute and store MD5 of the number.
				saveString("pnhash", CoreUtils.md5(cpn), spe, false);

			spe.commit();
		}
	}
}
