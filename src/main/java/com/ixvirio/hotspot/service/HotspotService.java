package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.List;
import java.util.Map;
import android.content.pm.ApplicationInfo;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.TrafficStats;
import java.util.ArrayList;
import java.util.Date;
import android.util.Log;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.os.BatteryManager;
import android.os.Build;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import com.ixvirio.hotspot.core.HotspotHttp;
import android.net.Network;
import android.widget.Toast;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import java.util.TimerTask;
import android.annotation.TargetApi;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import android.annotation.SuppressLint;
import android.net.LinkProperties;
import android.provider.Settings;
import android.location.Address;
import java.net.URLEncoder;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.app.AlarmManager;
import android.app.PendingIntent;
import java.math.BigInteger;
import java.util.Iterator;
import android.os.Environment;
import java.io.File;
import android.content.BroadcastReceiver;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The HotspotService receives events from the outside and calls the
 * appropriate function in the hotspot core.
 *
 * @see Hotspot
 */
/**
 * HotspotService manages the persistent state variables that need to be
 * long lived across connections. It also provides some methods to
 * perform actions with this state. 
 */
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
    private static final String TAG = "HotspotService";

    static final int ON_START_MSG = 0;
    static final int ON_RECEIVE_MSG = 1;
    static final int STOP_LOOPER_MSG = 2;
    private static final long TWO_MINUTES = (1000 * 60 * 2);

    static final int MSG_QUEUE_MAX_WAIT = 1000;

    private static final int ALIVE_CHECK_TIMEOUT = 30;

    public static final int MDN_PLAIN_TEXT = 0;
    public static final int MDN_HASHED = 1;
    public static final int MDN_NEVER = 999;

    private static final int MAX_REPORTING_INTERVAL = (30 * 24 * 60 * 60);	// 30 days
    private static final int MAX_FIX_AGE = (1000 * 60);			// 1 minute

    public static final int GLOBAL_TC_DECLINED = -1;
    public static final int GLOBAL_TC_UNKNOWN = 0;
    public static final int GLOBAL_TC_ACCEPTED = 1;

    private static final int LOGIN_STARTED = 0;
    private static final int LOGIN_FAILED = 1;
    private static final int LOGIN_NO_ACCOUNT = 2;
    private static final int LOGIN_NONE_REQUIRED = 3;
    private static final int LOGIN_SUCCESSFUL = 4;
    private static final int LOGOUT_FAILED = 5;
    private static final int LOGOUT_STARTED = 6;
    private static final int LOGOUT_SUCCESSFUL = 7;
    private static final int TEST_SUCCESSFUL = 8;
    private static final int TEST_FAILED = 9;
    private static final int TEST_STARTED = 10;
    private static final int LOGIN_NEED_TC_ACCEPT = 11;

    private static final String LOGGED_IN_RESULT = "result";
    private static final String MANUAL_CONNECT = "manual-connect";
    private static final String SINGLE_QOS = "single-qos";
    private static final String REPORT_FAILURES = "report-failures";
    private static final String REENABLE_ABC = "reenable-abc";
    private static final String BYPASS_BLACKLIST = "bypass-blackist";
    private static final String CLEAR_BLACKLIST = "clear-blacklist";
    private static final String CURRENT_SSID = "current-ssid";
    private static final String CURRENT_BSSID = "current-bssid";
    public static final String LOCATION_BSSID = "location-bssid";
    private static final String TC_SSID = "tc-ssid";
    private static final String TC_BSSID = "tc-bssid";
    private static final String TC_URL = "tc-url";
    private static final String TC_MSG = "tc-msg";
    private static final String TC_SCAN_STRIKES = "tc-scan-strikes";

    public static final String SETTINGS_BUNDLE = "hotspotservice";
    public static final String SETTINGS_DEVICE_ID = "device-id";
    public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
    public static final String SETTINGS_PHONE_NUMBER_HASH = "pnhash";
    public static final String SETTINGS_CPID = "cpid";
    public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
    public static final String SETTINGS_PASSIVE_MODE = "passive";
    public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
    public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
    public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
    public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
    public static final String SETTINGS_FIRST_SCAN_PROCESSED = "first-scan-processed";
    public static final String SETTINGS_NEXT_SCAN_TIME = "next-scan-time";
    public static final String SETTINGS_NEXT_AGGREGATE_REPORT = "next-aggregate-report";
    public static final String SETTINGS_LAST_AGGREGATE_REPORT = "last-aggregate-report";
    public static final String SETTINGS_FAILED_QOS_BSSID = "failed-qos-bssid";
    public static final String SETTINGS_DISABLE_WIFI_COUNT = "disable-wifi-count";
    public static final String SETTINGS_ENABLE_WIFI_COUNT = "enable-wifi-count";
    public static final String SETTINGS_CONNECTION_COUNT = "wifi-connection-count";
    public static final String SETTINGS_ENABLE_WIFI_FAILURE_DELAY = "enable-wifi-failure-delay";
    public static final String SETTINGS_EULA_SCREEN_DISPLAYED = "eula-screen-displayed";
    public static final String SETTINGS_EULA_NOTICE_DISPLAYED = "eula-notice-displayed";
    public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME = "next-eula-notification-time";
    public static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
    public static final String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
    public static final String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME = "user-wifi-disabling-alarm-time";
    public static final String SETTINGS_NOTIFICATIONS = "notifications-enabled";

    public static final String SETTINGS_LAST_QOS_COUNT_WIFI  = "last-qos-count-wifi";
    public static final String SETTINGS_LAST_QOS_COUNT_MOBILE = "last-qos-count-mobile";
    public static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";

    public static final String LAST_UPDATE_TIME = "last-update-time";

    public static final String HOTSPOT_SERVICE_CREATION_TIME = "hotspot-service-creation-time";
    public static final String HOTSPOT_SERVICE_ACCUMULATED_WAIT_TIME = "hotspot-service-accumulated-wait-time";

    public static final String OFFLOAD_WIFI_CONNECTION_COUNT = "wifi-connection-count";

    public static final int HOTSPOT_STATUS_ERROR = -1;
    public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
    public static final int HOTSPOT_STATUS_ONLINE = 1;
    public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
    public static final int HOTSPOT_STATUS_FAILED = 3;
    public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
    public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
    public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
    public static final int HOTSPOT_STATUS_CELLULAR = 7;
    public static final int HOTSPOT_STATUS_TEST_STARTED = 8;

    static final int QOS_MODE_SHORT_PERIOD = 2;
    static final int QOS_MODE_LONG_PERIOD = 1;
    static final int QOS_MODE_CVN_ONLY = 0;

    public static final String SERVICE_UPDATE_UI_VIEW_PAGES = "com.ixvirio.hotspot.HotspotService.UpdateUIViewPages";
    public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";
    public static final String CURRENT_STATUS = "current-status";
    public static final String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
    public static final String SERVICE_AIRPLANE_MODE_CHANGE = "com.ixvirio.hotspot.HotspotService.AirplaneModeChange";
    public static final String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";
    public static final String SERVICE_AP_STATE = "com.ixvirio.hotspot.HotspotService.APState";
    public static final String SERVICE_WIFI_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.WifiNetworkState";
    public static final String SERVICE_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.NetworkState";
    public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
    public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
    public static final String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
    public static final String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
    public static final String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
    public static final String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
    public static final String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";
    public static final String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
    public static final String SERVICE_SCHEDULER_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired";
    public static final String SERVICE_SCHEDULER_ALARM_EVENT = "com.ixvirio.hotspot.SchedulerAlarmEvent";
    public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";
    public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
    public static final String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
    public static final String SERVICE_POWER_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
    public static final String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
    public static final String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
    public static final String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
    public static final String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
    public static final String SERVICE_CELL_SERVICE_STATE = "com.ixvirio.hotspot.HotspotService.CellServiceState";
    public static final String SERVICE_CURRENT_QOS_SCORE = "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
    public static final String SERVICE_SYSTEM_SHUTTING_DOWN = "com.ixvirio.hotspot.HotspotService.SystemShutdown";
    public static final String SERVICE_INVALID_CARRIER = "com.ixvirio.hotspot.HotspotService.InvalidCarrier";
    public static final String SERVICE_TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";
    public static final String SERVICE_TRIGGER_DISABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
    public static final String SERVICE_POOR_SIGNAL_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired";
    public static final String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
    public static final String SERVICE_ALARM_TASK = "com.ixvirio.hotspot.HotspotService.AlarmTask";
    public static final String SERVICE_SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
    public static final String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";
    public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
    public static final String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
    public static final String SERVICE_START_EXTERNAL_TRIGGER_TIMER = "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";
    public static final String SERVICE_DISPLAY_TC = "com.ixvirio.hotspot.HotspotService.DisplayTC";
    public static final String SERVICE_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm";

    public static final String SERVICE_DISABLE_WIFI_QA_MODE = "com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI";

    public static final String ANALYTICS_ALARM_EVENT = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent";
    public static final String ANALYTICS_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired";

    public static final String NOTIFICATION_DISPLAY = "com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION";
    public static final String NOTIFICATION_CLEAR = "com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION";
    
    public static final String DO_ALARM_TASK = "com.ixvirio.hotspot.AlarmTaskAction";
    public static final String EXTRA_ALARM_TASK = "task";
    
    public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
    public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
    public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
    public static final String DO_MANUAL_LOGIN = "com.ixvirio.hotspot.DO_MANUAL_LOGIN";
    
    public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
    public static final String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
    public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";
    public static final String DO_BLACKHOLE_SIGNIN = "com.ixvirio.hotspot.DO_BLACKHOLE_SIGNIN";
    public static final String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
    public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
    public static final String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";
    public static final String DO_SCAN = "com.ixvirio.hotspot.DO_SCAN";
    public static final String DO_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";

    public static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";
    
    public static final String SLIDER_POLICY_UPDATED = "com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED";
    private static final String SLIDER_POLICY_UPDATED_POS = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
    private static final String SLIDER_POLICY_UPDATED_CONFIG = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";

    private static final String USAGE_SUMMARY_DAY_TASK = "usageSummary.Day";
    private static final String USAGE_SUMMARY_WEEK_TASK = "usageSummary.Week";
    private static final String USAGE_SUMMARY_MONTH_TASK = "usageSummary.Month";

    public static final int LOCATION_UPDATE_MIN_TIME = 1000 * 30; // 30 seconds
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 10; // 10 meters

    private static HotspotService mServiceContext = null;

    private Thread mServiceThread = null;

    private static int mCurrentStatus = HOTSPOT_STATUS_ERROR;

    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;

    private Handler mHandler = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    private boolean mDoHotspotLogin = false;
    private boolean mDoHotspotLogout = false;
    private boolean mScanResultsAvail = false;

    private WiFiManager mWm = null;
    private LocationManager mLm = null;
    private Timer mLocTimer = null;
    private Location mLastFix = null;
    private AtomicBoolean mLocationAvail = new AtomicBoolean( false );

    private boolean mServiceStopRequested = false;

    public boolean mDoingPeriodicAliveCheck = false;
    private long mAliveCheckStart = 0L;
    private Timer mAliveCheckTimer = null;
    private Thread mAliveCheckThread = null;
    private HashMap<String, String> mAliveCheckHeaders = null;

    private boolean mTestNetwork = false;
    private boolean mIntentDisabledWifi = false;
    private boolean mInitialQoSTest = false;
    public boolean mDoQoSCheckAtLoginComplete = false;

    private boolean mDisconnectOccurred = false;

    private HotspotStatistics mHotspotStatistics = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    private HotspotQoE mHotspotQoE = null;

    private Timer mConnectToTimer = null;
    private HotspotConnectivityStateStore mConnStore = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private boolean mClearBlacklist = false;
    private boolean mProcessingFix = false;

	private String mLocationBssid = null;

	private Bundle mTCBundle = null;
	private int mTCScanStrikes = 0;

	private Thread mAutoSignupThread = null;
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
	private boolean stopFlag = false;
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
	private Thread mReportThread = null;

	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;

	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();

	private int numAPStateChangeReceived = 1;
	
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean( false );
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean( false );
    private NetworkInfo mNetworkStateChangeInfo;

	private static Object mThreadWaitObj = new Object();
	
	static boolean mIsScanning = true;
	
	private Alarm mUsageSummaryDailyUpdateAlarm;
	private Alarm mUsageSummaryWeeklyUpdateAlarm;
	private Alarm mUsageSummaryMonthlyUpdateAlarm;

	// Application logging
	public static String appLogFileName = "";
	
    private static final String VPN_REGISTERED = "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED";

	private HotspotBroadcastReceiver mBroadcastReceiver;

	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;
	private boolean mServiceLooperRun = true;

    private Geocoder mGeocoder = null;

    private final boolean mNewScheduler = false;
    private HotspotNetworkCallback mNetworkCallback = null;
    
    /**
     * Create an anonymous subclass of PhoneStateListener and override the
     * onCallStateChanged() method. This is so that when a call is hung up
     * the scheduler is run again to update the signal strength.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            Hotspot.hotspotLog("HotspotService", "Received Phone State change");

            switch (state) {
            case 0:
                /* Call state idle: only react when the phone is hanging up. */  

                Hotspot.hotspotLog("HotspotService", "Received Phone Hang Up");
                
                // 1 second delay before running the scheduler after the hang up
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            Hotspot.hotspotLog("HotspotService", "Updating Signal Strength Based On Phone Hang Up");
                            HotspotService.this.runSchedulerNow();
                        }catch (Exception e) {
                            Hotspot.hotspotLogStackTrace("HotspotService", e);
                        }
                    }
                };
                t.start();
            break;
             }   
        }
    };
    
    private LocationListener mLocListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location l) {
            HotspotService.this.setFix(l);
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            HotspotService.this.setFix(null);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, 
                                    int status, 
                                    Bundle extras) {
        }
    };

    boolean mLoginSuccess = false;
    final Object wifiNetworkLock = new Object();
    final Object cellularLock = new Object();
    
    private final void updateSliderPolicy() {
        String KEY_WIFI_HYSTERESIS;
        String KEY_INT_NET_SELECT_MODE_DEFAULT;
        Double _def;
        String _encoded;
        
        Hotspot.hotspotLog("HotspotService", "Update slider config");
        HashMap<String,HashMap<String,Object>> dict = mHotspotPolicy.getDictOfDicts("wifi-hysteresis");
        _encoded = mHotspotPolicy.encodeFlatXml(dict, "WifiHysteresis");
        KEY_WIFI_HYSTERESIS = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION"; 
        KEY_INT_NET_SELECT_MODE_DEFAULT = mHotspotPolicy.getValueString("intelligent-network-selection-mode-default");
        _def = mHotspotPolicy.getValueDouble(KEY_INT_NET_SELECT_MODE_DEFAULT, 0.0);
        Hotspot.hotspotLog("HotspotService", "Update slider config KEY_WIFI_HYSTERESIS:" + _encoded );
        Hotspot.hotspotLog("HotspotService", "Update slider config KEY_INTELLIGENT_NETWORK_SELECTION_MODE_DEFAULT:" + KEY_INT_NET_SELECT_MODE_DEFAULT);
        Hotspot.hotspotLog("HotspotService", "Update slider config " + KEY_INT_NET_SELECT_MODE_DEFAULT + ":" + _def);
        
        Intent i = new Intent("com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED");
        i.setPackage(mContext.getPackageName());
        i.putExtra(KEY_WIFI_HYSTERESIS, _encoded); //key for hysteresis configuration
        i.putExtra("com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION", _def); //slider position key
        mContext.sendBroadcast(i);
        Hotspot.hotspotLog("HotspotService", "Update slider config:intent sent");
    }

    // Daemon to keep list of networks around
    SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);
   
    /*
     * To update db when there is change in policy/mcc-mnc table
     */
    private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
    private final Object UPDATE_LOCK = new Object();
    /*
     * Daemon to periodically login to hotspot
     */
    SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);
    
    /**********************************************************************
     *
     *                        ServiceHandler 
     * 
     **********************************************************************/
    @SuppressWarnings("unchecked")
    private void serviceMessageLooper() {
        int        waitingStartId = -1;
        
        /* Deliver messages until we get a stop command whose id matches
         * the last start id.
         */
        completeOnCreate();
        do {
            try {
                checkAutoSignup();
                HotspotMQueue.HotspotMQueueMsg msg = mMq.dequeue(-1);
                Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: msg=" + msg);
                if (msg == null) {
                    /* No message was delivered; loop and keep looking
                     * for messages.
                     */
                    Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: empty message?");
                    continue;
                }
                if (msg.what == 0) {
                    onHandleIntent((Intent) msg.obj, msg.arg1);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == 1) {
                    mBroadcastReceiver.handleIntent(mContext, (Intent) msg.obj);
                    mOutstandingThreads.decrementAndGet();
                } else if (msg.what == 2) {
                    /* Only stop if the stop id (msg.arg1) matches the
                     * last start id; otherwise keep running.
                     */
                    waitingStartId = msg.arg1;
                    if (msg.arg1 == mStartId.get()) {
                        mServiceLooperRun = false;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService", "ServiceHandler: unknown messsage type: " + msg.what);                
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: " + e.toString());
            }
        } while (mServiceLooperRun);

        Hotspot.hotspotLog("HotspotService", "calling stopSelf");
        stopSelf(waitingStartId);
    }

    /**********************************************************************
     *
     *                   Service Credential Management
     * 
     **********************************************************************/
    public boolean serviceCredentialAdd(int id, 
                                        String username, 
                                        String password) {
        return mHotspot.hotspotCredentialAdd(id, username, password);
    }

    /*
     * Delete the credential and handle its removal in the service
     */
    public boolean serviceCredentialDelete(int id) {
         boolean ret = mHotspot.hotspotCredentialDelete(id);
         handleCredentialDelete(id);
         return ret;
    }

    public List<Map<String, Object>> serviceCredentialList() {
        DSServerRequest serverRequest = new DSServerRequest(mContext, mHotspot);
        return serverRequest.credentialList();
    }

    
    /**********************************************************************
     *
     *                         Service Inteface
     * 
     **********************************************************************/     
    public IBinder onBind(Intent intent) {
        IBinder o = null;

        if (mHotspot == null) {
            Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
        }
        else if (!selectWiFiManager()) {
            Hotspot.hotspotLog("HotspotService", "onBind: unable to obtain wifi manager");
        }
        else {
            mOutstandingThreads.incrementAndGet();
            o = new IHotspotService.Stub() {
                public String uuid() {
                    return mHotspot.hotspotUuid();
                }       
                public String version() {
                    return Hotspot.hotspotVersion();
                }
                public boolean canLogout() {
                    return mHotspot.hotspotCanLogout();
                }
                public void login() {
                    Hotspot.hotspotLog("HotspotService", "api login");
                    setHotspotLogin("Login API");
                    /* Signal the service thread to process the login. */
                    signalWaitObject();
                    checkServiceThread();
                }
                public void testNetwork() {
                    setTestNetwork();
                    signalWaitObject();
                    checkServiceThread();
                }
                public void logout() {
                    setHotspotLogout();
                    signalWaitObject();
                    checkServiceThread();
                }
                public int accountExists(String username, 
                                         String password) {
                    return mHotspot.hotspotAccountExists(username, password);
                }
                public boolean accountAddDevice() {
                    return mHotspot.hotspotAccountAddDevice();
                }
                public int accountCreate(String username, 
                                         String password, 
                                         boolean communityMessage) {
                    return mHotspot.hotspotAccountCreate(username,
                                                         password,
                                                         communityMessage);
                }
                public int accountEdit(int communityMessage) {
                    return mHotspot.hotspotAccountEdit(communityMessage);
                }
                public boolean credentialAdd(int id, 
                                            String username, 
                                            String password) {
                    return serviceCredentialAdd(id, username, password);
                }
                public boolean credentialDelete(int id) {
                    return serviceCredentialDelete(id);
                }
                public boolean credentialEdit(int id, 
                                            String username, 
                                            String password) {
                    return mHotspot.hotspotCredentialEdit(id, username, password);
                }
                public List<HashMap<String,Object>> locationSearch(String bssid,
                                                          double latitude, 
                                                          double longitude,
                                                          double minLat,
                                                          double minLong,
                                                          double maxLat,
                                                          double maxLong,
                                                          int minScore,
                                                          int pageSize, 
                                                          int pageNumber, 
                                                          boolean clustered,
                                                          int maxClusters,
                                                          int minClusters,
                                                          int unknownValue) {
                    return null;
                    
                }
                public HashMap<String,Object> metaData(String bssid,
                                              int ensRefId) {
                    return null;
                }
                public float metaDataUpload(String bssid,
                            int venueId, 
                            String name,
                            String location,
                            int rating,
                            List<String> tags,
                            String comment,
                            String reportIssue, 
                            String reportMessage,
                            int reportCommentId) {
                    return 0f;
                }
                public String hotspotMessage() {
                    return mHotspot.hotspotHotspotMessage();
                }
                public boolean getEasyWiFiNetworkEnabled() {
                    return mHotspot.hotspotEasywifiNetworkIsEnabled();
                }
                public boolean setEasyWiFiNetworkEnabled(boolean b,
                                                         boolean user) {
                    boolean ret;
                    if (b) {
                        ret = mHotspot.hotspotEasywifiNetworkEnable(
                                                EWFN_CPID, user);
                    }
                    else {
                        mHotspot.hotspotEasywifiNetworkDisable();
                        ret = true;
                    }
                    return ret;
                }
                public boolean isRadioControlEnabled() {
                    return mHotspotRadioControl.isRadioControlOn();
                }
                
                public void setRadioControlEnabled(boolean b) {
                    mHotspotRadioControl.turnRadioControl(b);
                }
                
                public boolean getCommunityMessageEnabled() {
                    return mHotspot.hotspotCommunityMessageIsEnabled();
                }
                public boolean setCommunityMessageEnabled(boolean b) {
                    boolean ret = false;
                    if (b) {
                        if (mHotspot.hotspotAccountEdit(1)
                                    == 0) {
                            ret = mHotspot.hotspotCommunityMessageEnable();
                        }
                    }  
                    else {
                        if (mHotspot.hotspotAccountEdit(0)
                                    == 0) {
                            ret = mHotspot.hotspotCommunityMessageDisable();
                        }
                    }
                    return ret;
                }
                public boolean registrationIsComplete() {
                    return getRegState() 
                            == 150;
                }
                public boolean mapIsBroken() {
                    return mHotspot.hotspotMapIsBroken();
                }
                public List<Map<String,Object>> history() {
                    /*
                     * History is not supported; return null so the UI
                     * doesn't show anything in its place.
                     */ 
                    return null;
                }
                public List<Map<String,Object>> credentialList() {
                    return serviceCredentialList();
                }
                public List<Map<String,Object>> providerList(String type) {
                    DSServerRequest sr = new DSServerRequest(mContext, 
                                                             mHotspot);
                    return sr.providerList(type);
                }
                public void hideServiceNotification() {
                    HotspotNotificationManager.getInstance().hideNotification(false);
                }
                public void showServiceNotification() {
                    HotspotNotificationManager.getInstance().showNotification();
                }
                public void postServiceNotification(String locationHint, 
                                                    int disposition,
                                                    int reason) {
                    HotspotNotificationManager.getInstance().postNotification(locationHint, 
                                                                              disposition, 
                                                                              reason);
                }
                public void setLocationFix(Location l) {
                    HotspotService.this.setFix(l);
                }
                public void clearLocationFix() {
                    HotspotService.this.setFix(null);
                }
                public boolean isBlacklisted(String ssid, String bssid) {
                    /* Reports whether the network is currently blacklisted.
                     * This function does not report the reasons.
                     */
                    ScanList sl = getScanList();
                    SSID s = new SSID(ssid);
                    return sl.isBlacklisted(s, bssid);
                }
                
                public void setRegistration(int state) {
                    mHotspot.hotspotSetRegistration(state);
                }
                public void register(int currentState) {
                    doHotspotRegister(currentState);
                }

                public void connectTo(String ssid, String bssid, boolean unBlacklist) {
                    setManualConnect(true);
                    doConnectTo(ssid, bssid, unBlacklist);
                }

                public void disableNetwork(String ssid, String bssid) {
                    doDisableNetwork(ssid, bssid);
                }
                
                @Override
                public String getTC(String ssid, String bssid) {
                    return _getTC(ssid, bssid);
                }
                
                public boolean acceptTC(String ssid, String bssid) {
                    return _acceptTC(ssid, bssid);
                }
                
                public boolean isInProfileDB(String ssid, String bssid) {
                    boolean ret = false;

                    /*
                     * Find the scan entry for the SSID
                     */
                    ScanList sl = getScanList();
                    SSID s = new SSID(ssid, bssid);
                    if (s.isValid()) {
                        ScanEntry se = sl.entry(s);

                        /*
                         * If the security type is known, look for it in the db
                         */
                        try {
                            boolean secure = se.isSecure();
                            ret = HotspotService.this.isInProfileDb(s, secure);
                        } catch (SecurityUnknownException e) {
                            Hotspot.hotspotLog("HotspotService", "Unable to determine security for "
                                                    + ssid);
                        }
                    }
                    return ret;
                }
  
                public void emptyPreferredList(int mode, 
                                               boolean logout) {
                    trimPreferredList(mode, logout);
                }
            };
        }
        
        return o;
    }

    public boolean onUnbind(Intent intent) {
        if (mHotspot == null) {
            Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");
        }
        else {
            mOutstandingThreads.decrementAndGet();
        }
        
        return false;
    }

    /**********************************************************************
     *
     *                            Utility 
     * 
     **********************************************************************/

    public ScanList getScanList() {
        return new ScanList(this);
    }
    
    private Hotspot.DeviceIdentifiers initializeDeviceIDs() {
        TelephonyManager tm = null;
        String macAddr;
        Hotspot.DeviceIdentifiers identifiers = 
            new Hotspot.DeviceIdentifiers();
        SharedPreferences settings =
            getSharedPreferences("hotspotservice",
                                 0);

        identifiers.deviceId = settings.getString("device-id", 
                                                    null);

        if (havePhoneStatePermission()) {
            try {
                tm = new TelephonyManager(this);
                identifiers.operatorName = tm.getNetworkOperatorName();
                identifiers.iccid = tm.getICCID();
                if (identifiers.iccid != null) {
                    if (identifiers.iccid.length() == 0) {
                        identifiers.iccid = null;
                    }
                }

                if (identifiers.deviceId == null) {
                    identifiers.deviceId = tm.getDeviceId();
                }
                if (tm.isNetworkTypeGSM()) {
                    identifiers.imei = identifiers.deviceId;
                }
                else {
                    identifiers.meid = identifiers.deviceId;
                }
            } 
            catch (ClassNotFoundException cnfe) {
            } 
            catch (TelephonyManager.NetworkTypeUnknownException ntue) {
                try {
                    if (tm.isPhoneTypeGSM()) {
                        identifiers.imei = identifiers.deviceId;
                    } 
                    else {
                        identifiers.meid = identifiers.deviceId;
                    }
                } catch (TelephonyManager.PhoneTypeUnknownException ptue) {
                }
            } 
            catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception getting device info");
            }

            if (identifiers.imei != null) {
                if (identifiers.imei.equals("0")
                    || identifiers.imei.length() == 0) {
                    identifiers.imei = null;
                }
            }

            if (identifiers.meid != null) {
                if (identifiers.meid.equals("0")
                    || identifiers.meid.length() == 0) {
                    identifiers.meid = null;
                }
            }

            /*
             * An ID that starts with a hex letter is stored as a meid.
             */
            if (identifiers.imei != null) {
                String first_digit = identifiers.imei.substring(0, 1);
                if (first_digit.matches("[A-Fa-f]")) {
                    identifiers.meid = identifiers.imei;
                    identifiers.imei = null;
                } 
                else {
                    /* 
                     * An ID longer than 16 characters is also
                     * treated as a meid 
                     */
                    if (identifiers.imei.length() > 16) {
                        identifiers.meid = identifiers.imei;
                        identifiers.imei = null;
                    }
                }
            }
            
            if (identifiers.meid != null) {
                String first_digit = identifiers.meid.substring(0, 1);
                if (!first_digit.matches("[A-Fa-f]")) {
                    /* 
                     * A decimal value of up to 16 digits in the meid
                     * field is treated as an imei.
                     */
                    if (identifiers.meid.length() <= 16) {
                        identifiers.imei = identifiers.meid;
                        identifiers.meid = null;
                    }
                }
            }
        }
        else {
            Hotspot.hotspotLog("HotspotService", "No permission to read device identifiers");
            try {
                tm = new TelephonyManager(this);
                identifiers.operatorName = tm.getNetworkOperatorName();
            } 
            catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception reading operator name: " 
                        + e.toString());
            }
        }
        
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        if (wi != null) {
            macAddr = wi.getMacAddress();
            if (macAddr != null) {
                identifiers.wifiMac = macAddr.replaceAll(":", "").toLowerCase();                
            }
        }

        return identifiers;
    }
    
    private Hotspot.CoreConfiguration initializeCoreConfig() {
        Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
        config.simLockCarrierCodes = mHotspotPolicy.getValueString("sim-lock-carrier-codes");
        config.logUploadMode = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 
                                                              0);
        config.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
        config.loggingEnabled = ResourceHelper.getBoolean(this,"LOGGING");
        config.webApi = ResourceHelper.getString(this,"WEBAPI");
        config.storePersonalCredsLocally = ResourceHelper.getBoolean(this,
                              "store_personal_creds_locally");
        return config;
    }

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
            android.telephony.TelephonyManager telManager = (android.telephony.TelephonyManager) mContext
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
            android.telephony.TelephonyManager telManager = (android.telephony.TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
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

	private HotspotSessionReporter mSessionReporter; // Handles Usage Summary reporting

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (mAwsAnalytics != null) {
			Hotspot.hotspotLog("HotspotService", "Resuming AWS Analytics");
			mAwsAnalytics.getSessionClient().resumeSession();
		}

		try {
			if (mHotspot == null) {
				Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
				return;
			}
			if (stopFlag) {
				Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
				return;
			}
			if (intent == null) {
				Hotspot.hotspotLog("HotspotService", "onStart: null intent");
				return;
			}
			final String pkgName = intent.getPackage();
			if (pkgName == null || !pkgName.equals(getPackageName())) {
				Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
				return;
			}

			String action = intent.getAction();

			if (action != null && !action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState") &&
					!HotspotRadioControl.isCarrierAllowed(this)) {
		        HotspotNotificationManager.getInstance().hideNotification(true);
		        HotspotNotificationManager.getInstance().hideTCNotification();
		        HotspotNotificationManager.getInstance().hidePostLoginNotification();
				return;
			}

			mOutstandingThreads.incrementAndGet();

			HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
			msg.arg1 = startId;
			msg.obj = intent;
			msg.what = 0;
			mMq.enqueue(msg);

		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			mOutstandingThreads.decrementAndGet();
		} // try/catch
	}

	private void doAlarmTask(Intent intent) {
		String task = intent.getStringExtra("task");

		Hotspot.hotspotLog("HotspotService", Log.INFO, "doAlarmTask: " + task + " called");

        boolean enabled = UsageSummary.isFeatureEnabled(this);
        if (enabled == false) {
        	// Old alarms may have fired after disabling the feature.
 			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
			return;
        }
        
        boolean none = UsageSummary.getNoneEnabled();
        if (none == true) {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: None started");
			return;
        }
        
        if (task.equals("usageSummary.Day")) {
            boolean dailyNotifications = UsageSummary.getDailyEnabled();
            if (dailyNotifications == true) {
            	Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Daily");
            	HotspotNotificationManager.getInstance().
            		sendUsageSummaryDailyUpdateNotification(mSessionReporter);
            	scheduleDailyAlarm();
            } else {
    			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Daily suppressed");
            }
        } else if (task.equals("usageSummary.Week")) {
            boolean weeklyNotifications = UsageSummary.getWeeklyEnabled();
            if (weeklyNotifications == true) {
            	Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Weekly");
            	HotspotNotificationManager.getInstance().
            		sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);
    	       	scheduleWeeklyAlarm();
            } else {
    			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Weekly suppressed");
            }
        } else if (task.equals("usageSummary.Month")) {
            boolean monthlyNotifications = UsageSummary.getMonthlyEnabled();
            if (monthlyNotifications == true) {
            	Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Monthly");
            	HotspotNotificationManager.getInstance().
            		sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);
    			scheduleMonthlyAlarm();
            } else {
    			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Monthly suppressed");
            }
        } else {
			Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: All false?");
		}
	}

    private static MobileAnalyticsManager mAwsAnalytics = null;

    protected void onHandleIntent(Intent intent, int startId) {
    	try{
            // Show the EULA notice whenever terms are not accepted and the notice has not been shown yet,
            // whoever sent the intent.

			SharedPreferences preferences = getSharedPreferences("hotspotservice", MODE_PRIVATE);
			mEulaNoticeDisplayed = preferences.getBoolean("eula-notice-displayed", false);

			String action   = intent.getAction();
			if(!getGlobalTCAccepted() && (!mEulaNoticeDisplayed)) {
				HotspotNotificationManager.getInstance().showGlobalEULA();

			}

			// check for non-existent action (for aggregate report)
			if (action == null) {
				Hotspot.hotspotLog("HotspotService", "null action");
				action = "com.ixvirio.hotspot.HotspotService.Login";
			}



			if(handleAggregateReport())
				hotspotAggregateReport();

			Hotspot.hotspotLog("HotspotService", "onStart: " + action);

			// do some work per request
			if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
				runSchedulerNow(false);

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
				// force a disconnect if we perform an upgrade
				if (intent.getBooleanExtra("upgrade", false)) {
					mHotspot.hotspotDisconnect(true);
				}

				boolean bypassBlacklist;

				bypassBlacklist = intent.getBooleanExtra("manual_login", false);

				setBypassBlacklist(bypassBlacklist);
				Hotspot.hotspotLog("HotspotService",
						"external login set bypassBlacklist to "+bypassBlacklist);

				setHotspotLogin("Service Login");
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
				String task_type =
					intent.getStringExtra("task");
				Hotspot.hotspotLog("HotspotService",4,"SERVICE ALARM TASK : " + task_type);
				doAlarmTask(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
				setHotspotLogout();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
				setDisconnectOccurred();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
				setProfileUpdate();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
				setLocationAvail();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
				mNetworkStateChange.set(true);
				mMobileStateChange.set(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {
				mNetworkStateChangeInfo =
				  intent.getParcelableExtra("networkInfo");
				Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
				mNetworkStateChange.set(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
				int new_wifi_state = intent.getIntExtra("wifi_state",
						WifiManager.WIFI_STATE_UNKNOWN);
				HotspotConnectivityManager.getInstance().setWiFiState(new_wifi_state);
				runSchedulerNow(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
				clearBlacklist();
			}
			else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
				boolean permanent = intent.getBooleanExtra("permanent", false);
				blacklistCurrentConnection(permanent);
			}
			else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean permanent = intent.getBooleanExtra("permanent", false);

				Hotspot.hotspotLog("HotspotService",
						"Processing intent SERVICE_ADD_BLACKLIST");

				if ((ssid == null) && (bssid == null)) {
					blacklistCurrentConnection(permanent);
				} else {
					if (permanent) {
						doDisableNetwork(ssid, bssid);
					} else {
						Hotspot.hotspotLog("HotspotService",
								"Black listing because requested to do so by an intent");
						addToBlacklist(ssid, bssid);
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
				doConnectTo(ssid, bssid, bypassBlacklist);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				doDisableNetwork(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				deleteFromBlacklist(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
				if ((mTCSsid != null) && (mTCBssid != null) && (mTCBundle != null)) {
					Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");
					addToBlacklist(mTCSsid, mTCBssid);
					HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
					int icon = ResourceHelper.getId(mContext, "status_alert");
					String msg = selectMessage("old_hotspot_tc_notification",
										  "hotspot_tc_notification");
					hnm.displayTCNotification(msg,
							   CoreUtils.unhexString(mTCSsid),
							   icon, mTCBundle);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
				// signup registration number changed check here
				if(intent.getBooleanExtra("wake_service", false)) {
					mHotspot.hotspotEasywifiNetworkEnableLocally();
				}
				if(hasNumberChanged()) {
					// change in Sign-Up Registration
					doHotspotRegister(153);
					setSignupComplete(false);
				}

				/*
				 * The following code is for X-Radio
				 * check whether we triggered radio
				 * control wifi disable check
				 * trigger, and need to postpone
				 * the check.
				 */
				checkRCWifiTiggers();
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}


				/* If the supplicant reports a disconnected state, ask it to reconnect. */
				WifiInfo wInfo=mWm.getConnectionInfo();
				if(null!=wInfo) {
					if(SupplicantState.DISCONNECTED == wInfo.getSupplicantState()) {
						reconnect();
					}
				}
				runSchedulerNow(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
				onEulaChange(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
				Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
				mDoingPassiveModeReport = true;
				setTestNetwork();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
				// The system is shutting down, write out the current
				// information of the session reporter
				mSessionReporter.onShutDown();

				mHotspotRadioControl.onShutDown();
				
				resetState();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
				// reset the state left over from before the reboot

				resetState();
				setFirstScanProcessed(false);
				setReportFailures(1);
				ScanList sl = getScanList();
				sl.clear();

				trimPreferredList(-1, true);

				if (getGlobalTCAccepted() && (getRegState() != 150)) {
					SharedPreferences sp =
						mContext.getSharedPreferences("hotspot",
									      Context.MODE_PRIVATE);
					SharedPreferences.Editor spe= sp.edit();
					saveString(spe, "registration-status",null);
					spe.commit();
				}
				if(getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
					HND.getInstance().cancelHNDNotificationAndDialog();
				}


				if(ResourceHelper.getBoolean(mContext, "use_adaptive_auto_connect_setting"))
				{
					SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
					SharedPreferences.Editor spe= sp.edit();
					spe.putBoolean("auto-connect",true);
					spe.commit();
				}

				Hotspot.hotspotLog("HotspotService","Boot complete: clearing blacklist");
				clearBlacklist();

				if (getGlobalTCAccepted()) {
					mHotspotRadioControl.rebootRadioMonitorAlarm();
				}
				mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
				if (mHotspotConnectionHistory != null) {
					mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
				}
				if (((getGlobalTCAccepted() &&
						mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all")) ||
						mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
						mHotspotRadioControl.isRadioControlUserDisablingEnabled())
				  && ((mWm == null || !mWm.isWifiEnabled())
						&& mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())) {
					if (!mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_POWER, false)) {
						mHotspotRadioControl.schedulePeriodicRadioControlCheck();
					}
				}

				if (getGlobalTCAccepted() &&
					(mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")) &&
						(mHotspotRadioControl.isRadioControlOn())) {
					mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_REBOOT, false);
				}

				if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}
				/* 
				 * Reset the persisted EULA notice state after boot.
				 */
					setEulaScreenDisplayedState(false);
					mEulaNoticeDisplayed =false;
					SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
					SharedPreferences.Editor spe= sp.edit();
					spe.putBoolean("eula-notice-displayed",mEulaNoticeDisplayed);
					spe.commit();

				/*
				 * restart the EULA notice alarm
				 */
				rebootEULANoticeAlarm();
			}
			else if(action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")){
				Hotspot.hotspotLog("HotspotService","SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification " );
				//reset notifications pending
				mOftSeenStore.setNotificationPending(null,null,false);
				mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),mOftSeenStore.getPendingNotificationBSSID(),System.currentTimeMillis());
			}
			else if(action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")){
				//restart eulaAlarm
				scheduleEULANoticeAlarm();
			}
			/*
			 * X-Radio
			 */
			else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
				if ((mWm == null || !mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlOn()) {
					Hotspot.hotspotLog("HotspotService","X-Radio: Power connected, "+
						"attempting to enable WiFi");
					if (mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_POWER, false)) {
						if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
							mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();
						}
						//store if wifi was enabled, so when power is disconnected
						//we can disable it
						mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);
						if (mHotspotRadioControl.isRadioControlUSBChargerEnabled()) {
							mHotspotRadioControl.initializeRadioControlScans();
						}
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
				if ((mWm == null || mWm.isWifiEnabled()) &&
					mHotspotRadioControl.isRadioControlOn()) {
					if (HotspotRadioControl.isWifiAppEnabled(mContext) 
													&& mHotspotRadioControl.wifiEnabledAtPowerEvent()
													&& ! CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected: Wifi was enabled by app and power event"); 
							if (mHotspotPolicy.getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
								final Intent bstate = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

								int level = bstate.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
								int scale = bstate.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

								double batteryLevel;

								boolean disable = false;
								if (level >= 0 && scale > 0) {
									batteryLevel = ((double)level / (double)scale) * 100.0;
									if (batteryLevel <= mHotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
										Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected, disabling WiFi, battery level below threshold"); 
										disable = true;
									} else {
										Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected, not disabling WiFi, battery level above threshold"); 
									}
								}
								if (disable) {
									mHotspotRadioControl.setWifiDisabledAtPowerEvent(true);
									mHotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_POWER);
									mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);

									if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
										mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
									}
									mHotspotRadioControl.cancelRadioControlScans();

								}
							} else {
								Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected");
								Hotspot.hotspotLog("HotspotService",String.format("X-Radio: %s is false, not disabling wifi", "wifi-control-check-battery-level-on-power-disconnect")); 
								mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
								//disable scans if power was connected and decided to enable wifi
								if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
									mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
								}
								mHotspotRadioControl.cancelRadioControlScans();
							}
						} else {
						Hotspot.hotspotLog("HotspotService","X-Radio: Power disconnected: "+
										"Wifi was connected or was not enabled by app or was not enabled at power connected"); 
						}
				}

			/* The optional "external" extra tells triggers from other apps apart from internal ones. */
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					if (mHotspotRadioControl.triggerEnableWifi(intent.getIntExtra("type", -1), intent.getBooleanExtra("external", false))) {
						if ((mHotspotRadioControl.isRadioControlStateOutServiceEnabled()) ||
							mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
							mHotspotRadioControl.initializeRadioControlScans();
						}
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					mIntentDisabledWifi = true;
					mHotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER);
				}
			}  else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
					int time_limit = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
							mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;

					mHotspotRadioControl.setRemainingExternalTriggerScans(time_limit);
					mHotspotRadioControl.setInitialExternalTriggerScans(time_limit);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					/** Here for cellular monitoring */
					ConnectivityManager cm = (ConnectivityManager)
		    			getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
						if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
							// nothing to do on a WiMAX connection
							checkServiceThread();
							signalWaitObject();
							return;
						}
					TelephonyManager m_telephonyManager = null;
					boolean m_isGsm = false;
					boolean m_isLte = false;
					try {
						m_telephonyManager = new TelephonyManager(mContext);
						m_isGsm  = m_telephonyManager.isNetworkTypeGSM();
						m_isLte = m_telephonyManager.isNetworkTypeLTE();
					} catch (ClassNotFoundException e) {
						checkServiceThread();
						signalWaitObject();
						return;
					} catch (TelephonyManager.NetworkTypeUnknownException e) {
						try {
							m_isGsm = m_telephonyManager.isPhoneTypeGSM();
						} catch (TelephonyManager.PhoneTypeUnknownException f) {
							checkServiceThread();
							signalWaitObject();
							return;
						}
					} catch (Throwable e) {
						// fall back to the platform TelephonyManager
						Object tObj=getSystemService("phone");
						if(tObj!=null) {
							android.telephony.TelephonyManager realTm = (android.telephony.TelephonyManager)tObj;

							switch (realTm.getNetworkType()) {
							case 7: // 1xRTT
							case 4: // CDMA
								m_isGsm = false;
								break;
							case 8: // HSDPA
							case 3: // UMTS
							case 9: // HSUPA
							case 10: // HSPA
							case 15: // HSPA+
								m_isGsm = true;
								break;
							case 1: // GPRS
							case 2: // EDGE
								m_isGsm = true;
								break;
							case 13 : //LTE
								m_isGsm = true;
								m_isLte = true;
								break;
							default:
								m_isGsm = false;
								break;
							}
						}
					}
					int raw_signal;
					if (m_isLte) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
						raw_signal = intent.getIntExtra("LteRsrp", -1);
					} else if (m_isGsm) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
						raw_signal = intent.getIntExtra("GsmSignalStrength", -1);
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
						raw_signal = intent.getIntExtra("CdmaDbm", -1);
					}
					if (!mHotspotRadioControl.isCellService(mContext, mHotspotPolicy)) {
						if (mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_NO_COVERAGE, false)) {
							if ((mHotspotRadioControl.isRadioControlStateOutServiceEnabled()) ||
					        	mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
								mHotspotRadioControl.initializeRadioControlScans();
							}
						}
					} else if (m_isLte) {
						if (raw_signal < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold"))
						{
							Hotspot.hotspotLog("HotspotService","X-Radio Signal is less than threshold");
							mHotspotRadioControl.doPeriodicCheck();
						}
					} else if (raw_signal < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
						Hotspot.hotspotLog("HotspotService","X-Radio Signal is less than threshold");
						mHotspotRadioControl.doPeriodicCheck();
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")) {
				if (mHotspotRadioControl.isRadioControlOn()) {
					int alarm_type = intent.getIntExtra("type", -1);
					if (alarm_type == 3) {
						mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
					} else if (alarm_type == 4 ||
									alarm_type == 5) {
						if (mHotspotRadioControl.checkTelephonySignal()) {
							if (mHotspotRadioControl.triggerEnableWifi(alarm_type, false)) {
								if ((mHotspotRadioControl.isRadioControlStateOutServiceEnabled()) ||
				            		mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
									mHotspotRadioControl.initializeRadioControlScans();
								}
							}
						} else {
							//treat as if we cannot get cell signal
							mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
					}
					mHotspotRadioControl.signalLowAlarmTriggered();
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
				if (numAPStateChangeReceived != 0) {
					numAPStateChangeReceived = 0;
					return;
				} else {
					numAPStateChangeReceived = 1;
				}

				boolean enable = intent.getBooleanExtra("enabled", false);
				if (enable) {
					if (mHotspotRadioControl.isRadioControlOn()) {
						mHotspotRadioControl.setRadioControl(false);
					}
				} else {
					if (!(HotspotRadioControl.isAirplaneMode(mContext)) && (mHotspotRadioControl.isRadioControlOn())) {
						mHotspotRadioControl.setRadioControl(true);
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
				boolean state = intent.getBooleanExtra("state", false);
				if (state) {
					//turn off radio monitoring and scan alarms:
					if (mHotspotRadioControl.isRadioControlOn()) {
						mHotspotRadioControl.setRadioControl(false);
					}
				} else {
					if (mHotspotRadioControl.isRadioControlOn()) {
						mHotspotRadioControl.setRadioControl(true);
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {

				if(mAwsAnalytics != null) {

					AnalyticsEvent event = mAwsAnalytics.getEventClient().createEvent("DailyStatus")
							.withAttribute("uuid", mHotspot.hotspotUuid())
							.withAttribute("eula",getGlobalTCStateString())
							// android Info
							.withAttribute("android_version",  Build.VERSION.RELEASE) //android version
							.withAttribute("lib_version",  Hotspot.hotspotVersion()) // library version
							// package Info
							.withAttribute("pkg_name", this.getPackageName())
							.withAttribute("pkg_version", packageVersion())
							.withAttribute("installer", appInstaller());

					if(Build.VERSION.SDK_INT > 22) {
						addPermissionsInfo(event);
					}
					Hotspot.hotspotLog("HotspotService", "Analytics Event: " + event.toString());
					EventClient eventClient = mAwsAnalytics.getEventClient();
					eventClient.recordEvent(event);
					eventClient.submitEvents();
				}
			}

			mStartId.set(startId);
			checkServiceThread();

			signalWaitObject();
    	}
    	catch(Exception e){
    		Hotspot.hotspotLogStackTrace("HotspotService", e);
    	}
	}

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

	/**
	 * Checks whether the phone number differs from the one saved last time.
	 * A newly seen number is saved as its hash.
	 *
	 * @return true if the number changed, or if no number is known at all and
	 *         signup is not complete yet
	 */
	private boolean hasNumberChanged() {
		boolean changed = false;
		if (!HotspotRadioControl.isAirplaneMode(mContext)) {
			handleNumberUpgrade();
			SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
			String savedpn = sp.getString("pnhash", null);
			String currentpn = CoreUtils.md5(getPhoneNumber());
			if (savedpn == null && currentpn == null) {
				changed = !isSignupComplete(mContext);
			} else if (savedpn == null) {
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("pnhash", currentpn);
				spe.commit();
				changed = true;
			} else if (currentpn != null && !savedpn.equals(currentpn)) {
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("pnhash", currentpn);
				spe.commit();
				changed = true;
			}
		}
		return changed;
	}

	private synchronized void checkAutoSignup() {
		if (!HotspotRadioControl.isAirplaneMode(mContext)) {
			/*
			 * Check to see if we are supposed to do auto-signup.
			 */
			Boolean autoSignUp = ResourceHelper.getBoolean(mContext,
					"auto_signup");
	
			if (!isSignupComplete(mContext)
					&& (autoSignUp != null && autoSignUp)
					&& mAutoSignupThread == null && !mRegistrationResultPending) {
				/*
				 * Set up thread to do auto-signup in the background and start
				 * it.
				 *
				 * The number of outstanding threads is incremented before the
				 * thread starts and decremented when it finishes.
				 */
				mAutoSignupThread = new Thread() {
					public void run() {
						try {
							Hotspot.hotspotLog("HotspotService", "Auto-signup started");
							doAutoSignup();
							Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
						} catch (Throwable t) {
							Hotspot.hotspotLog("HotspotService",
									"Throwable in auto-signup thread: "
											+ t.toString());
							Hotspot.hotspotLogStackTrace("HotspotService", t);
						} finally {
							mAutoSignupThread = null;
							mOutstandingThreads.decrementAndGet();
							signalWaitObject();
						}
					}
				};
				mOutstandingThreads.incrementAndGet();
				mAutoSignupThread.start();
			} else if (cpidChanged()) {
				handleCpidChange();
			}
		}
	}

	/**
	 * After a portal login, reports the default network as bad so that the
	 * system re-evaluates it and clears the sign-in notification, then clears
	 * the process default network.
	 * 
	 * @param isPortalConnection currently unused
	 */
	private void reportPortalConnected(boolean isPortalConnection) {
		if (Build.VERSION.SDK_INT > 21) {
			Network net = getDefaultBearer();
			if (net != null) {
				Hotspot.hotspotLog("HotspotService",
						"Post-login attempt to clear sign in notification");
				Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString()
						+ " as bad (to trigger re-evaluation)");
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				cm.reportBadNetwork(net);
				setDefaultBearer(cm, null);
			}
		}
	}

	/**
	 * Returns whether we're still logged in to the Wi-Fi connection.
	 *
	 * @return true if the Wi-Fi login succeeded, false otherwise
	 */
	public boolean isLoggedInToWifi() {
		return mLoginSuccess;
	}


	private void setLoggedInToWifi(boolean loginSuccess) {
		mLoginSuccess = loginSuccess;
	}

	private void handleHotspotState(final int state,
	                                final Intent hotspotIntent) {

		try {
			HotspotService.this.cancelConnectionTimer();

			String newSsid = hotspotIntent.getStringExtra("ssid");
			String newBssid = hotspotIntent.getStringExtra("bssid");

			HotspotNotificationManager nm = HotspotNotificationManager.getInstance();
			SSID ssidObj = null;
			String ssid = "null";
			if(newSsid != null && newBssid != null) {
				ssidObj = new SSID(newSsid);
				try {
					ssidObj.setSecurity(isSecure(newSsid, newBssid));
				} catch (Exception sxe) {
					ssidObj.setSecurity(false);
				}
				ssid = ssidObj.toString();
			}

			Hotspot.hotspotLog("HotspotService", "handleHotspotState: ssid=" + newSsid + "; bssid="
					+ newBssid);
			long latency = -1;

			if (!autoConnectEnabled()) {
				Hotspot.hotspotLog("HotspotService", "handleHotspotState: curator is disabled ignoring: ssid="
					+ ssid + "; bssid=" + newBssid + "; state=" + state);
				return;
			}

			final ScanList sl = getScanList();

			int notificationIcon;
			int status;
			String notificationMessage;
			switch (state) {
				case 0:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_STARTED",
								ssidObj, mContext);
					}
					status = 0;
					this.setCurrentNetwork(newSsid, newBssid);
					notificationIcon = ResourceHelper.getId(mContext, "status_anim_updating");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logging_in");
					if (ssidObj != null && !isInPermanentBlacklist(ssidObj)
							&& !mDoingPeriodicAliveCheck && !passiveMode()) {
						postServiceNotification(notificationMessage,
								notificationIcon, 0);
						mHotspotQoE.resetQosScore();
					}
					mDisconnectOccurred = false;
					break;
				case 1:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_FAILED",
								ssidObj, mContext);
					}

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					int requireServerCheck = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
					if (requireServerCheck == 1 || requireServerCheck == 2) {
						Hotspot.setRequireUploadLogToServer(mContext, true);
					} else {
						Hotspot.setRequireUploadLogToServer(mContext, false);
					}

					if (ssidObj != null)
						mHotspotStatistics.addFailedNetwork(ssidObj, newBssid, 1);

					mLoginRunning = false;
					mDoQoSCheckAtLoginComplete = false;
					status = 3;
					if (!mDisconnectOccurred) {
						String authFailMsg = ssid;
						if (ssidObj == null)
							authFailMsg = ResourceHelper.getString(mContext,
									"wifi_login_failed_suffix_no_ssid");
						notificationMessage = String.format(ResourceHelper.getString(mContext,
								"wifi_login_failed"), authFailMsg);
						notificationIcon = ResourceHelper.getId(mContext, "status_broken_target");
						postServiceNotification(notificationMessage,
								notificationIcon, 1);
					}

					boolean loginFailedIsInProfile = false;
					if (ssidObj != null) {
						try {
							ScanEntry se = sl.entry(ssidObj, newBssid);
							if (se != null)
								loginFailedIsInProfile = se.isManaged();
							else
								loginFailedIsInProfile = isInProfileDb(newSsid, newBssid);
						} catch (SecurityUnknownException sxe) {
							Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssid);
						}
					}

					if ((loginFailedIsInProfile && !passiveMode())) {
						Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login" );
						HotspotService.this.cancelPeriodicLogin();
					} else {
						Hotspot.hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
						HotspotService.this.schedulePeriodicLogin();
					}

					Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred "
							+ mDisconnectOccurred
							+ " bypassBlacklist "
							+ HotspotService.this.bypassBlacklist());
					if ((!mDisconnectOccurred) || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false))) {
						if (hotspotIntent.getBooleanExtra(
								"blacklisted", false)) {

							if (!isInPermanentBlacklist(newSsid, newBssid))
								_disableNetwork(newSsid, newBssid,
										false);
						} else if (!HotspotService.this
								.bypassBlacklist()
								&& (loginFailedIsInProfile || isCarrierPreferred(newSsid))) {
							Hotspot.hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (LOGIN FAILED)");
							HotspotService.this.addToBlacklist(
										newSsid, newBssid);
						}

						if (mDoingPeriodicAliveCheck) {
							mIntelligentNetworkManager
									.switchReporter()
									.recordEvent(
											SwitchReporter.Switch.TO_MOBILE,
											SwitchReporter.Reason.LOGIN_FAILURE);
						}
					}

					this.setBypassBlacklist(false);

					mHotspotQoE.resetQos();

					if (mCurrentStatus == 1) {
						mHotspot.hotspotDisconnect(false);
						mSessionReporter.sessionEnded();
					}

					if (mCurrentStatus == 7 || mCurrentStatus == 6) {
						mDoingPeriodicAliveCheck = false;
						return;
					}

					break;
				case 2:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT",
								ssidObj, mContext);
					}

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					requireServerCheck = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
					if (requireServerCheck == 1 || requireServerCheck == 2) {
						Hotspot.setRequireUploadLogToServer(mContext, true);
					} else {
						Hotspot.setRequireUploadLogToServer(mContext, false);
					}
					if (ssidObj != null)
						mHotspotStatistics.addFailedNetwork(ssidObj, newBssid, 2);

					mLoginRunning = false;
					mDoQoSCheckAtLoginComplete = false;
					status = 2;
					boolean networkAccountIsInProfile = false;
					if (ssidObj != null) {
						try {
							ScanEntry se = sl.entry(ssidObj, newBssid);
							if (se != null)
								networkAccountIsInProfile = se.isManaged();
							else
								networkAccountIsInProfile = isInProfileDb(newSsid, newBssid);
						} catch (SecurityUnknownException sxe) {
							Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssid);
						}
					}

					if (!mDisconnectOccurred) {
						if ((networkAccountIsInProfile && !passiveMode())) {
							Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login" );
							HotspotService.this.cancelPeriodicLogin();
						} else {
							Hotspot.hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
							HotspotService.this.schedulePeriodicLogin();
						}
					}

					notificationIcon = ResourceHelper.getId(mContext, "status_broken_target");
					notificationMessage = String.format(
							ResourceHelper.getString(mContext, "wifi_no_account"),
							ssid);
					postServiceNotification(notificationMessage,
							notificationIcon,
							1);

					if (!HotspotService.this.bypassBlacklist()) {
						Hotspot.hotspotLog("HotspotService", "Black listing because login no account");
						HotspotService.this.addToBlacklist(newSsid,
								newBssid);
					}

					this.setBypassBlacklist(false);

					this.setCurrentNetwork(null, null);

					mHotspotQoE.resetQos();

					if (mCurrentStatus == 1) {
						mHotspot.hotspotDisconnect(false);
						mSessionReporter.sessionEnded();
					}

					break;
				case 4:
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL",
								ssidObj, mContext);
					}
					if (CoreUtils.isWifiConnected(mContext, null) && ssidObj != null) {
						sl.setPortal(ssidObj, newBssid);
					}
					// fall through: a successful portal login is handled like a network without login
				case 3:
					setLoggedInToWifi(true);
					if (isEvalModeEnabled() && state == 3) {
						EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED",
								ssidObj, mContext);
					}
					try {
						HotspotAutoCredentialHandler.getInstance()
								.handleNetworkUp();
					} catch (Exception e) {
						Hotspot.hotspotLogStackTrace("HotspotService", e);
					}
					mLoginRunning = false;
					mAliveCheckHeaders = null;
					HotspotHttp.clearAliveCheckHeaders();

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					if (!CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService", "No longer connected - ignoring");
						Hotspot.hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
						HotspotService.this.cancelPeriodicLogin();
						passiveQosTest();
						mDoingPeriodicAliveCheck = false;
						if (mCurrentSsid != null || mCurrentBssid != null) {
							Hotspot.hotspotLog("HotspotService", "Missed a disconnect: current SSID/BSSID still set to: "
									+ CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
							this.setCurrentNetwork(null, null);
						}
						if (mCurrentStatus == 7 || mCurrentStatus == 6) {
							return;
						}
						status = 6;
					} else {
						mHotspot.hotspotSaveState();
						this.setCurrentNetwork(newSsid, newBssid);
						ScanEntry loginEntry = sl.entry(ssidObj, newBssid);
						if (ssidObj != null) {
							sl.setLastConnect(ssidObj, newBssid);
							Hotspot.hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
							if (loginEntry == null) {
								Hotspot.hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
								mHotspotStatistics.addLoginNetwork(ssidObj, false);
							} else {
								mHotspotStatistics.addLoginNetwork(ssidObj, loginEntry.isManaged());
							}
						}

						if (!HotspotService.this.bypassBlacklist() && !mDoingPeriodicAliveCheck && !passiveMode()) {
							mHotspotQoE.resetQosReportTime();
							mHotspotQoE.resetWiFiStats();

							if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
								SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice", 0);
								SharedPreferences.Editor prefedit = prefs.edit();
								prefedit.putInt("wifi-connection-count",
										prefs.getInt("wifi-connection-count", 0) + 1);
								prefedit.commit();
							}

							Hotspot.hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
							this.schedulePeriodicLogin();
						} else {
							Hotspot.hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
						}

						if (mTCSsid != null && mTCBssid != null) {
							Hotspot.hotspotLog("HotspotService", "Removing " + mTCSsid
									+ "/" + mTCBssid
									+ " from blacklist");
							deleteFromBlacklist(mTCSsid, mTCBssid);
						}
						HotspotService.this.setTCNetwork(null, null, null, 0);

						if (!mDoingPeriodicAliveCheck) {
							new HotspotLoginGPSTask(newBssid, this).executeWithThread();
						}
						nm.hideTCNotification();
						status = 1;

						if (!cvnDisabled()) {
							handleConnectionHistoryConnectionStateChange(null);
						}

						if (!passiveMode()) {
							String loggedInMessage = ResourceHelper.getString(mContext, "wifi_logged_in");
							String loggedInSuffix;
							int loggedInIcon;
							if (loginEntry != null && loginEntry.isManaged()) {
								loggedInSuffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
								loggedInIcon = ResourceHelper.getId(mContext, "status_full_moon");
							} else {
								if (ssid == null || ssid.isEmpty())
									loggedInSuffix = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
								else
									loggedInSuffix = ssid;

								loggedInIcon = ResourceHelper.getId(mContext, "status_online");
							}
							postServiceNotification(String.format(loggedInMessage, loggedInSuffix),
									loggedInIcon, 2);
						}

						if (ssidObj != null) {
							deleteFromBlacklist(ssidObj, newBssid);
							VenueMessage.refreshPostLoginMessage(ssidObj, newBssid, true);
							HashMap<String, String> haparms = new HashMap<>();
							haparms.put("ssid", newSsid);
							try {
								mAnalytics.sendEvent("wifi connected", haparms);
							} catch (NullPointerException npe) {
								Hotspot.hotspotLogStackTrace("HotspotService", npe);
							}
						}

						try {
							mAnalytics.eventsSent();
							mAliveCheckHeaders = null;
							HotspotHttp.clearAliveCheckHeaders();
						} catch (NullPointerException npe) {
							Hotspot.hotspotLogStackTrace("HotspotService", npe);
						}

						if (isVpnPolicyEnabled() && mVpnControllerPwf != null) {
							if (getVpnRegistered()) {
								if (isVpnNetworkAllowed(new SSID(newSsid), newBssid)) {
									Hotspot.hotspotLog("HotspotService", "Vpn: calling vpnInitialiseAndConnect() for network "
											+ CoreUtils.unhexString(newSsid));
									mVpnControllerPwf.vpnInitialiseAndConnect();
								} else {
									mVpnControllerPwf.vpnDisconnect();
								}
							} else {
								Hotspot.hotspotLog("HotspotService", "Vpn: WARNING: Attemting to connect to VPN without being registered");
							}
						}

						if (HotspotDB.databaseFileExists(this)) {
							setProfileUpdate();
						} else {
							HotspotDB.setupDatabase(this);
						}
					}
					break;
				case 5:
					status = 3;
					notificationIcon = ResourceHelper.getId(mContext, "status_online");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logout_failed") + " " + ssid;
					postServiceNotification(notificationMessage,
							notificationIcon, 2);
					break;
				case 6:
					setLoggedInToWifi(false);
					status = 4;
					notificationIcon = ResourceHelper.getId(mContext, "status_anim_updating");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + ssid;
					postServiceNotification(notificationMessage,
							notificationIcon, 1);
					this.setCurrentNetwork(null, null);
					mHotspotQoE.resetQos();
					break;
				case 7:
					setLoggedInToWifi(false);
					status = 5;
					notificationIcon = ResourceHelper.getId(mContext, "status_anim_updating");
					notificationMessage = ResourceHelper.getString(mContext, "wifi_logged_out") + " " + ssid;
					postServiceNotification(notificationMessage,
							notificationIcon, 1);
					break;
				case 8:
					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					mAliveCheckThread = null;
					mAliveCheckHeaders = null;
					HotspotHttp.clearAliveCheckHeaders();
					if (mAliveCheckTimer != null) {
						mAliveCheckTimer.cancel();
						mOutstandingThreads.decrementAndGet();
						mAliveCheckTimer = null;
					}

					String suffix;

					WifiInfo wi = mWm.getConnectionInfo();
					if (CoreUtils.isWifiConnected(mContext, wi)) {
						status = 1;
						latency = (System.currentTimeMillis() - mAliveCheckStart);
					} else {
						status = 7;
					}

					if (HotspotService.this.isCurrentConnectionBlacklisted()) {
						Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
						deleteFromBlacklist(new SSID(wi), null);
					}

					if (newSsid != null && status == 1
							&& HotspotService.this.getGlobalTCAccepted()
							&& !passiveMode()
							&& mHotspot.hotspotEasywifiNetworkIsEnabled() && autoConnectEnabled()) {
						boolean _inProfile = false;

						if (ssidObj != null) {
							try {
								ScanEntry _se = sl.entry(ssidObj, newBssid);
								if (_se != null)
									_inProfile = _se.isManaged();
								else
									_inProfile = isInProfileDb(newSsid, newBssid);
							} catch (SecurityUnknownException sxe) {
								Hotspot.hotspotLog("HotspotService", "Failed to get security info for " + ssid);
							}
						}

						String wflMessage = ResourceHelper.getString(mContext, "wifi_logged_in");
						int iconAndroidId;
						if (_inProfile) {
							suffix = ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix");
							iconAndroidId = ResourceHelper.getId(mContext, "status_full_moon");
						} else {
							if (ssid == null || ssid.isEmpty())
								suffix = ResourceHelper.getString(mContext, "wifi_logged_in_non_cvn_suffix");
							else
								suffix = ssid;

							iconAndroidId = ResourceHelper.getId(mContext, "status_online");
						}
						String notificationMessage2 = String
								.format(wflMessage, suffix);

						postServiceNotification(notificationMessage2,
								iconAndroidId,
								2);
					}

					try {
						mAnalytics.eventsSent();
					} catch (Exception e) {
						Hotspot.hotspotLog("HotspotService", Log.ERROR,
								"Reflection failed for analytics ");
					}
					break;
				case 9:
					setLoggedInToWifi(false);
					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					mAliveCheckThread = null;
					if (mAliveCheckTimer != null) {
						mAliveCheckTimer.cancel();
						mOutstandingThreads.decrementAndGet();
						mAliveCheckTimer = null;
					}

					status = 3;
					if (!mDisconnectOccurred && CoreUtils.isWifiConnected(mContext, null)
							&& !HotspotService.this.bypassBlacklist()) {
						HotspotService.this.addToBlacklist(newSsid, newBssid);
						Hotspot.hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (TEST_FAILED)");
					}
					break;
				case 10:
					status = 8;
					break;
				case 11:
					setLoggedInToWifi(false);
					if (isEvalModeEnabled()) {
						EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT",
								ssidObj, mContext);
					}

					if (Build.VERSION.SDK_INT >= 21) {
						reportPortalConnected(true);
					}

					Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
					status = 3;
					mLoginRunning = false;

					if (!isSignupComplete(mContext)) {
						Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
						HotspotService.this.addToBlacklist(newSsid, newBssid);
						break;
					}

					Bundle extra = new Bundle();
					extra.putString("ssid", newSsid);
					extra.putString("bssid", newBssid);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								String toastMessage = selectMessage(
										"old_wifi_available_check_notice",
										"wifi_available_check_notice");
								Toast.makeText(mContext, toastMessage,
										Toast.LENGTH_LONG).show();
							} catch (Throwable tx) {
								Hotspot.hotspotLogStackTrace("HotspotService", tx);
							}
						}
					});

					String rawtcmsg = this._getTC(ssid, newBssid);

					String tc_msg = null;
					String tc_url = null;

					if (rawtcmsg != null) {
						StringTokenizer st = new StringTokenizer(rawtcmsg,
								"\u0001");
						try {
							tc_msg = st.nextToken();
							if (st.hasMoreTokens())
								tc_url = st.nextToken();

							if (tc_msg != null)
								extra.putString("msg", tc_msg);
							if (tc_url != null)
								extra.putString("url", tc_url);
						} catch (NoSuchElementException nsex) {
							Hotspot.hotspotLog("HotspotService", "invalid message from DNS: "
									+ rawtcmsg);
						} catch (Exception e) {
							Hotspot.hotspotLog("HotspotService",
									"Exception processing DNS message: "
											+ rawtcmsg + " => "
											+ e.toString());
						}
					}

					HotspotService.this.setTCNetwork(newSsid, newBssid,
							extra, 0);

					Hotspot.hotspotLog("HotspotService", "Calling postServiceNotification with bundle " + extra);
					notificationIcon = ResourceHelper.getId(mContext, "terms_icon");
					notificationMessage = this.selectMessage(
							"old_hotspot_tc_notification",
							"hotspot_tc_notification");
					nm.displayTCNotification(notificationMessage,
							ssidObj.toString(), notificationIcon, extra);

					if (!isInBlacklist(ssidObj))
						_disableNetwork(newSsid, newBssid, true);
					else {
						notificationIcon = ResourceHelper.getId(mContext, "status_offline");

						notificationMessage = ResourceHelper.getString(mContext, "wifi_not_connected");
						postServiceNotification(notificationMessage,
								notificationIcon, 0);

						this.setCurrentNetwork(null, null);
					}
					break;
				default:
					setLoggedInToWifi(false);
					status = -1;
					break;
			}

			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("periodic", mDoingPeriodicAliveCheck);

			if (status == 1) {
				mOftSeenStore.setLastConnected(newSsid, newBssid);

				if (mHotspotRadioControl.isRadioControlScreenLockingEnabled() && mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling screen unlock timeout scan sequence");
					mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
				}

				boolean externalTrigger = mHotspotRadioControl.remainingExternalTriggerScans() != -1;

				if (externalTrigger) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling external trigger timeout scan sequence");
					mHotspotRadioControl.setRemainingExternalTriggerScans(-1);

					if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
						HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
						HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
					}
				}

				if (!mDoingPeriodicAliveCheck) {
					i.putExtra("doWiFiCallingSequence", true);
					i.putExtra("external", externalTrigger);
				}

				if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect") && mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling power disconnected timeout scan sequence");
					mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
				}

				if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
					Hotspot.hotspotLog("HotspotService",	"X-Radio Cancelling timeout scan sequence");
					mHotspotRadioControl.cancelRadioControlScans();
				}
			}

			if (state == 8
					|| state == 9) {
				mDoingPassiveModeReport = false;
			}

			this.setCurrentStatus(status);

			boolean analyticsInProfile1 = false;

			if (mCurrentSsid != null && mCurrentBssid != null) {
				try {
					ScanEntry _se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
					if (_se != null)
						analyticsInProfile1 = _se.isManaged();
					else
						analyticsInProfile1 = isInProfileDb(mCurrentSsid, mCurrentBssid);
				} catch (SecurityUnknownException sxe) {}
			}

			if (!mDoingPeriodicAliveCheck && analyticsInProfile1 && (state == 4 || state == 3)) {
				Hotspot.hotspotLog("HotspotService", "scheduling periodic (active) QoS");
				this.activeQosTest();
			}

			i.putExtra("status", status);
			i.putExtra("manualconnect", this.manualConnect());
			i.putExtra("passive", this.passiveMode());

			if (mCurrentSsid != null)
				i.putExtra("ssid", mCurrentSsid);
			if (mCurrentBssid != null)
				i.putExtra("bssid", mCurrentBssid);

			if (mCurrentSsid != null && mCurrentBssid != null && (state == 4 || state == 3)) {
				i.putExtra("cvn", analyticsInProfile1);
			}

			if (latency > -1) {
				i.putExtra("alivelatency", latency);
			}

			if (status == 1) {
				mOftSeenStore.setLastConnected(newSsid, newBssid);
			}

			mContext.sendStickyBroadcast(i);

			Hotspot.hotspotLog("HotspotService", "Hotspot Status: " + i);

			if (state == 4
					|| state == 3
					|| state == 11
					|| state == 1)
				mDoingPeriodicAliveCheck = false;

			this.verifyProfileDb();
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in handleHotspotState: "
					+ e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
			if (state != 0
					&& mCurrentStatus == 0) {
				HotspotService.this
						.setCurrentStatus(-1);
			}
		} finally {
			// states 0, 6 and 10 do not release an outstanding thread
			if (state != 0 && state != 6 && state != 10) {
				try {
					mOutstandingThreads.decrementAndGet();
					checkServiceThread();
					signalWaitObject();
				} catch (Exception e) {
					Hotspot.hotspotLogStackTrace("HotspotService", e);
				}
			}
		}
    }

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
                if (mHotspotRadioControl.triggerEnableWifi(HotspotRadioControl.TRIGGER_USER_ACTIVITY, false)) {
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

    private void handleAutoConnectChange(boolean oldVal, boolean newVal)
    {
        try {
            if (oldVal) {
                if (!newVal) {
                    mHotspotScheduler.cancelAllScheduleItemExcluding(
                        new String[] {HotspotStatsUpdateTask.TYPE});
                    trimPreferredList(-1, false);
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                }
            } else {
                if (newVal) {
                    bootStrapSchedulerTasks();
                    if (!autoConnectEnabled()) {
                        Hotspot.hotspotLog("HotspotService", 
                                            "handleAutoConnectChange: curator is disabled, returning");
                    } else if (mWm != null && mWm.isWifiEnabled()) {
                        if (CoreUtils.isWifiConnected(mContext, null) == false) {
                            Hotspot.hotspotLog("HotspotService", 
                                            "handleAutoConnectChange scheduling scanning");
                            scheduleScanTask(true);
                            int mstatus = ResourceHelper.getId(mContext, "status_offline");
                            String msg = selectMessage("old_wifi_not_connected", 
                                                       "wifi_not_connected");
                            postServiceNotification(msg, mstatus, 0);
                        } else {
                            doHotspotLogin();
                            String ssidval = "N/A";
                            if (mCurrentSsid != null) {
                                ssidval =  CoreUtils.unhexString(mCurrentSsid);
                            }
                            int mstatus = ResourceHelper.getId(mContext, "status_offline");
                            String msg = ResourceHelper.getString(mContext, "wifi_logged_in");
        
                            ScanList sl = getScanList();
                            ScanEntry entry = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                            boolean isManaged = false;
                            if (entry != null) {
                                isManaged = entry.isManaged();
                            }
                            ssidval = (isManaged)
                                    ? ResourceHelper.getString(mContext, "wifi_logged_in_cvn_suffix") : ssidval;
                            String text = String.format(msg, ssidval);
                            postServiceNotification(text, mstatus, 2);
                            Hotspot.hotspotLog("HotspotService", 
                                         "handleAutoConnectChange: Scheduling periodic login");
                            schedulePeriodicLogin();
                        }
                    }
                }
            }
        } catch (Exception ee) {
            Hotspot.hotspotLogStackTrace("HotspotService", ee);
        }
        
    }
    
    private void handleNetworkNotConnected()
    {
        try {
            // make sure to fully clear state
        	Hotspot.hotspotLog("HotspotService", "handleNetworkNotConnected rescheduling scanning");
            scheduleScanTask(true);

        	if (getRegState() == 151) {
        		SharedPreferences prefs = 
        			getSharedPreferences("hotspot", MODE_PRIVATE);
        		SharedPreferences.Editor prefedit = prefs.edit();
        		prefedit.remove("registration-status");
        		prefedit.commit();
        		setSignupComplete(false);
        	}

        	Intent i = 
                new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        	
        	i.putExtra("status", 6);
        	
        	boolean manual = manualConnect();
        	i.putExtra("manualconnect", manual);
        	Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
        	mContext.sendStickyBroadcast(i);
        	
        	Hotspot.hotspotLog("HotspotService", "No connectivity");
            HotspotNotificationManager hnm = 
                HotspotNotificationManager.getInstance();

            int mstatus = ResourceHelper.getId(mContext, "status_offline");
            String msg = selectMessage("old_wifi_not_connected", 
                                       "wifi_not_connected");
            postServiceNotification(msg, mstatus, 0);
            hnm.hideNotification(HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID);
            hnm.hidePostLoginNotification();
            trimPreferredList(-1, true);
            setCurrentNetwork(null, null);
            mHotspotQoE.resetQos();
            
            if (mCurrentStatus == 1) {
                mHotspot.hotspotDisconnect(false);
                mSessionReporter.sessionEnded();
            }
            setDisconnectOccurred();
            if (mWm.isWifiEnabled()) {            	
            	if  ((HotspotRadioControl.isWifiAppEnabled(mContext))
            			&& (mHotspotRadioControl.isRadioControlOn())) {
    				if (!CoreUtils.isWifiConnected(mContext, null)) {
                        Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
    					if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
    						mHotspotRadioControl.setWifiEnableConnectionPeriod();
    					}
    				}
    				if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
                        mHotspotRadioControl.initializeRadioControlScans();
    				}
            	}
            }

            setCurrentStatus(6);

            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        
    }
    
    private void handleNetworkConnectToWifi(WifiInfo inf) 
        throws NullPointerException
    {
        mHotspotRadioControl.wifiConnected(mContext);
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();

		if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {		
			if (cvnDisabled()) {	
				handleConnectionHistoryConnectionStateChange(inf, true);
			}			
		    doWifiRadioDisableCheck();
            HND.getInstance().cancelHNDNotificationAndDialog();			
		}

        SSID ssid = new SSID(inf);

        String hndssid = HotspotHNDReport.getHndSsid(mContext);
        if (hndssid != null && ssid.equals(hndssid)) {
            // Increment HND_CONNECTIONS count.
            Hotspot.hotspotLog("HotspotService", 
                         "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
            HotspotHNDReport.incCounter(mContext, "hnd-connections");	
        }

        // Remove the inserted network unless it is the one just connected
        ScanList sl = getScanList();
        SSID insertedSsid = sl.insertedSsid();

        if (insertedSsid != null && !insertedSsid.equals(ssid)) {
            Hotspot.hotspotLog("HotspotService",
                "handleNetworkConnectToWifi: Removing inserted network " + insertedSsid.toString());
            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
        }
		
        Hotspot.hotspotLog("HotspotService", "current network entry - not in scanlist - process scan results");
        if (sl.entry(ssid, ssid.getBssid()) == null) {
            Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
            doProcessScanResults();
        }

		boolean inCvn = 
			isInProfileDbAlt(ssid, ssid.getBssid()) 
			|| getInstance().isCarrierPreferred(ssid); 

		if (!inCvn) {
            mIntelligentNetworkManager.switchReporter().recordEvent(
				SwitchReporter.Switch.TO_WIFI, 
				SwitchReporter.Reason.REMEMBERED_NETWORK);
        }

        HotspotHNDReport.clearNetwork(mContext);

        if (cvnDisabled() 
            && ((ssid.getBssid() != null && mCurrentBssid != null 
                 && !mCurrentBssid.equals(ssid.getBssid())) 
                || (mCurrentSsid != null && !ssid.equals(mCurrentSsid)))) {
            mSessionReporter.sessionEnded();
            mCurrentBssid = ssid.getBssid();
            mCurrentSsid = ssid.getString();
            boolean secure = false;
            try {
                secure = isCurrentConnectionSecure();
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
            }
            mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, 
                                                      new SSID(mCurrentSsid, mCurrentBssid, secure), 
                                                      secure, 
                                                      false, 
                                                      isMobile4G(mContext));
		}

        if (ssid.getBssid() != null && mCurrentBssid != null 
            && mCurrentBssid.equals(ssid.getBssid()) && mCurrentSsid != null 
            && ssid.equals(mCurrentSsid)) {
            Hotspot.hotspotLog("HotspotService", 
                "Ignoring connection event for current Wi-Fi network");
        } else try {
            if (isInPermanentBlacklist(ssid)) {
                int mstatus = 
                    ResourceHelper.getId(mContext, "status_offline");
                String msg = selectMessage("old_wifi_not_connected", 
                                           "wifi_not_connected");
                postServiceNotification(msg, mstatus, 0);

                Hotspot.hotspotLog("HotspotService", 
                            "Network State Change, Login, Permanent Blacklist");
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Permanent Blacklist");
            } else if (isInBlacklist(ssid, ssid.getBssid())) {
                setBypassBlacklist(true);
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setHotspotLogin("Blacklist");
            } else if (ssid.getBssid() != null) {
                setCurrentNetwork(ssid.getString(), ssid.getBssid());
                setBypassBlacklist(false);
            	Hotspot.hotspotLog("HotspotService", 
			           "conn event login - " + bypassBlacklist());
            	setHotspotLogin("Connectivity Event");
            }
        } catch (Exception ex2) {
            Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + ex2.toString());
        }
    }

    private void handleNetworkDisconnectFromWifi(WifiInfo inf) 
        throws NullPointerException
    {
        Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");
        if (CoreUtils.isWifiConnected(mContext, null) == false) {
    		Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
            scheduleScanTask(true);
        }
        mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
        mLoginRunning = false;
        passiveQosTest();
        HotspotNotificationManager hnm = 
            HotspotNotificationManager.getInstance();
        String msg = selectMessage("old_wifi_not_connected", 
                                   "wifi_not_connected");
        int mstatus = ResourceHelper.getId(mContext, "status_offline");
        postServiceNotification(msg, mstatus, 0);
        hnm.hidePostLoginNotification();

        ScanList sl = getScanList();
        SSID insertedSsid = sl.insertedSsid();
        if (insertedSsid != null) {
            if (insertedSsid.equals(mCurrentSsid)) {
                Hotspot.hotspotLog("HotspotService", 
                                   "handleNetworkDisconnectFromWifi: removing inserted network " + 
                                   insertedSsid.toString());
                removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
            }
        }
        setCurrentNetwork(null, null);
        mHotspotQoE.resetQos();
        trimPreferredList(-1, true);
        if (mCurrentStatus == 1) {
            mHotspot.hotspotDisconnect(false);
            mSessionReporter.sessionEnded();
        }
        setDisconnectOccurred();

        Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        i.putExtra("status", 6);

        boolean manual = manualConnect();
        i.putExtra("manualconnect", manual);
        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
        mContext.sendStickyBroadcast(i);

		
        Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");		
		
		// Wi-Fi radio control
		if ((mWm.isWifiEnabled())) {
			mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.LocationTask.TYPE);

			if  (
					(HotspotRadioControl.isWifiAppEnabled(mContext)) 
					&& (mHotspotRadioControl.isRadioControlOn()) 
					&& (!CoreUtils.isWifiConnected(mContext, null))
				) {
				Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
				if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
					mHotspotRadioControl.setWifiEnableConnectionPeriod();
				}
			}

			if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
            	mHotspotRadioControl.initializeRadioControlScans();
			}
		}
		setCurrentStatus(6);    	
    }

    private void handleNetworkConnectOther(WifiInfo inf, int state)
        throws NullPointerException
    {
    	Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
        scheduleScanTask(true);

        // if the connectivity manager signaled, trust it
        if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED) {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ci = cm.getActiveNetworkInfo();
            if (ci != null && ci.getType() == state) {
                if (mCurrentStatus != 7) {
	                Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
	                i.putExtra("status", 7);
	                setCurrentStatus(7);
	                mContext.sendStickyBroadcast(i);
                }
            }
        	mSessionReporter.setMobile4G(isMobile4G(mContext));
            if (isVpnPolicyEnabled()) {
                mVpnControllerPwf.vpnDisconnect();
            }
            Hotspot.hotspotLog("HotspotService", "Cellular network");
            if (CoreUtils.isWifiConnected(mContext, inf) == false) {
                HotspotNotificationManager hnm = 
                    HotspotNotificationManager.getInstance();

                String msg = selectMessage("old_wifi_not_connected", 
                                           "wifi_not_connected");
                int mstatus = 
                    ResourceHelper.getId(mContext, "status_offline");
                postServiceNotification(msg, mstatus, 0);
                hnm.hidePostLoginNotification();
                mHotspotQoE.resetQos();

                if (mCurrentStatus == 1) {
                    mHotspot.hotspotDisconnect(false);
                    mSessionReporter.sessionEnded();
                }
                setDisconnectOccurred();
                if (mCurrentSsid != null) {
                    ScanList sl = getScanList();
                    SSID insertedSsid = sl.insertedSsid();
                    if (insertedSsid != null) {
                        if (insertedSsid.equals(mCurrentSsid)) {
                            Hotspot.hotspotLog("HotspotService", 
                                               "handleNetworkConnectOther: Removing inserted network" + 
                                               insertedSsid.toString());
                            removeNetwork(insertedSsid, insertedSsid.secure().booleanValue());
                        }
                    }
                }
                setCurrentNetwork(null, null);
            }
            setBypassBlacklist(false);
        }
    }

	@TargetApi(21)
	@Nullable
    @WorkerThread
	private Network getWifiNetworkByParsingAllNetworks(final ConnectivityManager connectivityManager, int retries) {

		synchronized (wifiNetworkLock) {
			Network wifiNetwork = null;

			try{		
				HotspotNetworkBind.logAllNetworkCapabilities(this);
				for (Network network : connectivityManager.getAllNetworks()) {
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net desc" + network.toString());
					NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork :: net cap" + nc.toString());
					
					if(nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)){
						if(wifiNetwork == null) {
							Hotspot.hotspotLog("HotspotService", Log.INFO, "getWiFiNetwork ::  Wifi Network = " + network.toString());
							wifiNetwork = network;
						} else {
							Hotspot.hotspotLog("HotspotService", Log.INFO, "Found multiple WiFi networks, selected " + wifiNetwork.toString() +" ignoring " + network.toString());
						}
					}

				}				
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace("HotspotService", ex);
				wifiNetwork = null;
                if (retries > 0) {
                    try {
                        wifiNetworkLock.wait(1000);
                    } catch(Exception e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");
                    }
                    wifiNetwork = getWifiNetworkByParsingAllNetworks(connectivityManager, retries-1);
                }
			}
			return wifiNetwork;
		}
	}

	@TargetApi(23)
	@Nullable
    @WorkerThread
	private Network getCellularNetworkByParsingAllNetworks(final ConnectivityManager connectivityManager, int retries) {

		synchronized (cellularLock) {
			try{			
				for (Network network : connectivityManager.getAllNetworks()) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork :: net desc" + network.toString());
                    NetworkInfo ninfo = connectivityManager.getNetworkInfo(network);

					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Network type = " + ninfo.getType());
					Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Network subtype = " + ninfo.getSubtype());



					if(ninfo.getType() == ConnectivityManager.TYPE_MOBILE){
						Hotspot.hotspotLog("HotspotService", Log.INFO, "getCellularNetwork ::  Cellular Network = " + network.toString());
						return network;
					}

					
				}				
			} catch (Exception ex) {
				Hotspot.hotspotLogStackTrace("HotspotService", ex);
			}
            if (retries > 0) {
                try {
                    cellularLock.wait(1000);
                } catch(InterruptedException e) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "parsing network interrupted");         
                }
                return getCellularNetworkByParsingAllNetworks(connectivityManager, retries-1);
            }
            return null;
		}
	}


	@TargetApi(23)
	@Nullable
    @WorkerThread
	private Network getWiFiNetworkUsingNetworkCallback(final ConnectivityManager connectivityManager) {
		try
		{

			if(mNetworkCallback == null)
			{
                Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Creating callback");
				try
				{ 
					mNetworkCallback = new HotspotNetworkCallback();
				} catch (Exception ex)
				{
					Hotspot.hotspotLog("HotspotService", Log.ERROR, "Failed to create Network callback");
					Hotspot.hotspotLogStackTrace("HotspotService", ex);
					return null;
				}
			} else {
				Hotspot.hotspotLog("HotspotService", "getWiFiNetwork: Re-using old callback");
			}
		} catch(Exception ex) {
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}
		
		try
		{
			// Register the request for a network
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				NetworkRequest nr = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL).build();

				connectivityManager.requestNetwork(nr, mNetworkCallback);
			}
		}catch(Exception ex)
		{
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}
		try
		{ 
			mNetworkCallback.block();
		} catch (InterruptedException ee) {
            Hotspot.hotspotLog("HotspotService", "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace("HotspotService", ee);
		} catch (Exception ex)
		{	
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}

		Hotspot.hotspotLog("HotspotService", "Leaving getWiFiNetwork");
		return mNetworkCallback.network();
	}

    Network getWiFiNetwork(ConnectivityManager cm) {
        if (Build.VERSION.SDK_INT >= 23) {
            return getWifiNetworkByParsingAllNetworks(cm, 1);
        }
        return getWiFiNetworkUsingNetworkCallback(cm);
    }

    /**
     * Get the cellular network, or null below API 23.
     */
    @TargetApi(23)
    @Nullable
    Network getCellularNetwork() {
        Network cellNet = null;

        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cellNet = getCellularNetworkByParsingAllNetworks(cm, 0);
        }

        return cellNet;
    }

    @SuppressLint("NewApi")
    @Nullable
    private Network getDefaultBearer() {
        Network defNet = null;

        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                defNet = cm.getBoundNetworkForProcess();
            }
        } else if (Build.VERSION.SDK_INT >= 21) {
            defNet = ConnectivityManager.getProcessDefaultNetwork();
        }

        return defNet;
    }

    @SuppressLint("NewApi")
    private boolean setDefaultBearer(ConnectivityManager cm,
                                     Network proposedNetwork) {
        boolean success = true;

        if (Build.VERSION.SDK_INT < 21) {
            return(false);          // return early; no default bearer support
        }

        if (proposedNetwork != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                success = cm.bindProcessToNetwork(proposedNetwork);
                if (success) {
                    LinkProperties nlp = cm.getLinkProperties(proposedNetwork);
                    Hotspot.hotspotLog("HotspotService", "DNS Servers: " + nlp.getDnsServers().toString());
                    mHotspot.hotspotSetDnsServers(nlp.getDnsServers());
                }
            } else {
                success = ConnectivityManager.setProcessDefaultNetwork(proposedNetwork);
            }
            if (success) {
                Hotspot.hotspotLog("HotspotService", "Set default bearer to " + proposedNetwork.toString());
            } else {
                Hotspot.hotspotLog("HotspotService", "Failed to set default bearer to " + proposedNetwork.toString());
            }
        } else {
            if (getDefaultBearer() != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    success = cm.bindProcessToNetwork(null);
                } else {
                    success = ConnectivityManager.setProcessDefaultNetwork(null);
                }
                if (success) {
                    Hotspot.hotspotLog("HotspotService", "Cleared default bearer");
                } else {
                    Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer");
                }
                if (mNetworkCallback != null) {
                    cm.unregisterNetworkCallback(mNetworkCallback);
                    mNetworkCallback = null;
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "No default bearer set; ignoring");
            }

        }

        return(success);
    }

    /**
     * Checks the state of the network
     */

    private void handleNetworkStateChange() {
        try {
            if(Build.VERSION.SDK_INT >= 21) {
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: @start of lollipop stuff ");
                boolean isPortalConnection = false;
                boolean isWifiConnected = true;
                NetworkInfo.DetailedState state;

                ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (mNetworkStateChangeInfo != null) {
                    Hotspot.hotspotLog("HotspotService", "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
                    Hotspot.hotspotLog("HotspotService", "wifi = " + wifi.toString());

                    state = mNetworkStateChangeInfo.getDetailedState();
                    NetworkInfo.DetailedState state2 = wifi.getDetailedState();

                    Hotspot.hotspotLog("HotspotService", "state = " + state.toString() + " state2 = " + state2.toString());

                    if (Build.VERSION.SDK_INT >= 23) {
                        isPortalConnection = true;
                    } else {
                        if(state2.equals(NetworkInfo.DetailedState.DISCONNECTED) && state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                            isPortalConnection = true;
                        } else {
                            isPortalConnection = false;
                        }
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNetworkStateChangeInfo is null - getting from wifi info ");
                    state = wifi.getDetailedState();
                }

                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Found WiFi in state: " +
                        state.toString() + "; portal = " + isPortalConnection);

                if(state.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi connected");

                    if (isPortalConnection == true) {
                        Network wifiNet = getWiFiNetwork(cm);
                        if (wifiNet == null) {
                            Hotspot.hotspotLog("HotspotService", "Failed to get Network object; blacklisting");
                            blacklistCurrentConnection(false);
                            return;
                        }
                        setDefaultBearer(cm, wifiNet);
                    }
                    WifiInfo wi = mWm.getConnectionInfo();
                    handleNetworkConnectToWifi(wi);
                } else if(state.equals(NetworkInfo.DetailedState.CONNECTING)) {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: WiFi is connecting");
                } else if(state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    isWifiConnected = false;
                    if (mMobileStateChange.get() != true) {
                        Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling WiFi disconnected");

                        WifiInfo wi = mWm.getConnectionInfo();
                        handleNetworkDisconnectFromWifi(wi);

                        mNetworkStateChangeInfo = null;

                        setDefaultBearer(cm, null);
                        mHotspot.hotspotSetDnsServers(null);
                    }
                }

                // clear the mobile network flag
                mMobileStateChange.set(false);

                if(isWifiConnected == false) {
                    if (mobile.isConnected()) {
                        Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Handling connected mobile network");
                        WifiInfo wi = mWm.getConnectionInfo();
                        handleNetworkConnectOther(wi, ConnectivityManager.TYPE_MOBILE);
                    } else {
                        Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: Ignoring disconnected mobile network");
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: ignoring mobile state (wifi connected)");
                }

            } else {
                boolean isConnecting = HotspotConnectivityManager.getInstance().isConnected();
                Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity=" +
                        !isConnecting + " mNetworkInfo=" +
                        HotspotConnectivityManager.getInstance().getInfoAsString());

                if (!autoConnectEnabled()) {
                    Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: curator is disabled, returning");
                    return;
                }

                if (!isConnecting) {
                    handleNetworkNotConnected();
                } else {
                    WifiInfo wi = mWm.getConnectionInfo();

                    if(HotspotConnectivityManager.getInstance().getType() == 1) {
                        if(HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED &&
                                CoreUtils.isWifiConnected(mContext, wi)){
                            handleNetworkConnectToWifi(wi);
                        } else if(HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.DISCONNECTED) {
                            handleNetworkDisconnectFromWifi(wi);
                        }
                    } else {
                        int type = HotspotConnectivityManager.getInstance().getType();
                        if(type == ConnectivityManager.TYPE_MOBILE_SUPL ||
                                type == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                                type == ConnectivityManager.TYPE_BLUETOOTH ||
                                type == ConnectivityManager.TYPE_DUMMY ||
                                type == ConnectivityManager.TYPE_ETHERNET){
                            // these network types are ignored
                        } else {
                            handleNetworkConnectOther(wi, type);
                        }
                    }
                }
            }
        }catch(Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleNetworkStateChange: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    /*
        Re-enables the wifi radio, which was disabled by this app for the applied trigger, once the
        disable connection period for that trigger has ended.
      */
    public void doWifiRadioEnableCheck() {
        // only make a decision if the radio control is on, the wifi radio is off and the app disabled it

        if (mHotspotRadioControl.isRadioControlOn() && mWm != null &&
                mWm.isWifiEnabled() == false &&
                HotspotRadioControl.isWifiAppDisabled(mContext)) {
            boolean doEnable = false;
            Date now = new Date();
            int triggerApplied = mHotspotRadioControl.getLastDisableType(this);

            Hotspot.hotspotLog("HotspotService", String.format("X-Radio wifi radio enable check for %s @ %s",
                    mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

            switch (triggerApplied) {
                case 10:
                    if (!mHotspotRadioControl.isWithinWifiDisableConnectionPeriod()) {
                        doEnable = true;
                    }
                    break;

                default:
                    // ignore other triggers
                    break;
            }

            if (doEnable) {
                Hotspot.hotspotLog("HotspotService", String.format("X-Radio: Now resuming after: %s, enabling wifi",
                        mHotspotRadioControl.nameForTrigger(triggerApplied)));

                // clear the disable connection period before enabling wifi
                mHotspotRadioControl.clearWifiDisableConnectionPeriod();
                mHotspotRadioControl.triggerEnableWifi();
            }
        }
    }

    /*
    Disables the wifi radio for the applied trigger when the reason for the disable still holds:
    the battery level is too low, the device is outside the known location box, or the wifi enable
    connection period has passed without a connection.
     */
    public void doWifiRadioDisableCheck() {
        // only make a decision if the radio control is on and the wifi radio is on and enabled by the app,
        // we are disconnected, the screen is off and power is not connected

        if (mHotspotRadioControl.isRadioControlOn() && mWm != null && mWm.isWifiEnabled() &&
                HotspotRadioControl.isWifiAppEnabled(mContext) && !CoreUtils.isWifiConnected(mContext, null) &&
                !HotspotUtil.isScreenOn(mContext) && !HotspotRadioControl.isPowerConnected(mContext)) {
            boolean doDisable = false;
            Date now = new Date();
            int triggerApplied = mHotspotRadioControl.getLastConnectionType();

            Hotspot.hotspotLog("HotspotService", String.format("X-Radio wifi radio disable check for %s @ %s",
                    mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

            if (mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
                Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
                mHotspotRadioControl.setWifiEnableConnectionPeriod();
            }

            switch (triggerApplied) {
                case 7:
                    // we rely on the connection history information to disable the radio
                    Hotspot.hotspotLog("HotspotService", String.format("X-Radio: checking if location outside box for %s @ %s",
                            mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

                    if (mHotspotConnectionHistory != null) {
                        mHotspotConnectionHistory.disableWifiIfOutsideBox();
                    }

                    return;

                case 9:
                    // ignore
                    break;

                case 2:
                case 6:
                    if (mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                        Hotspot.hotspotLog("HotspotService", String.format("X-Radio: below necessary battery level @ %s",
                                now.toString()));
                        doDisable = true;
                    }
                    break;
                default:
                    // only keep wifi on while within the connection period

                    if (!mHotspotRadioControl.isWithinWifiEnableConnectionPeriod()) {
                        Hotspot.hotspotLog("HotspotService", String.format("X-Radio: outside of wifi enable connection period %s, will disable wifi, @ %s",
                                new Date(mHotspotRadioControl.getWifiEnableConnectionPeriod()), now.toString()));
                        doDisable = true;
                    }
                    break;
            }

            if (doDisable) {
                Hotspot.hotspotLog("HotspotService", String.format("X-Radio: No connection made for trigger: %s, disabling wifi",
                        mHotspotRadioControl.nameForTrigger(triggerApplied)));

                // clear the connection period
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                mHotspotRadioControl.triggerDisableWifi(triggerApplied);
            }
        }
    }

    private void handleConnectionHistoryConnectionStateChange(NetworkInfo ni) {
        boolean isWifiConnected = true;

        // If providing a network info, then only try to do the state change when
        // the type is wifi.  If no network info passed in, then assume change.

        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConnected = ni.isConnectedOrConnecting();
            } else {
                return; // nothing to process
            }
        }

        // Only handle a connection if we are connected/connecting.  The radio may be turned on or there
        // may actually be a valid connection.

        if (isWifiConnected && mWm != null && mWm.isWifiEnabled() == true) {
            WifiInfo wi = mWm.getConnectionInfo();

            handleConnectionHistoryConnectionStateChange(wi, true);
        }
    }

    // Updates the connection history entry of the current connection; only processed when
    // connecting and the supplicant has completed.

    private void handleConnectionHistoryConnectionStateChange(WifiInfo wi, boolean connecting) {
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
            return;
        }

        if (mHotspotConnectionHistory == null || mHotspotConnectionHistory.isDisabled()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history is disabled");
            return;
        }

        // Allow connection history updating if it is enabled and we are NOT in passive mode to
        // maintain state.

        if (!autoConnectEnabled() || passiveMode() == true) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
            return;
        }

        if (wi == null) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
            return;
        }

        // Only process a connecting event whose supplicant state is completed.

        if (connecting == false || wi.getSupplicantState() != SupplicantState.COMPLETED) {
            return;
        }

        SSID ssid = new SSID(wi);

        if (ssid.getBssid() == null || ssid.toString() == null) {
            return;
        }

        Date now = new Date();

        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection event @ " + now + " for BSSID = "+ ssid.getBssid() +
                " and SSID = " + ssid.toString());

        // An existing entry may lack its security capability; stash it here so the entry can be
        // updated after processing.

        String securityCap = "";
        boolean doSecurityUpdate = false;
        HotspotConnectionHistory.HotspotLocation hsl = mHotspotConnectionHistory.fetchHistoryEntry(ssid.getBssid(), ssid.toString());

        if (hsl == null || hsl.isEmpty()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry for BSSID = " + ssid.getBssid() +
                    " SSID = " + ssid.toString());

            hsl = mHotspotConnectionHistory.addHistoryEntry(ssid.getBssid(), ssid.toString(),
                    mHotspotConnectionHistory.getSecurityCapability(ssid.getBssid(), ssid.toString()), now.getTime());
        } else {
            if (hsl.mSecurity == null || hsl.mSecurity.trim().equals("")) {
                securityCap = mHotspotConnectionHistory.getSecurityCapability(hsl.mBssid, hsl.mSsid);
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCap);
                doSecurityUpdate = true;
            }
        }

        if (hsl == null || hsl.isEmpty()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: failed to find/create entry for BSSID = " + ssid.getBssid());
            return;
        }

        // set this as the current connected BSSID. We do this to cover both add and exist cases
        // here.

        mHotspotConnectionHistory.setCurrentBssid(ssid.getBssid());

        // bump the connection count of the history entry

        hsl = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(ssid.getBssid(), ssid.toString());

        // purge entries that have exceeded their lifetime

        mHotspotConnectionHistory.purgeExceededLifetime();

        // if the security capability was missing, we update it now.

        if (doSecurityUpdate == true) {
            hsl.mSecurity = securityCap;
            mHotspotConnectionHistory.updateHistoryEntry(hsl);
        }

        // examine the state of the current connection history entry's location information - we need to know
        // if this location is useful to us or not

        Location location = hsl.getLocation();

        if (location == null || mHotspotConnectionHistory.locationIsAccurate(location) == false || mHotspotConnectionHistory.locationIsStale(location) == true) {
            if (location != null) {
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history location invalid: " +
                        " provider = " + location.getProvider() + ", time = " + location.getTime() +
                        " , accuracy = " + location.getAccuracy() + ", is accurate = " + (mHotspotConnectionHistory.locationIsAccurate(location) == true ? "true" : "false") +
                        ", is stale = " + (mHotspotConnectionHistory.locationIsStale(location) == true ? "true" : "false"));
            } else {
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null connection history location");
            }

            // Request a location update only if no location task is scheduled or in progress.

            if (mHotspotScheduler.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE) == false &&
                    mHotspotConnectionHistory.locationUpdateInProgress() == false) {
                if (location != null && mHotspotConnectionHistory.locationIsStale(location)) {
                    mHotspotConnectionHistory.touchHistoryEntry(hsl.mBssid, hsl.mSsid, true);
                }

                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
                HotspotConnectionHistory.LocationTask task = new HotspotConnectionHistory.LocationTask(mHotspotConnectionHistory.getCurrentBssid(), this);

                task.executeWithThread();
            } else {
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: already processing location update, skipping requesting location update for hotspot");
            }
        } else {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing to do for: " + mHotspotConnectionHistory.getCurrentBssid());
        }
    }

    /**********************************************************************************************
     * Service thread functions
     **********************************************************************************************/
    private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);
       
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

    /** The static Context of the current service. */
    private static Context mContext = null; 

    private void setLocationAvail() {
        if (!cvnDisabled()) {
            mLocationAvail.set(true);
        }
    }

    private void processFix() {
        if (mLastFix != null) {
            long age = System.currentTimeMillis() - mLastFix.getTime();
            if (age > 60000) {
                Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
            } else {
                Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
                buildLocationReport(getFilteredScanResults());
            }
        }
    }

    /**
     * Save the new location fix.
     *
     * @param l the new location fix.
     */
    public void setFix(Location l) {
        Hotspot.hotspotLog("HotspotService", "set fix " + l);
        //use location only on move>=10m
        if ((mLastFix == null) || (l.distanceTo(mLastFix) >= 10)) {
            mLastFix = l;

            Thread t = new Thread() {
                public void run() {
                    try {
                        List<Address> addrs = mGeocoder.getFromLocation(mLastFix.getLatitude(), mLastFix.getLongitude(), 1);
                        if ( addrs.size() != 1 ) {
                            mHotspotPolicy.setPolicyName("default");
                            Hotspot.hotspotLog("HotspotService", "setting policy name: default");
                            return;                        
                        }

                        Address a = addrs.get(0);
                        mHotspotPolicy.setPolicyName(a.getLocality() + ", " + a.getAdminArea());
                        Hotspot.hotspotLog("HotspotService", "setting policy name: " + a.getLocality() + ", " + a.getAdminArea());
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", "geocoder exception: " + e);
                    } finally {
                        if (mLastFix != null)
                            setLocationAvail();
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            };
            mOutstandingThreads.incrementAndGet();
            t.start();
        } else
            signalWaitObject();
    }

    private final Intent processCompleteRegistrationState() {
        mSessionReporter.setRegistration(true);
        
        // Note the deviceId when device becomes registered.
        SharedPreferences sp = mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putString("device-id", getDeviceId_2());
        se.commit();

        mHotspot.hotspotDisconnect(false);

        setSignupComplete(true);

        Thread t = new Thread() {
            private void update(int attempt) throws InterruptedException {
                if (attempt <= 0) {
                    Hotspot.hotspotLog("HotspotService", "Exceeded [3] attempts to download the plist");
                    return;
                }

                Hotspot.CoreConfiguration config = initializeCoreConfig();
                if (!mHotspot.doConfigUpdate(config)) {
                    sleep(120000L);
                    Hotspot.hotspotLog("HotspotService", "Attempting to re-down load plist");
                    update(attempt-1);
                 }                        
            }

            public void run() {
                try {
                    update(3);
                } catch (InterruptedException e) {
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        };
        mOutstandingThreads.incrementAndGet();
        t.start();
        mRegistrationResultPending = false;
        runSchedulerNow(true);

        return new Intent("com.ixvirio.hotspot.deviceRegistered");
    }

    /**
     * Called when the state of the AccountState has changed.
     *
     * @param registered the new state from the AccountState
     */
    private void registrationStateChanged(String registered) {
        Intent intent = null;

        Hotspot.hotspotLog("HotspotService", "Now Registered: " + registered);

        SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        saveString(prefedit, "registration-status", registered);
        prefedit.commit();
        
        if (registered == null) {
            Blackhole bha = Blackhole.getInstance();
            if(bha.isBlackholeAvoidanceRunning()) {
                com.ixvirio.hotspot.bha.state.State state = bha.getContext().getBlackholeState();
                if(!state.isInactive() && !state.isIdle()) {
                    mSessionReporter.setRegistration(false);
                    setSignupComplete(false);
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }
            }
        } else {
            if (registered.equals("complete")) {
                intent = processCompleteRegistrationState();
                
            } else if (registered.equals("unknown")) {
                mSessionReporter.setRegistration(false);
                intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
                setSignupComplete(false);

                mRegistrationResultPending = false;
                mOutstandingThreads.decrementAndGet();
                signalWaitObject();
            } else if (registered.equals("pending")) {
                mSessionReporter.setRegistration(false);
                if (!getGlobalTCAccepted()) {
                    Hotspot.hotspotLog("HotspotService", "doAutoSignup: EULA not accepted, stop at pending");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }

                String uname = getAutoSignupUsername();
                if (uname == null) {
                    Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }
                String email = uname + ResourceHelper.getString(mContext, "auto_signup_username_suffix");
                String password = getAutoSignupPassword();
                if (password == null) {
                    Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup - registration pending - resume account setup");
                if (mHotspot.hotspotAccountExists(email, password) != 0 &&
                    mHotspot.hotspotAccountCreate(email, password, false) != 0) {
                    Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
                if (mHotspot.hotspotAccountAddDevice() == false) {
                    Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                    return;
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
                if (!cvnDisabled()) {
                    /* Associate EWFN with account, default not enabled */
                    if (mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false) == false) {
                        Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
                        mRegistrationResultPending = false;
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                        return;
                    }     
                } else {
                    Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
                }
                // VPN registration
                if (isVpnPolicyEnabled()) {
                   if( ! registerForVpn() )
                        return;
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");
                if (mRegistrationResultPending) {
                    mRegistrationResultPending = false;
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }

                doHotspotRegister(getRegState());
              
                setSignupComplete(true);
                mSessionReporter.resetStats();
                boolean secure;
                try {
                    secure = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
                    secure = false;
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis()/1000L,
                        new SSID(mCurrentSsid, mCurrentBssid, secure), secure, false, isMobile4G(mContext));
                if (mCurrentStatus != 1 && mCurrentStatus != 7) {
                    WifiInfo mWifiInfo = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(mContext,mWifiInfo))
                        setHotspotLogin("Account Setup");
                }

                Hotspot.hotspotLog("HotspotService","doAccountSetup success!");
                
                // Save a hash of the phone number
                String pn = getPhoneNumber();
                if (null != pn) {
                    SharedPreferences.Editor spe = this.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
                    spe.putString("pnhash", CoreUtils.md5(pn));
                    spe.commit();
                }                

                intent = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
                intent.putExtra("status", true); // true == success
                
                if(!CoreUtils.isWifiConnected(mContext,null)){
                	HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                	String message = ResourceHelper.getString(mContext, "wifi_not_connected");
                	int icon=ResourceHelper.getId(mContext, "status_offline");
                	postServiceNotification(message, icon, 0);
                	hnm.hideTCNotification();
                	hnm.hidePostLoginNotification();
                	}
				else if (!HotspotDB.databaseFileExists(this))
				{
                    Hotspot.hotspotLog("HotspotService", "doAccountSetup: starting profile database download");
					HotspotDB.setupDatabase(this);
				}
				HotspotAutoCredentialHandler.getInstance().handleInitialSetup();
				
                // Do a profile db check in case an occasional check is needed					
			    Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");
			    
			    try {
					doDbUpdateCheck();
		        } catch (Exception e) {
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
		        }
            }
        }            
        
        if (intent != null) {
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
       }
    }

    /**
     * Function to perform VPN Registration
     */
    private boolean registerForVpn() {
        boolean result = false;
        Hotspot.hotspotLog("HotspotService", "doAccountSetup 3(b) - VPN");

        String userCode = mHotspot.hotspotGetUserCode();
        if (userCode == null) {
            Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
            Hotspot.hotspotLog("HotspotService", "hotspotGetUserCode failed");
            mRegistrationResultPending = false;
            mOutstandingThreads.decrementAndGet();
            signalWaitObject();
            return false;
        }

        Hotspot.hotspotLog("HotspotService", "VPN: userCode = " + userCode);

        String vpnUsername = generateVPNUsername(userCode);
        String vpnPassword = generateVPNPassword();

        Hotspot.hotspotLog("HotspotService", "VPN: vpnUsername = " + vpnUsername);
        String urlEncodedVpnUsername = null;
        try {
            urlEncodedVpnUsername = URLEncoder.encode(vpnUsername, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Hotspot.hotspotLog("HotspotService", "VPN: urlEncodedVpnUsername = " + urlEncodedVpnUsername);

        if (mHotspot.hotspotAccountAddVpn(urlEncodedVpnUsername, vpnPassword) == false) {
            Hotspot.hotspotLog("HotspotService", "WARNING: hotspotAccountAddVpn failed");

            result = true;
        }
        else {
            // Register with VPN server
            mVpnControllerPwf.vpnInitialiseAndRegister(vpnUsername, vpnPassword);

            setVpnRegistered(true);
        
            result = true;
        }
        return result;
    }

    private String generateVPNUsername(String userCode) {
        return CoreUtils.md5(userCode) + "@safetynet.lan";
    }

    private String generateVPNPassword() {
        long rand = HotspotUtil.generateRandom(12);
        return Long.toString(rand);
    }

    private boolean isVpnNetworkAllowed(SSID ssid, String bssid)
            throws SecurityUnknownException {
        String networkTypeStr = getVpnPolicyNetworkType();

        Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);

        return networkTypeStr.equals("all") ||
                (networkTypeStr.equals("cvn") && isInProfileDbAlt(ssid, bssid)) ||
                (networkTypeStr.equals("open") && (!isSecure(ssid, bssid))) ||
                (networkTypeStr.equals("open-or-cvn") &&
                        (!isSecure(ssid, bssid) || isInProfileDbAlt(ssid, bssid)));
    }

    /**
     * Test if VPN policy is enabled
     * 
     * @return returns true if VPN policy is enabled
     */
    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }


    /**
     * Test if EvalMode is supported
     *
     * @return Returns true if EVAL MODE is supported.
     */
    public boolean isEvalModeSupported() {
      try {
        Class.forName("com.ixvirio.EvalContentProvider.EvalMsgType");
      } catch (Exception e) {
          Hotspot.hotspotLog("HotspotService", "This client does not support EvalMode.");
          return false;
      }
      return true;
    }

    /**
     * Test if EvalMode is enabled
     *
     * @return Returns true if EVAL MODE is enabled.
     */
    public boolean isEvalModeEnabled() {
        boolean eulaAccept = getGlobalTCAccepted();
        return mEvalModeAvailable && mHotspotPolicy.getValueBoolean("eval-mode-on") && eulaAccept;
    }

    private String getVpnPolicyNetworkType() {
        return mHotspotPolicy.getValueString("safetynet-network-type");
    }

    /**
     * Gets the easy wi-fi network CPID
     * @return Returns the CPID for the easy wi-fi network
     */
    public int getEWFNCPID() {
        return EWFN_CPID;
    }

    /**
     * Test to see if the CPID is not a default CPID and that there is data in the profile DB
     * @param ssid The SSID that is currently connected
     * @return Returns true if the CPID is not an easywifi and bundled CPID or a carrier preferred
     * network with data in the profile DB.
     */
    public boolean isInProfileDb(String ssid, String bssid) throws SecurityUnknownException
    {
        Hotspot.hotspotLog("HotspotService", "Warning: Calling isInProfileDb(String,String) with string SSID");
        return isInProfileDb(new SSID(ssid), bssid) || getInstance().isCarrierPreferred(ssid);
       }

    /**
     * Test to see if the CPID is not a default CPID and that there is data in the profile DB
     * @param ssid The SSID that is currently connected
     * @return Returns true if the CPID is not an easywifi and bundled CPID or a carrier preferred
     * network with data in the profile DB.
     */
    public final boolean isInCvn (SSID ssid, boolean secure) {
        try {
            return ssid.isValid() && 
                (getInstance().isInProfileDb(ssid, secure)
                        || getInstance().isCarrierPreferred(ssid));
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Test to see if the CPID is not a default CPID and that there is data in the profile DB
     * @param ssid The SSID that is currently connected
     * @return Returns true if the CPID is not an easywifi and bundled CPID or a carrier preferred
     * network with data in the profile DB.
     */
    public boolean isInProfileDb(SSID ssid) throws SecurityUnknownException {
    	
       if (!ssid.isValid()) {
    	   return false;
       }
       
       if (ssid.secure() != null) {
    	   return isInProfileDb(ssid, ssid.secure().booleanValue());
       }
       
       return isInProfileDb(ssid, ssid.getBssid());
    }

    /**
     * Test to see if the CPID is not a default CPID and that there is data in the profile DB
     * @param ssid The SSID that is currently connected
     * @return Returns true if the CPID is not an easywifi and bundled CPID or a carrier preferred
     * network with data in the profile DB.
     */
    public boolean isInProfileDb(SSID ssid, String bssid) throws SecurityUnknownException {
    	if (!ssid.isValid()) {
    		return false;
    	}

        boolean secure = isSecure(ssid, bssid);
        
        return isInProfileDb(ssid, secure) || getInstance().isCarrierPreferred(ssid);
    }

    private boolean isInProfileDb(String hexSsid) {
        return isInProfileDb(hexSsid, false);
    }

    boolean isInProfileDb(String hexSsid, boolean secure) {
        Hotspot.hotspotLog("HotspotService", "Warning: isInProfileDb(String,boolean) called with String ssid");
        return isInProfileDb(new SSID(hexSsid), secure);
     }

    private boolean isInProfileDb(SSID ssid, boolean secure) {
        HotspotDB db;
        HotspotProfile prof;
        
    	if (!ssid.isValid()) {
    		return false;
    	}

        if (mProfileUpdateRunning.get()) {
            Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
            return false;
        }
        db = openHotspotDB();
        if (db == null) {
            return false;
        }
        try {
            /* See if the connection is forced through the EWFN network */
            prof = getProfile(db, ssid, secure);
            if (prof == null)
                return false;
            if (mHotspot.hotspotEasywifiNetworkIsEnabled())
                return true;
            /* if EWFN, and not forced through the network, return false. */
            if (prof.cpid == EWFN_CPID)
                return false;

            if (prof.cpid != 0)
                return true;
            if (db.usingExternal())
                return true;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + ssid.toString() + ", " + secure + "): " + e);
        } finally {
            db.dbClose();
        }
        return false;
    }
    
    private void reconnect() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
                    mWm.reconnect();
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: " + e.toString());
                } finally {
                    timer.cancel();
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        },1000);
        mOutstandingThreads.incrementAndGet();
    }

    /**
     * Add Network to blacklist, if possible.
     * An attempt to remove the network is initiated.
     *
     * @param bssid the bssid to blacklist
     */
    public void addToBlacklist(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
        addToBlacklist(new SSID(ssid), bssid);
    }

    public void addToBlacklist(SSID ssid, String bssid) {
        if (!ssid.isValid() || passiveMode()) {
            Hotspot.hotspotLog("HotspotService", 4, "Not blacklisting " + ssid);
            return;
        }

        boolean secure;
        if (bssid != null) {
            try {
                secure = isSecure(ssid, bssid);
            } catch (SecurityUnknownException e) {
                Hotspot.hotspotLog("HotspotService", "Unable to determine security for addToBlacklist, assuming open");
                secure = false;
            }
        } else {
            Hotspot.hotspotLog("HotspotService", "No BSSID provided, assuming SSID blacklist is for open");
            secure = false;
        }

        ssid.setSecurity(secure);

        ScanList sl = getScanList();
        try {
            Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid.toString() + " " + bssid);
            String hexSSID = ssid.getString();

            if (isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid, bssid)) {
                Hotspot.hotspotLog("HotspotService", "addToBlacklist for permanently blacklisted ssid, continue removal");
            } else {
                if (manualConnect() || (!isInProfileDb(hexSSID, secure) && !isCarrierPreferred(hexSSID))) {
                    if (secure)
                        Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
                    if (manualConnect())
                        Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
                    return;
                }
                sl.setBlacklisted(ssid, bssid);
                Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");
            }
        } catch(Exception e) {
            Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
        }
        removeNetwork(ssid, secure);
        
        if (isEvalModeEnabled()) {
            Hotspot.hotspotLog("HotspotService", "adding BLACKLISTING_HS to eval mode");
            EvalModeManager.processFeatureAction("BLACKLISTING_HS", ssid, mContext);
        }        
    }

  // Security type of a configuration: 0 open, 1 WEP, 2 EAP/802.1X, 4 PSK.
  private int getSecurity(WifiConfiguration config) {
    int result = 1;

    if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
      result = 4;
    } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
        || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
      result = 2;
    } else if (config.wepKeys[0] != null) {
      result = 1;
    } else {
      result = 0;
    }

    return result;
  }

  private boolean isSecureFromSystemService() throws SecurityUnknownException {
    return isSecureFromSystemService(null);
  }

  private boolean isSecureFromSystemService(String ssidString)
      throws SecurityUnknownException {
    try {
      Hotspot.hotspotLog("HotspotService",
          "Trying to get current network from System Service WiFi manager");
      Object systemService = getSystemService(Context.WIFI_SERVICE);

      if ((systemService != null) && (systemService instanceof WifiManager)) {
        WifiManager wm = (WifiManager) systemService;
        // get the current network described by the ssid
        String ssid;
        if (ssidString != null) {
          ssid = ssidString;
        } else {
          WifiInfo info = wm.getConnectionInfo();
          ssid = info.getSSID();
        }
        Hotspot.hotspotLog("HotspotService", "Searching for ssid " + ssid);
        List<WifiConfiguration> wcList = wm.getConfiguredNetworks();

        if (wcList != null) {
          for (WifiConfiguration wc1 : wcList) {
            if (wc1.SSID.compareTo(ssid) == 0) {
              String[] SEC = { "NONE", "WEP", "EAP", "PSK" };
              int currentSecurity = getSecurity(wc1);
              Hotspot.hotspotLog("HotspotService", "The ssid " + ssid
                  + " is in network list  -  security ="
                  + ((currentSecurity > 0)
                      && (currentSecurity < 4) ? SEC[currentSecurity]
                      : SEC[0]));
              return (currentSecurity > 0) ? true : false;
            }
          }
        }

        List<ScanResult> scList = wm.getScanResults();
        if (scList != null) {
          for (ScanResult sc : scList) {
            Hotspot.hotspotLog("HotspotService", "scan list ssid '" + sc.SSID + "'");
            if (sc.SSID.compareTo(ssid) == 0) {
              try {
                Hotspot.hotspotLog("HotspotService", sc.capabilities);
                if (sc.capabilities.contains("PSK")) {
                  hotspotLogExt("HotspotService", sc.SSID + " is secure - WPA[2]/PSK");
                  return true;
                } else if (sc.capabilities.contains("EAP")) {
                  hotspotLogExt("HotspotService", sc.SSID + " is secure - EAP");
                  return true;
                } else if (sc.capabilities.contains("WEP")) {
                  hotspotLogExt("HotspotService", sc.SSID + " is secure - WEP");
                  return true;
                }
                hotspotLogExt("HotspotService", "Insecure");
                return false;
              } finally {
                ScanList sl = getScanList();
                // insure we are sync'd up
                sl.update(scList);
              }
            }
          }
        }

        Hotspot.hotspotLog("HotspotService", "The ssid '" + ssid + "' not in list");
      }
    } catch (Exception e) {
      Hotspot.hotspotLogStackTrace("HotspotService", e);
    }

    throw new SecurityUnknownException();
  }

  private void hotspotLogExt(String label, String msg) {
    ServiceHealthCheck.FileDescriptorCounter fdc = ServiceHealthCheck.FileDescriptorCounter.countFiles();
    Hotspot.hotspotLogExt(label, msg, fdc == null ? -1 : fdc
        .getCount());
  }

  public boolean isCurrentConnectionSecure() throws SecurityUnknownException {

    boolean secure = false;

    Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");

    if (mCurrentSsid != null) {
      SSID current = new SSID(mCurrentSsid);
      if (isCarrierPreferred(current)) {
        Hotspot.hotspotLog("HotspotService", 4, "Carrier Preferred - assumed open");
        secure = false;
      } else {

        if ((mCurrentSsid != null) && (mCurrentBssid != null)) {
          ScanList sl = getScanList();
          ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid),
              mCurrentBssid);
          if (se != null) {
            secure = se.isSecure();
          } else {
            List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
            if (nets != null) {
              boolean found = false;
              for (WifiConfiguration cfg : nets) {
                if ((cfg != null) && (cfg.SSID != null)
                    && (cfg.status == WifiConfiguration.Status.CURRENT)) {
                  secure = isSecureConfiguration(cfg);
                  found = true;
                  break;
                }
              }
              if (!found) {
                Hotspot.hotspotLog("HotspotService",
                    "Failed to discover whether current connection secure");
                secure = isSecureFromSystemService();
              }
            }
          }
        } else {
          throw new SecurityUnknownException();
        }
      }
    }

    return secure;
  }

  public void trimPreferredList(int max, boolean removeCurrent) {
    List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
    if ((nets != null) && ((max == -1) || (nets.size() > max))) {
      Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + nets.size() + " entries");
      for (WifiConfiguration cfg : nets) {
        if ((cfg != null) && (cfg.SSID != null) && !isSecureConfiguration(cfg)) {
          if (isInProfileDb(HotspotUtil.hexSSID(cfg.SSID))
              && !isCarrierPreferred(HotspotUtil.hexSSID(cfg.SSID))) {
            if (cfg.status == WifiConfiguration.Status.CURRENT) {
              // The current network is only removed on request, and only in
              // passive mode or with CVN disabled.
              if (removeCurrent && (passiveMode() || cvnDisabled())) {
                removeNetwork(cfg);
              }
            } else {
              removeNetwork(cfg);
            }
          }
        }
      }
    }
  }

  public boolean isCarrierPreferred(String ssid) {
    Hotspot.hotspotLog("HotspotService", "Warning: isCarrierPreferred called with String ssid");
    return isCarrierPreferred(new SSID(ssid));
  }

  public boolean isCarrierPreferred(SSID ssid) {
    String partnersNet = mHotspotPolicy.getValueString("preferred-partners-networks");

    if (partnersNet == null || partnersNet.trim().length() == 0) {
      return false;
    }

    String[] split = partnersNet.trim().split(",");
    for (int i = 0; i < split.length; i++) {
      if (ssid.equals(split[i].trim())) {
        return true;
      }
    }

    return false;

  }

  // Determine if a configured network is secure.

  private static boolean isSecureConfiguration(WifiConfiguration cfg) {
    boolean secure = true;

    if (cfg.allowedKeyManagement.get(KeyMgmt.NONE)) {
      // Without key management the network counts as secure only if a
      // pre-shared key or a WEP key is set.
      boolean hasPassword = cfg.preSharedKey != null;

      boolean hasWep = false;
      for (String pwd : cfg.wepKeys) {
        if (pwd != null) {
          hasWep = true;
          break;
        }
      }
      secure = hasPassword || hasWep;
    }
    return secure;
  }

  public void removeCurrentNetwork() {
    WifiInfo wi = mWm.getConnectionInfo();
    if (wi != null) {
      Hotspot.hotspotLog("HotspotService",
          "Removed network netId = " + wi.getNetworkId() + " ssid = "
              + wi.getSSID());
      mWm.removeNetwork(wi.getNetworkId());
      reconnect();
      getScanList().clearInserted();
    }
  }

  public void removeNetwork(SSID ssid) {
    if (ssid != null) {
      Boolean b = ssid.secure();
      if (b != null) {
        removeNetwork(ssid, b.booleanValue());
      } else {
        Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
        removeNetwork(ssid, false);
      }
    }
  }

  public void removeNetwork(SSID ssid, boolean secure) {
    removeNetwork(ssid, secure, false);
  }

  public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
    if (ssid != null) {

      boolean auto;

      List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
      if (nets != null) {
        auto = false;

        WifiInfo mWifiInfo;

        mWifiInfo = mWm.getConnectionInfo();

        if (CoreUtils.isWifiConnected(mContext, mWifiInfo)) {
          SSID connSSID = new SSID(mWifiInfo);
          if ((connSSID == null) || (connSSID.length() < 1)) {
            return; // got null ssid we don't log anything
          }
          String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

          try {
            auto = ssid.equals(connSSID)
                && (secure == isSecure(connSSID, connBSSID));
          } catch (SecurityUnknownException e) {
            Hotspot.hotspotLog("HotspotService",
                "SecurityUnknownException in removeNetwork");
          }
          if (auto) {
            Hotspot.hotspotLog("HotspotService",
                "Disconnecting in removeNetwork");
          }
        } else {
          auto = false;
        }

        for (WifiConfiguration cfg : nets) {
          if ((cfg != null) && (cfg.SSID != null)) {
            String cmpssid = HotspotUtil.hexSSID(cfg.SSID);

            if (wildcard) {
              if (cmpssid.startsWith(ssid.getString())) {
                if (secure == isSecureConfiguration(cfg)) {
                  removeNetwork(cfg);
                  Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + cmpssid + ")");
                }
              }
            } else {
              if (ssid.equals(cmpssid) && secure == isSecureConfiguration(cfg)) {
                removeNetwork(cfg);
                Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
              }
            }
          }
        }

        ScanList sl = getScanList();
        SSID inserted = sl.insertedSsid();
        if ((inserted != null) && inserted.equals(ssid)) {
          sl.clearInserted();
        }

        if (auto) {
          Hotspot.hotspotLog("HotspotService",
              String.format("removeNetwork: reconnecting"));
          reconnect();
        }
      } else {
        Hotspot.hotspotLog("HotspotService",
            "removeNetwork: No configured nets!?");
      }
    }
  }

  private void reapplyBlacklist() {
    boolean disconnect = false;
    SSID currentSsid = null;
    String currentBssid = null;
    WifiInfo mWifiInfo = mWm.getConnectionInfo();

    if (CoreUtils.isWifiConnected(mContext, mWifiInfo)) {
      currentBssid = mWifiInfo.getBSSID();
      currentSsid = new SSID(mWifiInfo);
    }

    synchronized (this) {
      List<ScanEntry> scanlist = getFilteredScanResults();
      if (scanlist == null) {
        return;
      }

      for (ScanEntry res : scanlist) {
        if (res != null) {
          if ((res.ssid != null) && isInBlacklist(res.ssid, res.bssid)) {
            Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + res.ssid.toString());
            boolean secure = false;
            removeNetwork(res.ssid, secure);
            Hotspot.hotspotLog("HotspotService", "Removed network: " + res.ssid.toString()
                + " secure: " + secure + " QoE: "
                + HotspotQoE.getCurrentQosScore("wifi"));

            // Reconnect only when the blacklisted entry is the current connection
            if ((currentSsid != null) && (currentBssid != null)
                && currentBssid.equals(res.bssid)
                && currentSsid.equals(res.ssid)) {
              Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
              disconnect = true;
            }
          }
        }
      }
    }

    if (disconnect) {
      reconnect();
    }
  }

  public void deleteFromBlacklist(String ssid, String bssid) {
    try {
      deleteFromBlacklist(new SSID(ssid), bssid);
    } catch (Exception e) {
      // obviously bad ssid
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): " + e.toString());
    }
  }

  public void deleteFromBlacklist(SSID ssid) {
    try {
      getScanList().clearBlacklist(ssid, ssid.getBssid());
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): " + e.toString());
      // obviously got null... ignore
    }
  }

  public void deleteFromBlacklist(SSID ssid, String bssid) {
    try {
      if (bssid == null) {
        bssid = ssid.getBssid();
      }
      getScanList().clearBlacklist(ssid, bssid);
    } catch (Exception e) {
      // obviously got null ssid or bssid
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): " + e.toString());
    }
  }

  public boolean isInBlacklist(SSID ssid) {
    boolean r = false;

    try {
      r = getScanList().isBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInBlacklist(String ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isBlacklisted(new SSID(ssid), bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInBlacklist(SSID ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInPermanentBlacklist(String ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isPermanentlyBlacklisted(new SSID(ssid), bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isPermanentlyBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInPermanentBlacklist(SSID ssid) {
    boolean r = false;

    try {
      r = getScanList().isPermanentlyBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public void clearExpiredBlacklistEntries() {
    Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
    getScanList().clearExpiredBlacklisting();
  }

  public boolean clearBlacklist() {
    Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
    ScanList sl = getScanList();
    boolean r = sl.clearBlacklist();
    Hotspot.hotspotLog("HotspotService", "clearBlacklist");
    clearTCState();
    enableAllNetworkEntries();
    return r;
  }

  public boolean isCurrentConnectionBlacklisted() {
    boolean blacklisted = true;

    // don't care if in passive or the bypass list is on.
    if (bypassBlacklist() || passiveMode()) {
      Hotspot.hotspotLog("HotspotService",
          String.format("isCurrentConnectionBlacklisted (passive mode): false"));
      return false;
    }

    WifiInfo mWifiInfo = mWm.getConnectionInfo();

    if (!CoreUtils.isWifiConnected(mContext, mWifiInfo)) {
      Hotspot.hotspotLog("HotspotService",
          String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
      blacklisted = false;
    } else {
      SSID ssid = new SSID(mWifiInfo);
      if (ssid == null) {
        Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (ssid): false"));
        blacklisted = false;
      } else {
        String bssid = ssid.getBssid();
        if (bssid == null) {
          Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (bssid): false"));
          blacklisted = false;
        } else {
          blacklisted = isInBlacklist(ssid, bssid);
          Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted: %b",
              blacklisted));
        }
      }
    }
    return blacklisted;
  }

  private void cancelConnectionTimer() {
    if (mConnectToTimer != null) {
      try {
        Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
        mConnectToTimer.cancel();
      } catch (Exception e) {
        return;
      } finally {
        mConnectToTimer = null;
        mOutstandingThreads.decrementAndGet();
      }
    }
  }

  private void startConnectionTimer(final String ssid, final String bssid) {

    cancelConnectionTimer();

    Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);

    mConnectToTimer = new Timer();

    mConnectToTimer.schedule(new TimerTask() {
      @Override
        public void run() {
        try {

          WifiInfo inf = mWm.getConnectionInfo();
          if (!CoreUtils.isWifiConnected(mContext, inf)) {
            Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);
            mDisconnectOccurred = true;

            Intent connect = new Intent(
                "com.ixvirio.hotspot.LOGIN_FAILED");
            connect.setPackage(mContext.getPackageName());
            connect.putExtra("ssid", ssid);
            connect.putExtra("bssid", bssid);

            handleHotspotState(1, connect);
            Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
            addToBlacklist(ssid, bssid);

          } else {
            Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(inf));
          }

        } catch (Throwable t) {
          Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + t.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", t);
        } finally {
          if (mConnectToTimer != null) {
            mConnectToTimer.cancel();
            mConnectToTimer = null;
          }

          mOutstandingThreads.decrementAndGet();
          signalWaitObject();
        }
      }
    }, 1000 * 30);

    mOutstandingThreads.incrementAndGet();
  }

  /*
   * Runs _connectTo on its own thread and tracks it in the outstanding
   * thread count.
   */
  private void doConnectTo(final String ssid, final String bssid,
      final boolean bypass) {
    Thread t = new Thread() {
      @Override
        public void run() {
        try {
          Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
          _connectTo(ssid, bssid, bypass);
        } catch (Throwable t) {
          Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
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

	// cpid of this build, compared against the stored one
	private int EWFN_CPID;

	// profile update lock -- one reader (or writer)
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

	// Keep track of outstanding threads.
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	// T&C state -- not persistent across reboots
	private String mTCSsid = null;
	private String mTCBssid = null;

	// Status of sign up process; actively processing registration message from core
	private boolean mRegistrationResultPending = false;

	// Policy settings
	private HotspotPolicy mHotspotPolicy = null;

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

// This file shows one part of the HotspotService class. The part handles Wi-Fi profile
// cleanup, QoS and periodic login scheduling, and persisted service state kept in shared
// preferences. Members used here but declared elsewhere in the class:
//   public synchronized HotspotDB openHotspotDB(boolean rebuild, boolean writeableDB)
//   private List<ScanEntry> getFilteredScanResults()
//   public final boolean acquireProfileUpdateLock()
//   private static boolean isSecureConfiguration(WifiConfiguration cfg)
//   public void removeNetwork(SSID ssid, boolean secure)
//   private void saveString(SharedPreferences.Editor spe, String key, String value)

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

	/**
	 * flag to avoid Eula notice being written to status bar more than once.
	 */
	public boolean mEulaNoticeDisplayed = false;

	/** The SSID and BSSID of the network we're currently connected to
	 * (whether or not we're logged in)
	 */
	private String mCurrentSsid = null;
	private String mCurrentBssid = null;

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
			activeNetwork.getSubtype() == android.telephony.TelephonyManager.NETWORK_TYPE_LTE) {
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

	private class HotspotBroadcastReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
    		try {
	    		mOutstandingThreads.incrementAndGet();
	    		
	    		// hand the intent over to the message queue for processing
	        	HotspotMQueue.HotspotMQueueMsg msg = 
	        			new HotspotMQueue.HotspotMQueueMsg(); 
	        	msg.obj = intent;
	         	msg.what = 1;
	         	mMq.enqueue(msg);
     		} catch (Exception e) {
    			Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
    		}
		}
		
		private void handleIntent(Context context, Intent intent) {
    		try {
    			Hotspot.hotspotLog("HotspotService", "recieved intent:"+intent.getAction());
    			processIntent(context, intent);
     		} catch (Exception e) {
    			Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
    			Hotspot.hotspotLogStackTrace("HotspotService", e);
    		}
		}
		
		@SuppressLint("CommitPrefEdits")
		private void processIntent(Context context, Intent intent)
		{
		
			String intentPackage = intent.getPackage();
		
	    	// Ignore all intents not intended for possible consumption by this application.
	    	
	    	if ((!intent.getAction().equals(Intent.ACTION_SCREEN_ON))&&
	    			((intentPackage == null) || 
	    			(! intentPackage.equals(context.getPackageName()))))
	    	{
	    		Hotspot.hotspotLog("HotspotService",
	    				String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
	    		return;
	    	}
	    		
	    	String action = intent.getAction();
	    	HotspotService hotspotservice = HotspotService.getInstance();
	    	int gts = -1;
	    	
	    	if(hotspotservice != null) {
	    		gts = hotspotservice.getGlobalTCState();
	    		Hotspot.hotspotLog("HotspotService", "process Intent T&C State="+gts);
	    		if(!hotspotservice.getGlobalTCAccepted() && !hotspotservice.mEulaNoticeDisplayed) {	   		    			    			
	    	       	HotspotNotificationManager.getInstance().showGlobalEULA();
		        }
	    	}
	    	if (handleAggregateReport()) {
	    		hotspotAggregateReport();
	    	}
	    	Hotspot.hotspotLog("HotspotService", "Received: " + action);
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				Hotspot.hotspotLog("HotspotService", "Received Screen ON");
				runSchedulerNow(true);
				return;
			}

			if (action.equals("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE")) {
				Hotspot.hotspotLog("HotspotService", "Received : ACTION_HYSTERESIS_UPDATE");
				HysteresisHelper.handleHysteresisState(intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
		         handleHotspotState(0,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
		         handleHotspotState(1,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
		         handleHotspotState(2,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
		    	  // handle autologin / login not required
		         handleHotspotState(3,intent);	         

		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
		          handleHotspotState(11,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
		         handleHotspotState(4,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
		         handleHotspotState(5,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
		         handleHotspotState(6,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
		         handleHotspotState(7,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
		         handleHotspotState(8,intent);
		      }
		      // negative alive result
		      else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
		         handleHotspotState(9,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
		         handleHotspotState(10,intent);
		      }
		      else if (action.equals("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY"))  {

					// clear the device id and go back to the registration state
					setSignupComplete(false);
					SharedPreferences sp =
							mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
					SharedPreferences.Editor spe = sp.edit();

					saveString(spe, "device-id", null);
					spe.commit();
					registrationStateChanged("unknown");


			  }
			  else if(action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")){
				  	String registered = intent.getStringExtra("registered");
				    Hotspot.hotspotLog("HotspotService", "Registration state: " + registered);
				    registrationStateChanged(registered);
					mAliveCheckStart = System.currentTimeMillis();
			  }
			  else if(action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE"))  {
				  int icon = ResourceHelper.getId(mContext, "status_alert");
				  HotspotNotificationManager.getInstance().displayUpdateNotification(icon, intent);
			  }
			  else if(action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {
		    	  handlePolicyUpdates(context, intent);
		      }
		}
		
		private void handlePolicyUpdates(Context context, Intent intent) {
			mHotspotPolicy.reloadPolicy();
		    Hotspot.CoreConfiguration config = initializeCoreConfig();
		    mHotspot.reloadHotspotPolicy(config);
		    try { 
       	    	Hotspot.hotspotLog("HotspotService","NEW CONFIG: "+mHotspotPolicy.toString());
		    	HotspotPolicy oldPolicy = new HotspotPolicy(mContext, true);
       	    	Hotspot.hotspotLog("HotspotService", "OLD CONFIG: "+oldPolicy.toString());
       	    	
       	      // stats policy
       	      TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));

       	      TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));
       	      
      	    	// check CPID for change
      	    	int new_cpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
      	    	if (new_cpid != EWFN_CPID) {
      	    		EWFN_CPID = new_cpid;
      	    		if (cpidChanged()) {
      	    			handleCpidChange();
      	    		}
      	    	}
      	    	
      	    	if (mHotspotConnectionHistory != null) {
	       	    	int newcap = mHotspotPolicy.getValueInteger("connection-history-capacity");
	       	    	if (newcap > 0) {
	       	    		if (mHotspotConnectionHistory.getCapacity() != newcap)
	       	    			mHotspotConnectionHistory.setCapacity(newcap);
	       	    	}
      	    	}
      	    	mWifiQoEOverride.updatePolicy();
      	    	mIntelligentNetworkManager.updatePolicy();
      	    	HotspotNotificationManager nmgr = HotspotNotificationManager.getInstance();
      	    	if (! nmgr.notificationsEnabled())
      	    		nmgr.hideNotification(true);
      	    	
      	    	if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled"))
      	    		mHotspotStatistics.scheduleThroughputTest();
      	    	else
      	    		mHotspotStatistics.cancelThroughputTest();
      	    	
      	    	if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
      	    		if (mHotspotConnectionHistory == null) {
      	    			Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
      	    			mHotspotConnectionHistory = new HotspotConnectionHistory(mServiceContext, 
      	        				mHotspotPolicy.getValueInteger("connection-history-capacity"),
      	        				mHotspotPolicy.getValueInteger("connection-history-capacity"),
      	        				false, false, Hotspot.deviceId());
      	    			if (cvnDisabled()) {
      	    				handleConnectionHistoryConnectionStateChange(null);
      	    			}		
      	    		}
      	    		else if (mHotspotConnectionHistory.isDisabled()) {
      	    			mHotspotConnectionHistory.reopen(false);
      	    			mHotspotConnectionHistory.setDisabled(false);
      	    		}
      	    	}
      	    	else if (! mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
      	    		if (mHotspotConnectionHistory != null) {
      	    			mHotspotConnectionHistory.setDisabled(true);
      	    			mHotspotConnectionHistory.removeDatabase();
      	    		}
      	    		else
      	    			HotspotConnectionHistory.removeDatabase(mServiceContext);
      	    	}
      	    	
      	    	if (oldPolicy.getValueInteger("max-grey-shade") != mHotspotPolicy.getValueInteger("max-grey-shade")) {
      	    		mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
      	    		Hotspot.hotspotLog("HotspotService","Grey shade from server changed - clear permanent blacklist");
      	    		clearTCState();
      	    		getScanList().clearBlacklist();
      	    	}
								
      	    	if (oldPolicy.getValueInteger("passive")  != mHotspotPolicy.getValueInteger("passive")) {
      	    		int configmode = mHotspotPolicy.getValueInteger("passive");
      	    		boolean passiveModeDefault = ResourceHelper.getBoolean(context, "passive_mode_default", Boolean.valueOf(false));

      	    		boolean mode;
      	    		
      	    		// negative: use the resource default, positive: passive, zero: active
      	    		if (configmode < 0)
      	    			mode = passiveModeDefault;
      	    		else if (configmode > 0)
      	    			mode = true;
      	    		else
      	    			mode = false;
      	    		
      	    		setPassiveMode(mode);
      	    		Hotspot.hotspotLog("HotspotService","X-Radio Passive mode changed to: "+mode);
      	    		if (mode) {
      	    			// clear OFT seen store

				  		mOftSeenStore.reset();
      	    			trimPreferredList(-1, true);
      	    			cancelQosTest();
      	    			HotspotNotificationManager.getInstance().hideNotification(true);
	    				HotspotNotificationManager.getInstance().hideTCNotification();
	    				HotspotNotificationManager.getInstance().hidePostLoginNotification();
      	    			updateUI(oldPolicy);
      	    		}
      	    		else {
      	    			HotspotNotificationManager.getInstance().showNotification();
      	    			updateUI(oldPolicy);
      	    			activeQosTest();
      	    		}
      	    		mHotspotRadioControl.turnRadioControl(! mode);
      	    	}
      	    	    		
                if (oldPolicy.getValueBoolean("cvn-disabled") != mHotspotPolicy.getValueBoolean("cvn-disabled")) {     	    			    	  
      	    	
              		boolean newMode = false;
              		if (mHotspotPolicy.getValueBoolean("cvn-disabled") || mHotspotPolicy.getValueInteger("passive") > 0 ) {
              			newMode = true;
              		}	
              		if (newMode) { // now disabled 
              			trimPreferredList(-1, true);
              			Hotspot.hotspotLog("HotspotService","CVN now disabled by policy");
              			updateUI(oldPolicy);
              			SharedPreferences myprefs = HotspotService.this.getSharedPreferences("hotspotservice", 0);
              			mHotspot.hotspotCredentialDelete(myprefs.getInt("cpid", EWFN_CPID));
              		}
              		else {
              			Hotspot.hotspotLog("HotspotService","CVN now enabled by policy");         			
              			updateUI(oldPolicy);
              			updateSliderPolicy();
              			if (! mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
              				Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
              				return;
              			}
      				}
      	    	}

                if (oldPolicy.getValueInteger("rssi-limit-min") != mHotspotPolicy.getValueInteger("rssi-limit-min") || 
                	oldPolicy.getValueInteger("rssi-limit-max") != mHotspotPolicy.getValueInteger("rssi-limit-max")) {
                	mHotspotRadioControl.setRssiRange(
                			mHotspotPolicy.getValueInteger("rssi-limit-min"), 
                			mHotspotPolicy.getValueInteger("rssi-limit-max"));
                	Hotspot.hotspotLog("HotspotService","mRssiMin/mRssiMax changed: min is "+
                			mHotspotRadioControl.getRssiMin()+
                			" max is "+mHotspotRadioControl.getRssiMax()); 
                }
              			
                
                if (oldPolicy.getValueInteger("radio-control-policy-poll-period") != mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")) {
                  if (!mWm.isWifiEnabled() && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
                    mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                  }
                }
                
                if (oldPolicy.getValueInteger("radio-control-enable-disable") != mHotspotPolicy.getValueInteger("radio-control-enable-disable")) {
                	if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0) {
                		if (mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(false);
                	}
                	else {
                		if (! mHotspotRadioControl.isRadioControlOn())
                			mHotspotRadioControl.turnRadioControl(true);
                	}
                }
                
                // remove partner networks that are no longer preferred
    			String pold = oldPolicy.getValueString("preferred-partners-networks");
    			String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");
    			if (pold != null && pnew != null) {
    				if (! pold.equals(pnew)) {
    					String oldssids[] = pold.trim().split(",");
    					String newssids[] = pnew.trim().split(",");
    					for(String ossid:oldssids) {
    						boolean found = false;
    						for(String nssid:newssids) {
    							if (nssid.equals(ossid)) {
    								found = true;
    								break;
    							}
    						}
    						if (! found) {
        						Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks "+ossid);
        						removeNetwork(new SSID(ossid), false);
    						}
    					}
    				}
    			} else {
    				if (pold != null) {
       					String oldssids[] = pold.trim().split(",");
    					for(String ossid:oldssids) {
    						Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks "+ossid);
    						removeNetwork(new SSID(ossid), false);
    					}
    				}   					      
        		} 
    			 // always update the ui with the new policy
    			updateUI(oldPolicy);
                        
             // update vpn controller if the value of the safetynet-enabled setting have changed
                
                boolean enabledOld = oldPolicy.getValueBoolean("safetynet-enabled");
                boolean enabledNew = mHotspotPolicy.getValueBoolean("safetynet-enabled");

                if(enabledNew && (enabledNew != enabledOld)) {
                      if(!getVpnRegistered()) {
                            // only done when safetynet-enabled was switched on
                            // and we are not yet registered for VPN
                            initVPNController(); 
                            Hotspot.hotspotLog("HotspotService", "VPN: SafetyNet switched on by new policy - registering for VPN  ");
                            registerForVpn();
                      }
                }

		        HotspotAutoCredentialHandler.getInstance().handlePolicyChange(oldPolicy);
                Blackhole.getInstance().updatePolicy();
        	} 
		    catch (Exception e) {
		    	Hotspot.hotspotLog("HotspotService","update config error: "+e.toString());
		    	Hotspot.hotspotLogStackTrace("HotspotService", e);
		    }

		    if (! HotspotRadioControl.isCarrierAllowed(mContext)) {
		    	HotspotNotificationManager.getInstance().hideNotification(true);
			    HotspotNotificationManager.getInstance().hideTCNotification();
			    HotspotNotificationManager.getInstance().hidePostLoginNotification();
			    Intent newIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");
			    newIntent.setPackage(mContext.getPackageName());
			    mContext.sendBroadcast(newIntent);
		    }
		    else {
		    	try {
		    		doDbUpdateCheck();
		    	} catch(Exception e) {
		    		Hotspot.hotspotLogStackTrace("HotspotService", e);
               }
                        
		    }
		}
			
		public void register() 
		{
		      IntentFilter filter = new IntentFilter();

		      filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
		      filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");

		      filter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
		      filter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
		      filter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");

		      filter.addAction("com.ixvirio.hotspot.ALIVE");
		      filter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
		      filter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");

		      filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
		      filter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
		      filter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
		      
		      filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
		      filter.addAction(Intent.ACTION_SCREEN_ON);
		      filter.addAction("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE");

		      LocalBroadcastManager.getInstance(mContext).registerReceiver(this, filter);
		}

		public void unregister() 
		{
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
		}
	};
}
