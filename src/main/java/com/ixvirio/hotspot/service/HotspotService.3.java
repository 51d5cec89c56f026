package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.ArrayList;
import java.util.Date;

public class HotspotService extends Service {
    private static Context mContext = null;
    private static HotspotService mServiceContext = null;
    private Thread mServiceThread = null;
    private Hotspot mHotspot = null;
    private HotspotSessionReporter mSessionReporter;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler  mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private Handler mHandler = null;
    private VpnControllerPwf mVpnControllerPwf = null;

    private boolean mServiceStopRequested = false;
    public boolean mDoQoSCheckAtLoginComplete = false;
    private WiFiManager mWm = null;
    private LocationManager mLm = null;
    private HotspotStatistics mHotspotStatistics = null;

    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    private HotspotQoE mHotspotQoE = null;

    private Alarm mUsageSummaryDailyUpdateAlarm;
    private Alarm mUsageSummaryWeeklyUpdateAlarm;
    private Alarm mUsageSummaryMonthlyUpdateAlarm;

    public boolean mEulaNoticeDisplayed = false;
    private HotspotConnectivityStateStore mConnStore = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private int EWFN_CPID;
    private boolean mEvalModeAvailable = false;
    private boolean stopFlag = false;

    private HotspotAnalytics mAnalytics = null;
    private AnalyticsReporter mAnalyticsReporter = null;
    private HotspotPolicy mHotspotPolicy = null;
    private Geocoder mGeocoder = null;
    private Thread mMessageQueueThread = null;
    private static MobileAnalyticsManager mAwsAnalytics;

    HotspotMQueue mMq = null;

    private HotspotBroadcastReceiver mBroadcastReceiver;

    private final PhoneStateListener mPhoneStateListener;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();

            initLog();
        stopFlag = false;
        mDoQoSCheckAtLoginComplete = false;

        mEvalModeAvailable = isEvalModeSupported();

        if (selectWiFiManager() == false) {
            stopFlag = true;
        }

        if (stopFlag == true) {
            Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
            stopSelf();
            return;
        }

        mServiceContext = this;

        setHotspotServiceCreationTime((new Date()).getTime());
        setHotspotServiceAccumulatedWaitTime(0);

        mHotspotPolicy = new HotspotPolicy(this);
        
        mAnalyticsReporter = new AnalyticsReporter(this);

        /* initialize mobile analytics */
        try {
            // Read the app ID and pool ID from the default resources file.
            String awsAppId = 
                    ResourceHelper.getString(this, "aws_analytics_app_id");
            String awsPoolId = 
                    ResourceHelper.getString(this, "aws_analytics_pool_id");
    
            // Ensure these items are configured:
            if ((null == awsAppId) || (awsAppId.length() <= 0)
                    || (null == awsPoolId) || (awsPoolId.length() <=0)) {
                Hotspot.hotspotLog("HotspotService", "Analytics not configured - check resource settings");
                mAwsAnalytics = null;
            }
            else {
                Hotspot.hotspotLog("HotspotService", "AWS Analytics " + awsAppId + " / " + awsPoolId);
                mAwsAnalytics = MobileAnalyticsManager.getOrCreateInstance(
                        getApplicationContext(),
                        awsAppId,
                        awsPoolId);
                if (null != mAwsAnalytics) {
                    Hotspot.hotspotLog("HotspotService", "Analytics configured & ready");
                } else {
                    Hotspot.hotspotLog("HotspotService", "Analytics configuration failed; "
                            + "check the appId/poolId");
                }
            }
        } catch (InitializationException iex) {
            Hotspot.hotspotLog("HotspotService", "Failed to initialize Amazon Mobile Analytics: "
                    + iex.toString());
        }

        mHotspotRadioControl = 
                new HotspotRadioControl(this, mAnalyticsReporter);
        mSessionReporter = new HotspotSessionReporter(this,
                isSignupComplete(this), mAnalyticsReporter);

        mHotspotScheduler = new HotspotScheduler(this);

        EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");
        
        TrafficStats.setMobileInterfaces(
                mHotspotPolicy.getValueString("mobile-interfaces"));
        TrafficStats.setAllStatsPolicies(
                mHotspotPolicy.getDictOfDicts("traffic-stats"));

        // System apps disable the Wi-Fi watchdog.
        final ApplicationInfo ai = mContext.getApplicationInfo();
        if (null != ai
                && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1))
        {
            HotspotRadioControl.disableWifiWatchdog(mContext);
        }

        /* Restore state saved by the Service on its last run */
        restoreStateOnCreate();

        /* Now create the CoreLib object */
        boolean disabled = passiveMode();
        try {
            String server_domain = ResourceHelper.getString(mContext, "DEVAPI");
            String web_api_server_domain = ResourceHelper.getString(mContext, "WEBAPI");
            String dns_domain = ResourceHelper.getString(mContext, "DNSDOMAIN");
            String curation_domain = ResourceHelper.getString(mContext, "CURATIONDOMAIN");
            String profile_domain = ResourceHelper.getString(mContext, "PROFILE");
            String map_domain = ResourceHelper.getString(mContext, "MAPAPI");
            String echo_domain = ResourceHelper.getString(mContext, "ECHO");
            String ixvirio_license = ResourceHelper.getString(mContext, "LICENSE");
            String our_server = "https" + "|" +
                                server_domain + "|" +
                                web_api_server_domain + "|" + 
                                dns_domain + "|" +
                                curation_domain;

            if ((null == ixvirio_license) || (ixvirio_license.isEmpty()) ||
                (null == server_domain) || (server_domain.isEmpty())) {
                throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
            }
    
            Hotspot.DeviceIdentifiers devIDs = initializeDeviceIDs();
            Hotspot.CoreConfiguration coreConfig = initializeCoreConfig();
            
            mHotspot = new Hotspot(mContext, ixvirio_license, devIDs, coreConfig, our_server, disabled);
    
            /* Save the device ID */
            SharedPreferences mySharedPreferences = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString("device-id", devIDs.deviceId);
            editor.commit(); // Don't forget to commit your edits!!!
            
            Hotspot.hotspotLog("HotspotService", "onCreate called");
            Hotspot.hotspotLog("HotspotService", String.format("Configured Servers:\n\n" + "Domain: %s\n" + "WSAPI: %s\n" + "DNS: %s\n" + "Curation: %s\n" + "Profile: %s\n" + "Map: %s\n" + "Echo: %s\n", server_domain, web_api_server_domain, dns_domain, curation_domain, profile_domain, map_domain, echo_domain));
        } catch (IllegalStateException e) {
            Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: " + e);
            mHotspot = null;
            stopSelf();
            return; 
        }
        
        mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

        /* Setup RSSI range */
        if (1 == mHotspotRadioControl.getRssiMin() && 1 == mHotspotRadioControl.getRssiMax()) {
            mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"), mHotspotPolicy.getValueInteger("rssi-limit-max"));
        }

        /* Save location manager for later use */
        mLm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        /* Apply the passive value; in passive mode radio control is turned off */
        setPassiveMode(disabled);
       
        if (disabled) {
            Hotspot.hotspotLog("HotspotService", "Passive mode");
            mHotspotRadioControl.turnRadioControl(false);  // Make sure Radio Control is off.
        }
        
        // Register for system state changes
        mBroadcastReceiver = new HotspotBroadcastReceiver();
        mBroadcastReceiver.register();

        // Create the message queue
        mMq = new HotspotMQueue();
        // Start Message Queue in it's own thread
        mMessageQueueThread = new Thread(new Runnable() {
            public void run() {
                serviceMessageLooper();
            }
        });
        mMessageQueueThread.start();

        /* Setup connection history if enabled */
        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
            Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
            mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext, mHotspotPolicy.getValueInteger("connection-history-capacity"), mHotspotPolicy.getValueInteger("connection-history-capacity"), false, false, Hotspot.deviceId());
            if (cvnDisabled())
                handleConnectionHistoryConnectionStateChange(null);
            mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
            mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
        } else {
            if (null != mHotspotConnectionHistory) {
                mHotspotConnectionHistory.setDisabled(true);
                mHotspotConnectionHistory.removeDatabase();
            } else {
                HotspotConnectionHistory.removeDatabase(mServiceContext);
            }
        }

        if (cvnDisabled() == false) {
            Hotspot.hotspotLog("HotspotService", "CVN enabled");
        } else {
            Hotspot.hotspotLog("HotspotService", "CVN disabled");
        }

        // dump default policy
        Hotspot.hotspotLog("HotspotService", mHotspotPolicy.dumpDefaultClientPolicy());

        // setup VPN controller
        initVPNController();

        handleDefaultStartupValues();

        updateSliderPolicy();

        if (mHotspotPolicy.getValueBoolean("connection-history-location-use-gps")) {
            Hotspot.hotspotLog("HotspotService", "GPS available for use");
        } else {
            Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");
        }

        mHandler = new Handler();
        mHotspotStatistics = new HotspotStatistics();

        // QoE and network manager policy overrides
        mHotspotQoE = new HotspotQoE(this);
        mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
        mWifiQoEOverride.updatePolicy();
        mHotspotPolicy.addOverride(mWifiQoEOverride);

        mIntelligentNetworkManager = new IntelligentNetworkManager(this);
        mIntelligentNetworkManager.updatePolicy();
        mHotspotPolicy.addOverride(mIntelligentNetworkManager);

        // scheduling tasks
        mHotspotScheduler.setPreviousSchedulerRunTime();
        setSchedulerAlarm();
        mHotspotScheduler.setNextSchedulerRunTime();
        bootStrapSchedulerTasks();
        
        // Register for phone call state changes
        try {
            TelephonyManager telManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telManager) {
                telManager.listen(mPhoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            } else {
                Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
            }
        } catch (Throwable th) {
            Hotspot.hotspotLog("HotspotService", "Throwable registering call state listener");
        }

        // Initialize blackhole detection and reporting
        Blackhole.getInstance().init(mContext, mHotspotPolicy);

        // Setup of UsageSummary alarms
        mUsageSummaryDailyUpdateAlarm = new Alarm(this, "usageSummary.Day");
        mUsageSummaryWeeklyUpdateAlarm = new Alarm(this, "usageSummary.Week");
        mUsageSummaryMonthlyUpdateAlarm = new Alarm(this, "usageSummary.Month");
        initUsageSummary();
    }

    /* Initialize Usage Summary Settings */
    public void initUsageSummary() {
        Hotspot.hotspotLog("HotspotService", "Initializing usage summary alarms");
        scheduleDailyAlarm();
        scheduleWeeklyAlarm();
        scheduleMonthlyAlarm();
    }

    private void scheduleDailyAlarm() {
        if (UsageSummary.getDailyEnabled()) {
            mSessionReporter.resetUsageSummaryDaily();
            mUsageSummaryDailyUpdateAlarm.oneshotAlarm(
                    86400L);
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Daily Usage notifications "
                    + "not enabled");
        }
    }

    private void scheduleWeeklyAlarm() {
        if (UsageSummary.getWeeklyEnabled()) {
            mSessionReporter.resetUsageSummaryWeekly();
            mUsageSummaryWeeklyUpdateAlarm.oneshotAlarm(
                    604800L);
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Weekly Usage notifications "
                    + "not enabled");
        }
    }

    private void scheduleMonthlyAlarm() {
        if (UsageSummary.getMonthlyEnabled()) {
            mSessionReporter.resetUsageSummaryMonthly();
            mUsageSummaryMonthlyUpdateAlarm.oneshotAlarm(
                    2419200L);
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Done");
        } else {
            Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Monthly Usage notifications "
                    + "not enabled");
        }
    }

    /**
     * Later part of the service setup: opens the stores, resets the EULA
     * notice state, creates the geocoder and schedules scanning.
     */
    private void completeOnCreate() {

        SharedPreferences mySharedPreferences = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        mConnStore = new HotspotConnectivityStateStore(mContext);
        if (!mConnStore.dbOpen()) {
            mConnStore = null;
        }

        mOftSeenStore = HND.getInstance().getStore();

        /* Restore previous EULA undisplayed state */
        if (ResourceHelper.getBoolean(mContext, "eula_notification_clearable")) {
            if (HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
                mEulaNoticeDisplayed = false;
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
                editor.commit(); // Don't forget to commit your edits!!!
            }
        }

        mGeocoder = new Geocoder(mContext);

        boolean connectedAtStartup = CoreUtils.isWifiConnected(mContext, null);
        boolean autoConnect = autoConnectEnabled();

        if (mWm != null && true == mWm.isWifiEnabled() && false == connectedAtStartup && autoConnect == true) {
            Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");
            scheduleScanTask(true);
        } else {
            if (connectedAtStartup)
                initWifiScan();
            Hotspot.hotspotLog("HotspotService", String.format("onCreate not scheduling scanning (wifi %s, autoconnect %s)", connectedAtStartup ? "connected" : "disconnected", autoConnect ? "enabled" : "disabled"));
        }

    }

    private final void updateUI() {
        if (!cvnDisabled() && mHotspotPolicy.getValueInteger("passive") <= 0) {
            updateUI((HotspotPolicy) null, "normal-pages");
        } else {
            updateUI((HotspotPolicy) null, "passive-pages");
        }
    }

    private final void updateUI(HotspotPolicy oldPolicy) {
        if (!cvnDisabled() && mHotspotPolicy.getValueInteger("passive") <= 0) {
            updateUI(oldPolicy, "normal-pages");
        } else {
            updateUI(oldPolicy, "passive-pages");
        }
    }

    private final void updateUI(HotspotPolicy oldPolicy, String keyViewPagerPages) {
        Hotspot.hotspotLog("HotspotService", "Pager = " + keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for oldPolicy... " + (oldPolicy == null ? "No old policy" : "old policy set"));
        ArrayList<String> oldPagesList;
        if (oldPolicy == null)
            oldPagesList = new ArrayList<String>();
        else
            oldPagesList = oldPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for oldPolicy contains" + oldPagesList.size());
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for mHotspotPolicy... ");
        ArrayList<String> pagesList = mHotspotPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for policy contains" + pagesList.size());

        // check the NEW pages against the OLD pages.
        if (!oldPagesList.equals(pagesList)) {
            String[] pageNames = new String[pagesList.size()];
            pageNames = pagesList.toArray(pageNames);
            Intent local_intent = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages");
            local_intent.setPackage(mContext.getPackageName());
            local_intent.putExtra("view-pager-pages", pageNames);
            mContext.sendBroadcast(local_intent);
            Hotspot.hotspotLog("HotspotService", "Config update - sent SERVICE_UPDATE_UI_VIEW_PAGES");
        }
        else {
            Hotspot.hotspotLog("HotspotService", "Config update - KEY_VIEW_PAGER remains unchanged");
        }
    }

    private void handleDefaultStartupValues() {
        int passive = mHotspotPolicy.getValueInteger("passive");
        boolean disabled = cvnDisabled();
        Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + passive + " disabled=" + disabled);
        updateUI();
    }

    /**
     * Initialize the VPN Controller
     *
     * Create and configure the VPN Controller.
     *
     * @see VpnControllerPwf
     */
    private void initVPNController() {
        if (mVpnControllerPwf == null && isVpnPolicyEnabled()) {
            mVpnControllerPwf = new VpnControllerPwf(mContext);
            mVpnControllerPwf.vpnCreate();
        }
    }

    /** 
     * onDestroy
     * 
     * Release any resources and cleanup.
     */
    @Override
    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", "onDestroy");

        Blackhole.getInstance().destroy();
        
        try {
            TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telManager) {
                telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            } else {
                Hotspot.hotspotLog("HotspotService", "Null Telephony Manager");
            }
        } catch (Throwable th) {
            Hotspot.hotspotLog("HotspotService", "Exception unregistering call state listener");
        }

        if (null != mBroadcastReceiver) {
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        }

        if (mServiceThread != null) {
            mServiceStopRequested = true;
            signalWaitObject();
        }

        if (null != mConnStore) {
            mConnStore.dbClose();
            mConnStore = null;
        }

        if (null != mOftSeenStore) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }

        // Make sure we protect against being called twice
        if (null != mWm) {
            mWm.terminate();
            mWm = null;
        }

        // Force End of Session
        if (null != mAnalytics) {
            mAnalytics.endSession();
        }
        
        // Flush AWS Analytics
        if (null != mAwsAnalytics) {
            Hotspot.hotspotLog("HotspotService", "Pausing AWS Analytics");
            mAwsAnalytics.getSessionClient().pauseSession();
            mAwsAnalytics.getEventClient().submitEvents();
        }

        if (null != mHotspot) {
            mHotspot.hotspotSaveState();
            mHotspot.hotspotDeinit();
        }

        if (null != mHotspotConnectionHistory) {
            mHotspotConnectionHistory.close();
            mHotspotConnectionHistory = null;
        }

        if (null != mHotspotScheduler) {
            cancelSchedulerAlarm();
            mHotspotScheduler.saveSchedule(true);
            mHotspotScheduler = null;
        }

        if (null != mHotspotRadioControl) {
            mHotspotRadioControl = null;
        }

        if (null != mMessageQueueThread) {
            mMessageQueueThread.interrupt();
        }

        if (null != mIntelligentNetworkManager) {
            mIntelligentNetworkManager = null;
        }

        if (null != mWifiConnectivityOverride) {
            mWifiConnectivityOverride = null;
        }

        if (null != mHotspotPolicy) {
            mHotspotPolicy = null;
        }

        // Stop VPN Service if required
        if (mVpnControllerPwf != null) {
            mVpnControllerPwf.endVpnService();
        }

        mServiceContext = null;
        
        super.onDestroy();
    }
}
