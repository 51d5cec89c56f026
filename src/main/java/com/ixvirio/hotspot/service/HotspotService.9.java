package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	
	private static Context mContext = null;
    private Hotspot                         mHotspot = null;
    private HotspotConnectionHistory        mHotspotConnectionHistory = null;
    private HotspotRadioControl             mHotspotRadioControl = null;
    private WiFiManager                     mWm = null;
    private LocationManager                 mLm = null;
    private Timer                           mLocTimer = null;
    private Location                        mLastFix = null;
    private AtomicBoolean					mProfileUpdateRunning = new AtomicBoolean(false);
    private HotspotQoE                      mHotspotQoE = null;
    private AtomicInteger                   mOutstandingThreads = new AtomicInteger(0);
    private String                          mCurrentSsid = null;
    private String                          mCurrentBssid = null;
    private Timer                           mAliveCheckTimer = null;
    private Thread                          mReportThread = null;
    private AnalyticsReporter               mAnalyticsReporter = null;
    private HotspotPolicy                   mHotspotPolicy = null;
    private HotspotSessionReporter          mSessionReporter;
    private HashMap<String, String>         mAliveCheckHeaders = null;

	private boolean doHotspotLogout() {
	    try {
	        Hotspot.hotspotLog("HotspotService", "doHotspotLogout");
	        if(mHotspot.hotspotCanLogout()) {
	            mHotspot.hotspotLogout(mWm.getConnectionInfo());
	            return true;
	        }
	    }
	    catch (Exception ex) {
	        Hotspot.hotspotLogStackTrace("HotspotService", ex);
	    }
	    return false;
	}
	
	private LocationListener mLocListener;

    private void buildLocationReport(List<ScanEntry> results) {

        if (results == null)
            return;

        if (!haveLocationPermission()) {
            Hotspot.hotspotLog("HotspotService",
                    "buildLocationReport: no location permission");
            return;
        }

        SharedPreferences sp = getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (!sp.getBoolean("report-locations", true)) {
            return;
        }

        if (!mLastFix.hasAccuracy() ||
            mLastFix.getAccuracy() > mHotspotPolicy.getValueInteger("gps-min-accuracy")) {
            return;
        }
        
        String scanlist = "";

        mLm.removeUpdates(mLocListener);
        if (mLocTimer != null) {
            try {
                mLocTimer.cancel();
                mOutstandingThreads.decrementAndGet();
            } catch (Exception e1) {
                Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: " + e1.toString());
            }
            mLocTimer = null;
        }
        int numResults = results.size();
        for (int i = 0; i < numResults; i++) {
            ScanEntry r = results.get(i);
            boolean lastone = (i + 1) == numResults;
            String last = (lastone) ? "" : ":";
            int secure = CoreUtils.hasSecureCapabilities(r.capabilities) ? 1 : 0;
            try {
                scanlist += r.ssid.getString() + "," + r.bssid + "," + r.rssi + "," +
                        secure + last;
            }
            catch (NullPointerException e) {
                Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
            }
        }

        try {
            long lastUpdate = lastUpdateTime();
            if (lastUpdate == 0 ||
                System.currentTimeMillis() > (lastUpdate + 300000)) {
                Hotspot.hotspotLog("HotspotService",
                        "location report from " + mLastFix + " with list " + scanlist
                        + " ssid " + mCurrentSsid + " bssid " + mCurrentBssid);
                mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
                mLastFix.getLongitude(), mLastFix.getAltitude(),
                mLastFix.getAccuracy(), scanlist,
                new SSID(mCurrentSsid), mCurrentBssid);
                setLastUpdateTime(System.currentTimeMillis());
            }
        } catch(Exception ex) {
            Hotspot.hotspotLog("HotspotService", "location report exception: " + ex);
        }

    }

    private List<ScanEntry> getFilteredScanResults() {
        List<ScanEntry> rval = null;
        Hotspot.hotspotLog("HotspotService", "getFilteredScanResults() called");
        if (haveScanPermission()) {
            ScanList sl = getScanList();
            rval = sl.getActive();
        }
        else {
            Hotspot.hotspotLog("HotspotService",
                    "getFilteredScanResults: no scan (location) permission");
        }
        return rval;
    }

    public ScanEntry currentNetworkEntry() {
        ScanEntry rval = null;
        if (mCurrentSsid != null && mCurrentBssid != null) {
            ScanList sl = getScanList();
            Hotspot.hotspotLog("HotspotService",
                    "current network entry - returning value from scanlist" +
                    " hexssid=" + mCurrentSsid + " , bssid=" + mCurrentBssid);
            rval = sl.entry(new SSID(mCurrentSsid), mCurrentBssid);
        }
        return rval;
    }

    private void checkRCWifiTiggers() {
        if (mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
            if (mWm == null || !mWm.isWifiEnabled()) {
                Hotspot.hotspotLog("HotspotService", "X-Radio Enabled WiFi - user activity");
                if (mHotspotRadioControl.triggerEnableWifi(1, false)) {
                    mHotspotRadioControl.setRemainingScreenUnlockScans(
                            mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
                            mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1);
                    mHotspotRadioControl.initializeRadioControlScans();
                }
            }
        }
    }

    public void doProcessScanResults() {
        Hotspot.hotspotLog("HotspotService", "doProcessScanResults: called");
        try {
            List<ScanResult> results = mWm.getScanResults();
            if (results != null) {
                ScanList sl = getScanList();
                sl.update(results);
            }
        }
        catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    private void sendAggregateReport() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        long reportDiff = 0;
        if (prefs.getLong("last-aggregate-report", 0) > 0)
            reportDiff = (System.currentTimeMillis() - prefs.getLong("last-aggregate-report", 0)) / 1000;

        mAnalyticsReporter.setValue("rdiff", reportDiff);

        // swap in stored last report etc
        int ret = -1;
        int totalQoSCountWifi;
        int totalQoSCountMobile;
        synchronized(Hotspot.syncObject()) {
            HotspotHttp.clearAliveCheckHeaders();
            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet())
                    HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
            }

            if (cvnDisabled() || !autoConnectEnabled()) {
                mAnalyticsReporter.setValue("mode", 0L);
            } else {
                if (passiveMode()) {
                    mAnalyticsReporter.setValue("mode", 2L);
                } else {
                    mAnalyticsReporter.setValue("mode", 1L);
                }
            }
            mSessionReporter.updateAggregateTrafficStats(cvnDisabled());
            HotspotHNDReport.updateHndAggregateReport(mContext);

            if (mHotspotConnectionHistory != null) {
                mAnalyticsReporter.setValue("hscap",
                        mHotspotConnectionHistory.currentCapacity());
                mAnalyticsReporter.setValue("hsscap",
                        mHotspotConnectionHistory.currentCapacityWithSecurity());
            }
            totalQoSCountWifi = mHotspotQoE.getQosTestCount("wifi");
            totalQoSCountMobile = mHotspotQoE.getQosTestCount("mobile");
            mAnalyticsReporter.setValue("qosw", totalQoSCountWifi -
                    prefs.getInt("last-qos-count-wifi", 0));
            mAnalyticsReporter.setValue("qosm", totalQoSCountMobile -
                    prefs.getInt("last-qos-count-mobile", 0));

            mAnalyticsReporter.setValue("android", Long.valueOf(Build.VERSION.SDK_INT));
            mAnalyticsReporter.setValue("cpref",
                    (long) (100.0 * getIntelligentNetworkManager().connectivityPreference()));

            mAnalyticsReporter.setToZeroIfNotPresent(
                "rctua", "rctpwr", "rctcvg", "rctls3", "rctls4", "rctrmg", "rctloc",
                "rcdua", "rcdpwr", "rcdcvg", "rcdls3", "rcdls4", "rcdrmg", "rcdloc",
                "rccua", "rccpwr", "rcccvg", "rcclsg", "rccrmg", "rccloc",
                "ndnts", "ndntt", "ndnty", "ndntn", "ndntl",
                "ndccnt"
            );

            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", mAnalyticsReporter.getJSON());
            ret = mHotspot.hotspotAggregateReport(mContext, false);
        }
        long delay;
        if (ret < 0) {
            HotspotHttp.clearAliveCheckHeaders();
            Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
            delay = getReportingInterval(true);
        } else {
            mAnalyticsReporter.clear();
            HotspotHttp.clearAliveCheckHeaders();
            HotspotHNDReport.clearHndCounters(mContext);
            mSessionReporter.clearAggregateSessionStats();
            mAliveCheckHeaders = null;
            if (cvnDisabled()) {
                boolean secure;
                try {
                    secure = isCurrentConnectionSecure();
                }
                catch (SecurityUnknownException sue) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info");
                    secure = false;
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000,
                new SSID(mCurrentSsid, mCurrentBssid, secure), secure, true, isMobile4G(mContext));
            }
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong("last-aggregate-report", System.currentTimeMillis());
            prefedit.putInt("last-qos-count-mobile", totalQoSCountMobile);
            prefedit.putInt("last-qos-count-wifi", totalQoSCountWifi);
            prefedit.commit();
            delay = getReportingInterval(false);

            setTestNetwork();
        }
        Hotspot.hotspotLog("HotspotService", "Schedule for delay " + delay);
        updatePassiveModeReportTime(System.currentTimeMillis() + delay * 1000);
    }

    private synchronized void hotspotAggregateReport() {
        Hotspot.hotspotLog("HotspotService", Log.DEBUG,"starting hotspot aggregate report");

        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService", Log.DEBUG, "Not sending aggregate (EULA not accepted)");
            return;
        }

        if (mReportThread == null) {
            mReportThread = new Thread() {
                @Override
                public void run() {
                    try {
                        sendAggregateReport();
                    } catch (Throwable t) {
                        Hotspot.hotspotLogStackTrace("HotspotService", t);
                    } finally {
                        mOutstandingThreads.decrementAndGet();
                        mReportThread = null;
                        HotspotService.signalWaitObject();
                    }
                }
            };
            mOutstandingThreads.incrementAndGet();
            mReportThread.start();
        } else {
            Hotspot.hotspotLog("HotspotService", Log.DEBUG, "Reporting thread already running");
        }
    }

    private Thread mAliveCheckThread = null;
    private void hotspotTestNetwork() {
        try {
            if (mAliveCheckThread == null) {
                if (handleAggregateReport())
                    hotspotAggregateReport();

                mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
                mAliveCheckTimer = new Timer();
                mAliveCheckTimer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            if (mAliveCheckThread != null) {
                                Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
                                mAliveCheckThread.interrupt();       
                            }
                        }

                        catch (Exception ex) {
                        }
                        finally {
                            if (mAliveCheckTimer != null)
                                mAliveCheckTimer.cancel();
                            mOutstandingThreads.decrementAndGet();
                            signalWaitObject();
                            mAliveCheckThread = null;
                        }
                    }
                }, 30 * 1000);

                mOutstandingThreads.incrementAndGet();
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLogStackTrace("HotspotService", ex);
        }
    }

    // is the network already enabled as a "valid" network
    public boolean isNetworkAlreadyEnabled(SSID ssid, boolean secure) {
        boolean rval = false;
        List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
        if (nets != null) {
            for (WifiConfiguration cfg : nets) {
                if (cfg != null) {
                    if (cfg.SSID != null &&
                        cfg.status != WifiConfiguration.Status.DISABLED &&
                        ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) &&
                        isSecureConfiguration(cfg) == secure) {
                        rval = true;
                        break;
                    }
                }
            } 
        }
        return rval;
    }

    // is the network already "configured" (not only enabled)
    public boolean isNetworkConfigured(SSID ssid, boolean secure) {
        boolean rval = false;
        try {
            List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
            if (nets != null) {
                for (WifiConfiguration cfg : nets) {
                    if (cfg != null) {
                        if (cfg.SSID != null &&
                            ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) &&
                            isSecureConfiguration(cfg) == secure) {
                            rval = true;
                            break;
                        }
                    }
                } 
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLogStackTrace("HotspotService", ex);
        }
        return rval;
    }

    // is the network already "configured" (not only enabled)
	boolean isNetworkConfigured(String cmpSsid) {
	    boolean rval = false;
        try {
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if (cfg != null) {
                        if (cfg.SSID != null) {
                            String ssid = HotspotUtil.hexSSID(cfg.SSID);
                            if (cmpSsid.equals(ssid)) {
                                rval = true;
                                break;
                            }
                        }
                    }
                } 
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLogStackTrace("HotspotService", ex);
        }
        return rval;
	}

	private void enableAllNetworkEntries() {
        try {
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if (cfg.status == WifiConfiguration.Status.DISABLED) {
                        Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId +
                                " ("+ cfg.SSID+ ")");
                        mWm.enableNetwork(cfg.networkId, false);
                    }
                }
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLogStackTrace("HotspotService", ex);
        }
	}
	
    /**
     * Notifies the service that a profile update has started and prevent it to be reentrant
     *
     * @return true if the profile update lock was acquired
     */
	public final boolean acquireProfileUpdateLock() {
        return mProfileUpdateRunning.compareAndSet(false, true);
	}
	
    /**
     * Release the profile update lock
     */
	public final void releaseProfileUpdateLock() {
	    mProfileUpdateRunning.set(false);
	}

    /**
     * Returns whether there is a profile update running
     */
	public boolean isProfileUpdateRunning() {
	    return mProfileUpdateRunning.get();
	}

    /**
     * Retrieve the security information for the supplied network (SSID/BSSID), including
     * "carrier-preferred" hotspots
     */
    public boolean isSecure(String ssid, String bssid)
        throws SecurityUnknownException {
        return isSecure(new SSID(ssid), bssid);
    }

    public boolean isSecure(SSID ssid, String bssid)
    throws SecurityUnknownException {
        try {
            ScanList sl = getScanList();
            Hotspot.hotspotLog("HotspotService",
                    "verifying if " + ssid + "/" + bssid + " is secure"
            );
            if (isCarrierPreferred(ssid)) {
                Hotspot.hotspotLog("HotspotService", Log.INFO,
                        "Network " + ssid + "Carrier Preferred - assumed open");
                return false;
            }
            ScanEntry se = sl.entry(ssid, bssid);
            if (se != null) {
                return se.isSecure();
            }
            Hotspot.hotspotLog("HotspotService",
                    "isSecure(" + ssid.toString() + ", " + bssid + ") - network not found");
        }
        catch (Exception ex) {
            Hotspot.hotspotLogStackTrace("HotspotService", ex);
        }
        return isSecureFromSystemService(ssid.toString());
    }

    /**
     * Blacklist the current network, optionally permanently
     */
    public void blacklistCurrentConnection(boolean permanent) {
        try {
            Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + permanent + ")");
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo inf = wm.getConnectionInfo();
            if (CoreUtils.isWifiConnected(mContext, inf)) {
                SSID ssid = new SSID(inf);
                String bssid = inf.getBSSID();
                if (bssid != null) {
                    bssid = bssid.replaceAll(":", "");
                }
                if (permanent) {
                    doDisableNetwork(ssid.getString(), bssid);
                } else {
                    addToBlacklist(ssid, bssid);
                }
            }
        }
        catch (Exception ex) {
            Hotspot.hotspotLogStackTrace("HotspotService", ex);
        }
    }

    /**
     * Returns whether auto-connect is enabled
     */
    public boolean autoConnectEnabled() {
        return getSharedPreferences("hotspotservice", MODE_PRIVATE).getBoolean("auto-connect", true);
    }

    public void setAutoConnectEnabled(boolean state) {
    	
        boolean oldFlag = autoConnectEnabled();
        boolean newFlag = state;
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("auto-connect", state);
        spe.commit();
        handleAutoConnectChange(oldFlag, newFlag);
    }
    
    /**
     * Method to give subclasses the abilitity to choose from strings depending on the SDK version
     * of the Android platform.
     * 
     * @param old resource string id to use for Android versions 2.3 or less	
     * @param recent resource string id to use for later Android versions
     * @return selected string to use
     */
    protected String selectMessage(int old, int recent){
    	return getString((Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD) ? old : recent);
    }
    
    /**
     * Method to give subclasses the abilitity to choose from strings depending on the SDK version
     * of the Android platform.
     * 
     * @param old string to use for Android versions 2.3 or less	
     * @param recent  string to use for later Android versions
     * @return selected string to use
     */
    protected String selectMessage(String old, String recent){
    	return ResourceHelper.getString(mContext, (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD) ? old : recent);
    }

}
