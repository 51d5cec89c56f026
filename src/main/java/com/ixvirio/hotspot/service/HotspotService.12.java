package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    private Thread mServiceThread = null;

    private static Context mContext = null;

    private boolean mRegistrationResultPending = false;

    private static Object mThreadWaitObj = new Object();

    SchedulerForScanList mScanListScheduler;

    private HotspotConnectionHistory mHotspotConnectionHistory = null;

    private HotspotScheduler mHotspotScheduler = null;

    private HotspotRadioControl mHotspotRadioControl = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);

    static boolean mIsScanning = true;   
    
    /**********************************************************************************************
     * Service thread functions
     **********************************************************************************************/
    private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);
       
    private boolean mDoHotspotLogin = false;

    private boolean mDoHotspotLogout = false;

    private boolean mScanResultsAvail = false;

    private AtomicBoolean mLocationAvail = new AtomicBoolean(false);

    private boolean mServiceStopRequested = false;

    private boolean mTestNetwork = false;
      
    private boolean mIntentDisabledWifi = false;

    private WiFiManager mWm = null;
    
    private boolean mDisconnectOccurred = false;
                          
    private HotspotQoE mHotspotQoE = null;
    
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    
    private boolean mClearBlacklist = false;
    
    private boolean mProcessingFix = false;
    
    private String mTCSsid = null;

    private String mTCBssid = null;
    
    private AtomicInteger mStartId = new AtomicInteger(0);
    
    private boolean mLoginRunning = false;
    
    private HotspotPolicy mHotspotPolicy = null;
    
    HotspotMQueue mMq = null;

    /*
	 * Request the thread to run now if the caller completes updating
	 * and wants to run then set runNow to true
	 */
    public void scheduleScanTask(boolean runNow) {
        // Kill any existing tasks, a scan task can only be scheduled once at a time
    	mScanListScheduler.stop();
    	try {
            if (isEvalModeEnabled()) {
            	mIsScanning = true;
            	EvalModeManager.reportScanning(mContext, true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    	
        HotspotScanListTask scantask = new HotspotScanListTask(this);
        if (runNow) {
            Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
            scantask.executeWithThread();
        }
        
        // Reschedule the scan task
        long mScheduleTime = scantask.getNextScheduleTime();
        if (mScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            long now = System.currentTimeMillis();
            if (mScheduleTime <= now) {
                Hotspot.hotspotLog("HotspotService",
                        "WARNING..... we are scheduling the scanlist task in the past: "
                                + new Date(mScheduleTime));
            }
            HotspotScheduler.HotspotSchedulerItem mScanListTask = scantask.getSchedulerItem();
            mHotspotScheduler.rescheduleItem(mScanListTask, mScheduleTime);
            Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " + new Date(mScheduleTime));
        } else {
            Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
        }
        
    }

    public void cancelScanTask() {
        Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
        mHotspotScheduler.cancelScheduleItem(HotspotScanListTask.TYPE);
        
        try {
            if (isEvalModeEnabled()) {
            	mIsScanning = false;
            	EvalModeManager.reportScanning(mContext, false);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }
    
    public boolean isScanning() {
    	return mIsScanning;
    }
    
    /**
     * Handles Wi-Fi enabled event
     */
    public void handleWifiEnabled() {
                
        // clear out any left over current SSID info
        setCurrentNetwork(null, null);
        
        mLoginRunning = false;
        
        // reset QoE metrics
        mHotspotQoE.resetWiFiStats();
        mHotspotQoE.resetMobileStats();
        mHotspotQoE.resetQosScore();
                               
        // clear the disabled indication if wifi was enabled by the user
        mIntentDisabledWifi = false;
        
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);
                    
        // clear scan list
        ScanList sl = getScanList();
        sl.clear();                  
        // clear preferred list
        trimPreferredList(-1, true);
        
        // clear the blacklist if it was flagged for clearing when Wi-Fi went off
        if (mClearBlacklist) {
            // If the user is using manual disabling filter then preserve
            // the blacklist between backoffs
            // If user interaction is set-up, then the same rules as manual disabling will apply
            if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") 
                    || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                    || mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                if(!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog("HotspotService","handleWifiEnabled: clearing blacklist (1)");
                    clearBlacklist();
                } else {
                    Hotspot.hotspotLog("HotspotService","handleWifiEnabled: not clearing blacklist (1)");
                }
            } else {
                Hotspot.hotspotLog("HotspotService","handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            }
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog("HotspotService","handleWifiEnabled: not clearing blacklist (2)");
        }
        
        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            mHotspotRadioControl.setWifiEnabledByAppCount(mHotspotRadioControl.getWifiEnabledByAppCount() + 1);
        } else {
            mHotspotRadioControl.setWifiEnabledByUserCount(mHotspotRadioControl.getWifiEnabledByUserCount() + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }
        
        // ensure connection back off period is cancelled
        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
        
        if (CoreUtils.isWifiConnected(mContext, null) == false) {
            Hotspot.hotspotLog("HotspotService","handleWifiEnabled scheduling scanning");
            scheduleScanTask(true);
        } 
        
        activeQosTest();
        
        // If user interaction is set-up, then the same rules as manual disabling will apply
        if ( mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") 
                || mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low")
                || mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {

            if (HotspotRadioControl.isWifiAppEnabled(mContext) == false) {
                Hotspot.hotspotLog("HotspotService","X-Radio Wifi enabled by user");
                Hotspot.hotspotLog("HotspotService","X-Radio clear wifi enable connection period");
                // wifi was disabled by user action so clear the wifi enable connection period
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            } else {
                Hotspot.hotspotLog("HotspotService","X-Radio Wifi enabled by app");
            }

            HotspotRadioControl.setWifiAppDisabled(mContext, false);
            HotspotRadioControl.setWifiUserDisabled(mContext, false);
            mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
        }
        
        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
                && mHotspotConnectionHistory != null && !mHotspotConnectionHistory.isDisabled()) {
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
            mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
            mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
        }
        
    }

    /**
     * Handles Wi-Fi disabled event
     */
    public void handleWifiDisabled() {
                        
        // clear out any left over qos score
        mHotspotQoE.resetQosScore();
        
        // reset qos information
        mHotspotQoE.resetQos();
        
        // reset wifi stats
        mHotspotQoE.resetWiFiStats();

        //Reset mobile maintenance network stats
        mHotspotQoE.resetMobileStats();
        
        cancelQosTest();
        
        // clear out any left over current SSID info
        setCurrentNetwork(null, null);
        
        // clear the current scan results
        ScanList sl = getScanList();
        sl.clear();
        
        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
                      
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);
        
        Hotspot.hotspotLog("HotspotService","X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();
        
        // Cancel any HND notification and dialog
        HND hndm = HND.getInstance();
        hndm.cancelHNDNotificationAndDialog();
        
        // Disconnect vpn if we're connected.
        if (isVpnPolicyEnabled()) {
            mVpnControllerPwf.vpnDisconnect();
        }
        
        Hotspot.hotspotLog("HotspotService", "WiFi disabled");
        
        setDisconnectOccurred();
                
        Hotspot.hotspotLog("HotspotService", "canceling scan tasks (wifi disabled)");
        cancelScanTask();
        
        if ((mWm == null || ! mWm.isWifiApEnabled()) && (!HotspotRadioControl.isAirplaneMode(mContext))) {
            // update disabling counts
            if (HotspotRadioControl.isWifiAppDisabled(mContext)) {
                mHotspotRadioControl.setWifiDisabledByAppCount(mHotspotRadioControl.getWifiDisabledByAppCount() + 1);
            } else {
                mHotspotRadioControl.setWifiDisabledByUserCount(mHotspotRadioControl.getWifiDisabledByUserCount() + 1);
            }
            
            // Check if the radio control functionality is enabled
            if( mHotspotRadioControl.isRadioControlOn()) {
                // if we have not disabled wifi then the user has done this
                if (! HotspotRadioControl.isWifiAppDisabled(mContext)) {
                    // record that the user disabled wifi
                    mHotspotRadioControl.userDisabledWifi(mContext);
                
                    Hotspot.hotspotLog("HotspotService","X-Radio Wifi disabled by user");
                    HotspotRadioControl.setWifiUserDisabled(mContext, true);
                    
                    if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mHotspotRadioControl.setWifiDisabledTimeoutPeriod();
                        Hotspot.hotspotLog("HotspotService", "X-Radio User manually disabled wifi, will not enable until " + new Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod()));
                        // schedule a periodic check to see if we can re-enable Wi-Fi because the back off period has elapsed
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    } else {
                        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                    }
                } else {
                    mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                    
                    if (! mIntentDisabledWifi) { 
                        if( mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                            // reset timeout period as we aren't going to schedule anything
                            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                            Hotspot.hotspotLog("HotspotService", "X-Radio Application disabled wifi based on power event, no back off applied");
                        } else {
                            mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();
                            Hotspot.hotspotLog("HotspotService","X-Radio Application disabled wifi, will not enable until "
                                    + new Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod()));
                            // schedule a periodic check to see if we can re-enable Wi-Fi because the back off period has elapsed
                            mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                        }
                    } else {
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mIntentDisabledWifi = false;
                    }
                }
            }
            // wifi is no longer marked as enabled by the application
            HotspotRadioControl.setWifiAppEnabled(mContext, false);
      
            if (!HotspotRadioControl.isAirplaneMode(mContext) && (!mWm.isWifiApEnabled())) {
                resetScanCounters();
            }
                  
            long disabledTimeout = 0;
            
            if( HotspotRadioControl.isWifiAppDisabled(mContext)) {
                disabledTimeout = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
            } else if( mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                disabledTimeout = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();
            }

            // schedule the location based Wi-Fi enabler task
            if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()
                    && !HotspotRadioControl.isAirplaneMode(mContext) 
                    && !HotspotRadioControl.isAPMode(mContext) 
                    && autoConnectEnabled()
                    && !passiveMode()
                    && !mHotspotRadioControl.belowNecessaryBatteryLevel()
                    && mHotspotConnectionHistory != null && !mHotspotConnectionHistory.isDisabled() && !mHotspotConnectionHistory.isEmpty()) {

                HotspotConnectionHistory.WifiEnablerTask task = new HotspotConnectionHistory.WifiEnablerTask(true,this);
                long mScheduleTime = task.getNextScheduleTime();
                if (mScheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem queueItem = task.getSchedulerItem();
                    if ( disabledTimeout > 0) {
                        // a pending disabling back off takes precedence over the task's own schedule
                        mHotspotScheduler.rescheduleItem(queueItem.getType(), disabledTimeout);
                        Hotspot.hotspotLog("HotspotService", "X-Radio Location Trigger: scheduling task for " + new Date(disabledTimeout));
                    } else {
                        mHotspotScheduler.rescheduleItem(queueItem, mScheduleTime);
                        Hotspot.hotspotLog("HotspotService", "X-Radio Location Trigger: scheduling task for " + new Date(mScheduleTime));
                    }
                    mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                    mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
                } else {
                    Hotspot.hotspotLog("HotspotService", "invalidate schedule time for WifiEnablerTask");
                }
            }
        }
    }
    
    /**
     * Handle the wifi state change
     */
    private void handleWiFiStateChange() {
        
        if (HotspotConnectivityManager.getInstance().wifiStateChanged.getAndSet(false)) {
            Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = "
                    + HotspotConnectivityManager.getInstance().getWifiState());
            if (!autoConnectEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: curator is disabled, returning");
                return;
            }
            switch (HotspotConnectivityManager.getInstance().getWifiState()) {       
                case WifiManager.WIFI_STATE_DISABLED:                    
                    handleWifiDisabled();
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    handleWifiEnabled();
                    break;
                default:
                    break;
            }
                                    
            // check to see if system wide Wi-Fi is off
            String wifiState = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.WIFI_ON);
            if (wifiState != null && wifiState.equals("0") || !mWm.isWifiEnabled()) {                
                // Remove any current TC notifications and clear persisted TC state
                if (mTCSsid != null && mTCBssid != null) {                                     
                    deleteFromBlacklist(mTCSsid, mTCBssid);
                }
                setTCNetwork(null, null, null, 0);
                HotspotNotificationManager
                        .getInstance().hideNotification(true);
                HotspotNotificationManager
                        .getInstance().hideTCNotification();
                HotspotNotificationManager
                        .getInstance().hidePostLoginNotification();

               setClearBlacklist(true);               
            }
        }
    }
    

    private void serviceThread() {
                       
        doStatsUpdate();
        int startId;
        do {                    
            // remember the start id to report with the stop message
            startId = mStartId.get();
            
            try {                
                if (mNetworkStateChange.compareAndSet(true, false)) {
                    handleNetworkStateChange();
                }

                if (mDoHotspotLogout) {
                    mDoHotspotLogout = false;
                    Hotspot.hotspotLog("HotspotService", "Logout");
                    doHotspotLogout();
                    mOutstandingThreads.incrementAndGet();
                }
                
                if (mDoHotspotLogin && !mLoginRunning) {
                    mLoginRunning = true;
                    Hotspot.hotspotLog("HotspotService", "Login");
                    if (!doHotspotLogin()) {
                        Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
                        mLoginRunning = false;
                    } else {
                        mOutstandingThreads.incrementAndGet();
                    }
                    mDoHotspotLogin = false;
                }

                if (mTestNetwork && !mRegistrationResultPending) {
                    mTestNetwork = false;

                    if (getGlobalTCAccepted()) {
                        Hotspot.hotspotLog("HotspotService", "Test");
                        hotspotTestNetwork();
                        mOutstandingThreads.incrementAndGet();
                    }
                }
                
                if (mLocationAvail.compareAndSet(true, false)) {
                    Hotspot.hotspotLog("HotspotService", "Location update requested");
                    if (! mProcessingFix ) {
                        mProcessingFix = true;
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Hotspot.hotspotLog("HotspotService", "Location update running");
                                    processFix();
                                    Hotspot.hotspotLog("HotspotService", "location update thread completed");
                                } catch (Throwable t) {
                                    Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: "
                                            + t.toString());
                                    Hotspot.hotspotLogStackTrace("HotspotService", t);
                                } finally {
                                    mProcessingFix = false;
                                    mOutstandingThreads.decrementAndGet();

                                    // check to see if we have a different interrupt to process
                                    HotspotService.signalWaitObject();
                                }
                            }                   
                        };
                        mOutstandingThreads.incrementAndGet();
                        thread.start();
                    }
                }     
                
                handleWiFiStateChange();
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
                Hotspot.hotspotLogStackTrace("HotspotService", e);
                break;

            }            

            boolean pendingUpdates = false;
            if (mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin || mTestNetwork || 
                mLocationAvail.get() || mNetworkStateChange.get() ||
                HotspotConnectivityManager.getInstance().wifiStateChanged.get()) {
                pendingUpdates = true;
            }

            try {
                synchronized (mThreadWaitObj) {
                    if (!wasSignalled.getAndSet(false)) {
                        if (pendingUpdates || mOutstandingThreads.get() > 0) {
                            // block for a moment while work is pending, if another thread
                            // issues the signal we will return immediately
                            Hotspot.hotspotLog("HotspotService", "serviceThread: blocking 1s outstanding threads="
                                    + mOutstandingThreads);
                            mThreadWaitObj.wait(1000);
                        } else {
                            mThreadWaitObj.wait();
                        }
                    }
                }
            } catch (Exception e) {                
                Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
            } finally {
                // Do nothing
                if (startId != mStartId.get()) {
                }
            }            
        } while (! mServiceStopRequested);
               
        // send a stop message with our start ID to the message queue
        HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
        msg.what = 2;
        msg.arg1 = startId;
        
        mMq.enqueue(msg);
    }

    private synchronized void checkServiceThread() {                
        if (mServiceThread == null || (! mServiceThread.isAlive())) {
            mServiceThread = new Thread() {                
                @Override
                public void run() {
                    try {
                        serviceThread();
                    } catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
                        Hotspot.hotspotLogStackTrace("HotspotService", t);
                    }                    
                }
            };

            mServiceThread.start();

        }
    }

    public static void signalWaitObject() {
        synchronized (mThreadWaitObj) {
            wasSignalled.set(true);
            mThreadWaitObj.notify();
        }
    }    
    
    
    /**
     * Queue login request
     */
    public void setHotspotLogin(String tag) {
        Date now = new Date();
                     
        Hotspot.hotspotLog("HotspotService", String.format("setHotspotLogin @ %s : %s", now.toString(), tag));
        
        if (cvnDisabled() || !autoConnectEnabled() || 
                (passiveMode() && mHotspotPolicy.getValueInteger("passive") == 2)) {
            HotspotNotificationManager.getInstance().hideNotification(true);
            return;
        }
        
        mDoHotspotLogin = true;
                    
    }

    /**
     * Queue logout request
     * Call with no args
     */
    private void setHotspotLogout() {
        if (cvnDisabled()) {             
            return;
        }
        
        mDoHotspotLogout = true;
    }
    
    /**
     * Queue test network request depending on the registration state
     */
    private void setTestNetwork() {
        if (getRegState() != 151) {
            mTestNetwork = true;
        }
    }
        
    private void setDisconnectOccurred() {
        Hotspot.hotspotLog("HotspotService", "setDisconnectOccurred: Canceling periodic login");
        cancelPeriodicLogin();
        
        if (cvnDisabled()) {
            return;
        }
        
        if (mHotspotQoE != null) {
            mHotspotQoE.resetQosScore();
        }
        
        mDisconnectOccurred = true;
    }
    
    /**
     * Return true if mScanResultsAvail == true
     * Call with no args
     */
    public boolean scanResultsAvail() {             
        return mScanResultsAvail;
    }

    /**
     * Set mScanResultsAvail to true
     */
    public void setScanResultsAvail() {
        mScanResultsAvail = true;
    }
    
    /**
     * Set mScanResultsAvail to false
     */    
    public void setScanResultsUnavail() {
        mScanResultsAvail = false;
    }

    private void setProfileUpdate() {

        if (cvnDisabled()) {
            return;
        }
        if (!autoConnectEnabled()) {
        	return;
        }
        Hotspot.hotspotLog("HotspotService",
                String.format("scheduling profile update"));
        HotspotProfileUpdateTask.scheduleIfNecessary();
    }

}
