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

    private static Context mContext = null;
    private static HotspotService mServiceContext = null;

    private Thread mServiceThread = null;

    private static int mCurrentStatus = HOTSPOT_STATUS_ERROR;

    private int EWFN_CPID;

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
    private LocationListener mLocListener;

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
    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

    private HotspotStatistics mHotspotStatistics = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    private HysteresisHelper mWifiConnectivityOverride = null;
    private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    private HotspotQoE mHotspotQoE = null;

    public boolean mEulaNoticeDisplayed = false;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private Timer mConnectToTimer = null;
    private HotspotConnectivityStateStore mConnStore = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private boolean mClearBlacklist = false;
    private boolean mProcessingFix = false;

	private String mCurrentSsid = null;
	private String mCurrentBssid = null;
	private String mLocationBssid = null;

	private String mTCSsid = null;
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
	private int mTCScanStrikes = 0;

	private Thread mAutoSignupThread = null;
	private boolean mRegistrationResultPending = false;
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
	private boolean stopFlag = false;
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
	private Thread mReportThread = null;

	private HotspotAnalytics mAnalytics = null;
	private AnalyticsReporter mAnalyticsReporter = null;

	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();
	boolean mLoginSuccess;

	private int numAPStateChangeReceived = 1;
	
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean( false );
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean( false );
    private NetworkInfo mNetworkStateChangeInfo;

	private static Object mThreadWaitObj = new Object();
	
	static boolean mIsScanning = true;
	private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);
	
	private HotspotNetworkCallback mNetworkCallback;
	
	private Alarm mUsageSummaryDailyUpdateAlarm;
	private Alarm mUsageSummaryWeeklyUpdateAlarm;
	private Alarm mUsageSummaryMonthlyUpdateAlarm;

	// Application logging
	public static String appLogFileName = "";
	
	private HotspotSessionReporter mSessionReporter;

	private static MobileAnalyticsManager mAwsAnalytics;

    private static final String VPN_REGISTERED = "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED";

	private HotspotBroadcastReceiver mBroadcastReceiver;

	private HotspotPolicy mHotspotPolicy = null;

	private Thread mMessageQueueThread = null;
	HotspotMQueue mMq = null;
	private boolean mServiceLooperRun = true;

    private final boolean mNewScheduler;
    private final PhoneStateListener mPhoneStateListener;
    private Geocoder mGeocoder = null;

    final Object wifiNetworkLock;
    final Object cellularLock;
}
