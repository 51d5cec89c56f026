package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// This file shows one part of the HotspotService class. The part handles Wi-Fi profile
// cleanup, QoS and periodic login scheduling, and persisted service state kept in shared
// preferences. Members used here but declared elsewhere in the class:
//   public synchronized HotspotDB openHotspotDB(boolean rebuild, boolean writeableDB)
//   private List<ScanEntry> getFilteredScanResults()
//   public final boolean acquireProfileUpdateLock()
//   private static boolean isSecureConfiguration(WifiConfiguration cfg)
//   public void removeNetwork(SSID ssid, boolean secure)
//   private void saveString(SharedPreferences.Editor spe, String key, String value)
public class HotspotService extends Service {

	private static Context mContext = null;
	private static int mCurrentStatus = -1;
	private Hotspot mHotspot = null;
	private HotspotScheduler mHotspotScheduler = null;
	private HotspotRadioControl mHotspotRadioControl = null;
	private boolean mInitialQoSTest = false;
	private WiFiManager mWm = null;
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	private int EWFN_CPID;
	private HotspotQoE mHotspotQoE = null;
	private boolean mClearBlacklist = false;
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;
	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	private int mTCScanStrikes = 0;
	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();
	private HotspotPolicy mHotspotPolicy = null;
	SchedulerForPeriodicLogin mPeriodicLoginScheduler;
	
	@SuppressLint("CommitPrefEdits")
	private void handleCpidChange() {
		if (!acquireProfileUpdateLock()) {
			Hotspot.hotspotLog("HotspotService", "handleCpidChange() failed to acquire lock");
			return;			
		}	
		
		try {
			SharedPreferences prefs;
			SharedPreferences.Editor prefedit;
			int cpid;

			prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			cpid = prefs.getInt("cpid", -1);
			// CPID not set yet
			if (cpid == -1)
				return;

			if (mHotspot.hotspotCredentialDelete(cpid) && mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) { 
				Hotspot.hotspotLog("HotspotService",
						"handleCpidChange() EWFN CPID changed " + cpid + " -> " + EWFN_CPID);
				prefedit = prefs.edit();
				prefedit.putInt("cpid", EWFN_CPID);
				prefedit.commit();
				HotspotDB.deleteExternalDb(mContext, true);
				Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", e.toString());
		} finally {
			mProfileUpdateRunning.set(false);
		}
	}
	
	public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean secure) {
		WifiConfiguration ret = null;
		if (ssid == null)
			return null;

		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (nets == null)
			return null;

		String hexSSID = ssid.getString();
		for (WifiConfiguration cand:nets) {
			if ((cand != null) && (cand.SSID != null)  && hexSSID.equals(HotspotUtil.hexSSID(cand.SSID))) {				
				boolean secureCand = isSecureConfiguration(cand);
				if (secureCand != secure)
					continue;				
				ret = cand;
				break;
			}
		}
		return ret;
	}	
	
	private WifiConfiguration getConfiguredNetwork(int id) {
		if (id < 0)
			return null;
		
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (nets == null)
			return null;
		
		for (WifiConfiguration cand:nets) {
			if ((cand != null) && (cand.networkId == id))
				return cand;
		}			
		return null;
	}	
	
	/**
	 * Is there a secure configuration on the phone that is visible in the scan
	 * results.
	 * @return True if there is, false otherwise.
	 */
	private boolean isSecureConfigInRange() {
		List<ScanEntry> results;
		boolean ret = false;

		results = getFilteredScanResults();
		if (results != null) {
			Iterator<ScanEntry> it = results.iterator();
			while(it.hasNext()) {
				ScanEntry se = it.next();
				if (CoreUtils.hasSecureCapabilities(se.capabilities)) {
					WifiConfiguration cfg = getConfiguredNetwork(se.ssid, true);
					if (cfg != null) {
						return true;
					}
				}
			}
		}
		return ret;
	}
	
	private boolean isConfigDisabled(String ssid, boolean secure) {
		if (ssid == null)
			return false;
	
		WifiConfiguration cfg = getConfiguredNetwork(new SSID(ssid), secure);
		return ((cfg != null) && (cfg.status == WifiConfiguration.Status.DISABLED));
	}
		
	public void schedulePeriodicQosTest() {
		schedulePeriodicQosTest(mCurrentSsid,mCurrentBssid);
	}
	
	public void schedulePeriodicQosTest(String ssid, String bssid) {
		try {
			int mode;
			
			mode = mHotspotPolicy.getValueInteger("periodic-qos-mode");			
			int interval;		
			interval = mHotspotPolicy.getValueInteger("qos-test-interval");
								
			// If periodic login is scheduled cancel before scheduling periodic QOS		
			mPeriodicLoginScheduler.stop();
			
			HotspotPeriodicQOSTask task = new HotspotPeriodicQOSTask(this);			
			long scheduleTime = task.getNextScheduleTime();
			if(scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME){			
				mHotspotScheduler.rescheduleItem(HotspotPeriodicQOSTask.TYPE, scheduleTime);		
				Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d", mode, interval));
			} else {			
				Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");			
			}	
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicQosTest: " + e.toString());
		}
	}
	
	/**
	 * Schedule the periodic login task at its next schedule time.
	 */
	public void schedulePeriodicLogin() {
		Hotspot.hotspotLog("HotspotService", "called schedulePeriodicLogin");
		try {			
			HotspotPeriodicLoginTask task = new HotspotPeriodicLoginTask(this);
			long scheduleTime = task.getNextScheduleTime();
			if(scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME){	
				HotspotScheduler.HotspotSchedulerItem item =  task.getSchedulerItem();
				mHotspotScheduler.rescheduleItem(item, scheduleTime);
			}else{
				Hotspot.hotspotLog("HotspotService", "invalidate schedule time for HotspotPeriodicLoginTask");
			}
		} catch (Exception e) {			
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicLoginTask: " + e.toString());
		}
	}
	
	/**
	 * Cancel any currently scheduled periodic login task.
	 */
	public void cancelPeriodicLogin() {
		Hotspot.hotspotLog("HotspotService", "canceling periodic login");
		mHotspotScheduler.cancelScheduleItem(HotspotPeriodicLoginTask.TYPE);
	}
	
	public void activeQosTest() {
		Hotspot.hotspotLog("HotspotService", "switching to active QoE");
		mHotspotQoE.setActive();
		mHotspotQoE.resetQosFailures();
		if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) 
			schedulePeriodicQosTest();
		setSingleQosRun(false);			
	}
		
	public void passiveQosTest() {
		Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
		mHotspotQoE.setPassive();
		mHotspotQoE.resetQosFailures();
		if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) 
			schedulePeriodicQosTest();
		setSingleQosRun(false);		
	}
	
	public void singleQosTest() { 
		if (singleQosTestRun()) {
			Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
			cancelQosTest();
		} else {
			Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
			mHotspotQoE.setPassive();
			mHotspotQoE.resetQosFailures();
			if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) 
				schedulePeriodicQosTest();
			setSingleQosRun(true);
		}
	}
		
	@SuppressLint("CommitPrefEdits")
	private void setSingleQosRun(boolean state) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefedit;
		prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		prefedit = prefs.edit();
		prefedit.putBoolean("single-qos", state);
		prefedit.commit();				
	}
	
	public boolean singleQosTestRun() {
		SharedPreferences prefs;
		prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getBoolean("single-qos", false);		
	}

	public void cancelQosTest() {
		Hotspot.hotspotLog("HotspotService", "canceling qos test");
		mHotspotScheduler.cancelScheduleItem(HotspotPeriodicQOSTask.TYPE);
		mHotspotQoE.resetQosFailures();	
	}
	
	private void resetScanCounters() {
        mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
    	mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
		mHotspotRadioControl.setInitialExternalTriggerScans(-1);
		mHotspotRadioControl.cancelRadioControlScans();
		mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();		
	}	
		
	@SuppressLint("CommitPrefEdits")
	private void setCurrentNetwork(String ssid, String bssid) {
		mCurrentSsid = ssid;
		mCurrentBssid =  bssid;
	
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "current-ssid", mCurrentSsid);
		saveString(spe, "current-bssid", mCurrentBssid);
		spe.commit();		
	}
	
	private void restoreCurrentNetwork() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		mCurrentSsid = sp.getString("current-ssid", null);
		mCurrentBssid = sp.getString("current-bssid", null);
	}
	
	public SSID getTCSsid() {
		return ((mTCSsid != null) && (mTCBssid != null)) ? new SSID(mTCSsid, mTCBssid) : null;
	}

	@SuppressLint("CommitPrefEdits")
	final void setTCNetwork(String ssid, String bssid, Bundle bundle, int scanStrikes) {
		mTCSsid = ssid;
		mTCBssid = bssid;
		mTCBundle = bundle;
		mTCScanStrikes = scanStrikes;
    	  
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "tc-ssid", mTCSsid);
		saveString(spe, "tc-bssid", mTCBssid);
		spe.putInt("tc-scan-strikes", mTCScanStrikes);
		if (bundle != null) {
			saveString(spe, "tc-msg", bundle.getString("msg"));
			saveString(spe, "tc-url", bundle.getString("url"));
		} else {
			spe.remove("tc-msg");
			spe.remove("tc-url");
		}
		spe.commit();		
	}
	
	private void restoreTCNetwork() {
	    SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	    mTCSsid = sp.getString("tc-ssid", null);
	    mTCBssid = sp.getString("tc-bssid", null);
	    mTCScanStrikes = sp.getInt("tc-scan-strikes", 0);
	    if ((mTCSsid == null) || (mTCBssid == null))
	    	return;
	    
	    Bundle b = new Bundle();
	    b.putString("ssid", mTCSsid);
	    b.putString("bssid", mTCBssid);
	    String msg = sp.getString("tc-msg", null);
	    if (msg != null)
	    	b.putString("msg", msg);
	    String url = sp.getString("tc-url", null);
	    if (url != null)
	    	b.putString("url", url);
	    
	    mTCBundle = b;
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setLocationBssid(String bssid) {
		mLocationBssid = bssid;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		saveString(spe, "location-bssid", bssid);
		spe.commit();		
	}
	
	public String getLocationBssid() {
		return mLocationBssid;
	}

	public void restoreLocationBssid() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		mLocationBssid = sp.getString("location-bssid", null);		
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setLastUpdateTime(long time) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putLong("last-update-time", time);
		spe.commit();				
	}
	
	public long lastUpdateTime() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getLong("last-update-time", 0);		
	}

	@SuppressLint("CommitPrefEdits")
	private void setBypassBlacklist(boolean bypass) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("bypass-blackist", bypass);
		spe.commit();		
	}
	
	boolean bypassBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean("bypass-blackist", false);		
	}

	@SuppressLint("CommitPrefEdits")
	private void setReenableAbc(boolean reenable) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("reenable-abc", reenable);
		spe.commit();		
	}

	boolean reenableAbc() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean("reenable-abc", false);		
	}
	
	@SuppressLint("CommitPrefEdits")
	private void setManualConnect(boolean manual) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("manual-connect", manual);
		spe.commit();		
	}
	
	public boolean manualConnect() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean("manual-connect", false);		
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setPassiveMode(boolean passive) {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("passive", passive);
		spe.commit();
		mHotspot.hotspotSetPassiveMode(passive);
	}
	
	public boolean passiveMode() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		int mode = mHotspotPolicy.getValueInteger("passive");
		Boolean defaultPassive = ResourceHelper.getBoolean(mContext, "passive_mode_default"); 				
		boolean passiveMode = false;
		if (mode == -1)
			passiveMode = (defaultPassive != null) ? defaultPassive.booleanValue() : false;
		else if (mode > 0)
			passiveMode = true;
		else if (mode == 0)
			passiveMode = false;		
		return sp.getBoolean("passive", passiveMode);		
	}

	public boolean cvnDisabled() {
		return mHotspotPolicy.getValueBoolean("cvn-disabled");
	}

	public boolean getInitialQosTest() {
		return mInitialQoSTest;
	}

	public void setInitialQosTest(boolean flag) {
		mInitialQoSTest = flag;
	}
	
	public int getCurrentStatus() {
		return mCurrentStatus;
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setCurrentStatus(int value) {
		mCurrentStatus = value;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("current-status", value);
		spe.commit();				
	}
    
	private void restoreCurrentStatus() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		mCurrentStatus = sp.getInt("current-status", -1);		
	}

	@SuppressLint("CommitPrefEdits")
	private void setClearBlacklist(boolean value) {
		mClearBlacklist = value;
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("clear-blacklist", value);
		spe.commit();				
	}
	
	private void restoreClearBlacklist() {
		SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		mClearBlacklist = sp.getBoolean("clear-blacklist", false);
	}
    
	private void restoreStateOnCreate() {
		try {
			
        	restoreCurrentNetwork();
        	restoreTCNetwork();
        	mPostLoginInfo.restorePostLoginInfo();
        	mHotspotRadioControl.restoreRssiRange();
        	HotspotNotificationManager.getInstance().restoreNotificationInfo();
        	restoreLocationBssid();
        	restoreCurrentStatus();        
        	restoreClearBlacklist();
    	} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: " + e.toString());
			resetState();
		}
	}
	
    private void resetState() {
		try {
			
	    	setCurrentNetwork(null, null);
			mPostLoginInfo = new HotspotPostLoginInfo();
	    	mHotspotRadioControl.setRssiRange(1, 1);
	    	HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
	    	setLocationBssid(null);
	        setBypassBlacklist(false);	
	        setManualConnect(false);
	        mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
	        mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
	        mHotspotRadioControl.setInitialExternalTriggerScans(-1);
	        mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
	        mHotspotRadioControl.setRemainingRadioControlScans(-1);
	        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
	    	mHotspotQoE.resetQos();
	        setCurrentStatus(-1);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + e.toString());
		}    	
    }
    

	private void handleCredentialDelete(int cpid) {
		HotspotDB db = openHotspotDB(false, true);
		if (db == null)
			return;
		
		try {
			ArrayList<HotspotProfile> profs = db.getProfilesForCpid(cpid);
			if ((profs == null) || (profs.size() < 1))
				return;
			db.deleteProfile(null, cpid);
			for (HotspotProfile prof : profs) {
				if ((prof.psk != null) || (prof.wepkey != null))
					removeNetwork(new SSID(prof.ssid), true);					
				else
					removeNetwork(new SSID(prof.ssid), false);				
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
		} finally {
			db.dbClose();			
		}
	}

	public static String getFailedQosBssid(Context c) {
		SharedPreferences prefs;
		prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getString("failed-qos-bssid", null);		
	}

	@SuppressLint("CommitPrefEdits")
	public static void setFailedQosBssid(Context c, String bssid) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefedit;
		
		prefs = c.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		prefedit = prefs.edit();		
		prefedit.putString("failed-qos-bssid", bssid);
		prefedit.commit();		
	}

    
}
