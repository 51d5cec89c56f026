/*
 * Wraps a native Wi-Fi hotspot library behind a long handle. The constructor creates that handle
 * with nativeHotspotInit, and almost every instance method passes it to a native call. Many public
 * methods hold the static syncObj lock around their native call. Login, logout, registration and
 * network tests run on new threads and announce their start and outcome as intents that
 * LocalBroadcastManager delivers only to this app's package. When a native result code carries a
 * notice, processNotifications reads a bitmask and runs the matching follow-up work. Registration
 * status, library state and the local flags persist in the "hotspot" SharedPreferences bundle.
 * Static logging helpers send output to logcat when loggingEnabled is set, and send INFO and
 * higher to the native log.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An instance must be constructed before the static helpers that read sContext, deviceId or
 * USER_AGENT return anything useful, because only the constructor sets them.
 */
public class Hotspot {

    private static final String TAG = "Hotspot";

    /**
     * Result codes from the native login, test and aggregate-report calls. The _NOTICE variants
     * (11, 51, 53, 54) mean notifications are pending, and the callers then run
     * processNotifications before acting on the outcome.
     */
    public static final int DS_CONNECT_OK		= 50;
    public static final int DS_CONNECT_OK_NOTICE = 51; 
    public static final int DS_CONNECT_OK_NO_LOGIN = 52;
    public static final int DS_CONNECT_OK_NO_LOGIN_NOTICE = 53;
    public static final int DS_CONNECT_NOTICE = 54;
    public static final int DS_CONNECT_ALIVE 	= 10;
    public static final int DS_CONNECT_ALIVE_NOTICE = 11;
    public static final int DS_CONNECT_NOT_ALIVE = 20;
    public static final int DS_CONNECT_NO_CREDENTIALS = 102;
    public static final int DS_CONNECT_LOGIN_FAILED = 100;
    public static final int DS_CONNECT_NEED_USERNAME = 103;
    public static final int DS_CONNECT_NEED_PASSWORD = 104;
    public static final int DS_CONNECT_NEED_BOTH = 105;
    public static final int DS_CONNECT_NEED_TC_ACCEPT = 106;
    public static final int DS_CONNECT_BLACKLISTED = 107;
    public static final int DS_CONNECT_ERROR     = 255;

    /**
     * Keys stored in the SharedPreferences file named by SETTINGS_BUNDLE. The constructor reads
     * the registration status and library state back from here on the next start.
     */
    public static final String	SETTINGS_BUNDLE		= "hotspot";
    public static final String	SETTINGS_SIGNUP_COMPLETE = "signup-complete";
    public static final String	SETTINGS_REGISTRATION_STATUS = "registration-status";
    public static final String	SETTINGS_LIBRARY_STATE	= "library-state";
    public static final String	SETTINGS_EASYWIFI_ENABLED= "easywifi-enabled";
    public static final String  SETTINGS_SOFTWARE_UPDATE_URL = "software-update-url";
    public static final String  SETTINGS_UPLOAD_LOGS_SERVER= "upload-logs-server";
    public static final String  SETTINGS_SIM_LOCK_CARRIER_CODES = "sim-lock-carrier-codes";
    
    /**
     * Action strings for local broadcasts. LOGOUT_SUCCESSFUL's value ends in LOGOUT_COMPLETED, so
     * receivers filtering by the literal string must use that value rather than the constant's
     * name.
     */
    public static final String	LOGIN_NONE_REQUIRED	= "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
    public static final String	LOGIN_NO_ACCOUNT	= "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT";
    public static final String	LOGIN_NEED_TC_ACCEPT	= "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT";
    public static final String	LOGIN_STARTED		= "com.ixvirio.hotspot.LOGIN_STARTED";
    public static final String	LOGIN_FAILED		= "com.ixvirio.hotspot.LOGIN_FAILED";
    public static final String	LOGIN_SUCCESSFUL	= "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    public static final String	LOGOUT_STARTED		= "com.ixvirio.hotspot.LOGOUT_STARTED";
    public static final String	LOGOUT_FAILED		= "com.ixvirio.hotspot.LOGOUT_FAILED";
    public static final String	LOGOUT_SUCCESSFUL	= "com.ixvirio.hotspot.LOGOUT_COMPLETED";
    public static final String	ACTION_REGISTRATION_CHANGE	= "com.ixvirio.hotspot.REGISTRATION_CHANGE";
    public static final String	ALIVE_STARTED		= "com.ixvirio.hotspot.ALIVE_STARTED";
    public static final String	ALIVE			    = "com.ixvirio.hotspot.ALIVE";
    public static final String	NOT_ALIVE		    = "com.ixvirio.hotspot.NOT_ALIVE";
    public static final String	ACTION_SERVER_REGISTER_NOTIFY	= "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY";
    public static final String	ACTION_MESSAGE			    = "com.ixvirio.hotspot.MESSAGE";
    public static final String	ACTION_SOFTWARE_UPDATE		= "com.ixvirio.hotspot.SOFTWARE_UPDATE";
    public static final String	ACTION_ENABLE_DISABLE_CHANGE	= "com.ixvirio.hotspot.ENABLE_DISABLE_CHANGE";
    public static final String  ACTION_CONFIG_UPDATE       = "com.ixvirio.hotspot.CONFIG_UPDATE";
    public static final String	ACTION_PASSIVE_MODE_CHANGE	= "com.ixvirio.hotspot.PASSIVE_MODE_CHANGE";
    public static final String  ACTION_SIGNUP_COMPLETE	    = "com.ixvirio.hotspot.SIGNUP_COMPLETE";
    public static final String  ACTION_POLICY_POLL_PERIOD_CHANGE =
    						"com.ixvirio.hotspot.POLICY_POLL_PERIOD_CHANGE";
    public static final String  ACTION_GREY_SHADE_CHANGE =
    						"com.ixvirio.hotspot.GREY_SHADE_CHANGE";
    public static final String  ACTION_RSSI_LIMITS_CHANGE=
    						"com.ixvirio.hotspot.RSSI_LIMITS_CHANGE";
    
    /**
     * Registration states returned by nativeHotspotRegisterDevice. The constructor passes COMPLETE
     * only when the saved status string is exactly "complete", and UNKNOWN otherwise.
     */
    public static final int	DS_CONNECT_REG_COMPLETE		= 150;
    public static final int	DS_CONNECT_REG_PENDING		= 151;
    public static final int	DS_CONNECT_REG_ERROR		= 152;
    public static final int	DS_CONNECT_REG_UNKNOWN		= 153;
    public static final int	DS_CONNECT_REG_PENDING_ALREADY_REG = 154;
    
    /**
     * Values returned by getLinkSecurity. UNKNOWN is the starting value and is kept whenever no
     * scan result matches the connected access point.
     */
    private static final int    DISCONNECTED  =  2;
    private static final int    SECURE        =  1;
    private static final int    UNSECURE      =  0;
    private static final int    UNKNOWN       =  3;

    /**
     * A single static lock shared by every instance. It serializes the native calls that take it,
     * and syncObject() exposes it so outside code can join the same lock.
     */
    private static Object 		syncObj		= new Object();
    /**
     * Static, and overwritten by each constructor call, so the most recently constructed
     * instance's context is used by all instances and by the static Wi-Fi helpers.
     */
    private static Context		sContext	= null;
    /**
     * Filled once by the first constructor that finds it null; later instances reuse it.
     */
    private static String		USER_AGENT	= null;
    
    // Notification bits returned by nativeHotspotNotifications
    private static final int DS_CONNECT_N_ERROR             = -1;
    /**
     * Bit masks tested against the value from nativeHotspotNotifications. processNotifications
     * tests only these six bits; other set bits produce no action here.
     */
    private static final int DS_CONNECT_N_REGISTER          = 1;
    private static final int DS_CONNECT_N_MESSAGE           = 1 << 2;
    private static final int DS_CONNECT_N_SOFTWARE          = 1 << 3;
    private static final int DS_CONNECT_N_CORE_LOG  = 1 << 5;
    private static final int DS_CONNECT_N_CONFIG    = 1 << 6;
    private static final int DS_CONNECT_N_LOCAL_TEMPLATES   = 1 << 11;

    /**
     * Security and connection-status codes, which WiFiNetwork.toString renders as text.
     */
    static final int WIFI_NETWORK_PROVIDER_UNKNOWN = -1;
    static final int WIFI_NETWORK_SECURITY_OPEN  = 0;
    static final int WIFI_NETWORK_SECURITY_WEP   = 1;
    static final int WIFI_NETWORK_SECURITY_WPA   = 2;
    static final int WIFI_NETWORK_SECURITY_OTHER = 3;
    static final int WIFI_NETWORK_CONNECT_UNKNOWN = 0;
    static final int WIFI_NETWORK_CONNECT_AVAIL = 1;
    static final int WIFI_NETWORK_CONNECT_PORTAL = 2;
    static final int WIFI_NETWORK_CONNECT_WITH_TERMS = 3;
    static final int WIFI_NETWORK_CONNECT_UNAVAIL = 4;
    
    /**
     * Controls logcat output only. The native log receives INFO and higher whether or not this is
     * set. The constructor and reloadHotspotPolicy assign it, which affects every instance.
     */
    private static boolean	loggingEnabled	= false;
    private static String 	deviceId;
    private static String	wifiMac;

    static {
	    // If the library fails to load, the error is logged and swallowed so that class loading
	    // still succeeds; the first native call made afterwards throws UnsatisfiedLinkError
	    // instead.
	    try {
	    	System.loadLibrary("ixvirio-jni");
	    	hotspotLog(TAG, Log.INFO, "Loading shared library from library path");
	    } catch (UnsatisfiedLinkError error) {
	    	Log.wtf(TAG, "failed to load native library", error);
	    }
    }

    /**
     * Zero until nativeHotspotInit returns. The constructor throws if it stays zero, so a
     * constructed instance always has a non-zero handle.
     */
    private long nativeHandle = 0;
    /**
     * Set to true when the full constructor gets startReRegThread false. It suppresses the
     * re-registration broadcast in processNotifications.
     */
    private boolean     mDoNotRegister  = false;
    /**
     * A default configuration that is replaced by a non-null one from the constructor,
     * reloadHotspotPolicy or doConfigUpdate. Callers' objects are stored by reference, not copied.
     */
    private CoreConfiguration mCoreConfiguration = new CoreConfiguration();
    /**
     * Set when the native config update reports failure. doConfigUpdateOnFailure clears it with
     * compareAndSet, so only one caller retries per recorded failure.
     */
    private AtomicBoolean mConfigUpdateFailed = new AtomicBoolean(false);


    native private boolean nativeHotspotAcceptTC(long handle, byte[] ssid, String bssid);
    native private String nativeHotspotGetTC(long handle, byte[] ssid, String bssid);
    native private String nativeHotspotGetPostLoginMessage(long handle, byte[] ssid, String bssid);


    /**
     * noconnect_vals and values are parallel arrays: the name at index i describes the value at
     * index i. The state argument may be null on first run.
     */
    private native long nativeHotspotInit( String licenseToken, String store_name, String deviceId,
	    int registered, String[] noconnect_vals,
	    String[] values, Object tObject, String locale, String state, final int maxGreyShade,
	    String policy_servers, boolean passive);
    private native void nativeHotspotDeinit(long handle);
    private native String nativeHotspotUuid(long handle);
    private native String nativeHotspotKeyStr(long handle);
    private static native String nativeHotspotVersion();
    private native String nativeHotspotHotspotMessage(long handle);
    private native boolean nativeHotspotAccountAddDevice(long handle);
    private native String nativeHotspotRegUrl(long handle);
    private native String nativeHotspotGetSig(long handle);
    private native String nativeHotspotGetLibraryState(long handle);
    private native void nativeHotspotSetRegistration(long handle, int registered);
    private native void nativeHotspotLocationUpdate(long handle,
	    double lat, double lon, double alt, float acc, String scanlist,
	    byte[] ssid, String bssid);
    
    private native String nativeHotspotSoftwareUpdateURL(long handle);
    private native boolean nativeHotspotEasywifiNetworkEnable(long handle, int providerId,
    		boolean mapClonesOnly);
    
    private native String nativeHotspotMessageURL(long handle);
    private native String nativeHotspotMessage(long handle);
    private native int nativeHotspotConfigUpdate(long handle);
    private native boolean nativeHotspotCommunityMessageEnable(long handle);
    private native boolean nativeHotspotCommunityMessageDisable(long handle);
    private native boolean nativeHotspotCommunityMessageIsEnabled(long handle);
    private native boolean nativeHotspotCanLogout(long handle);
    private native boolean nativeHotspotUpdateTemplates(long handle);
    
    private native int nativeHotspotLogin(long handle, byte[] ssid, String bssid);
    private native int nativeHotspotTestNetwork(long handle, byte[] ssid, String bssid);
    private native int nativeHotspotAggregateReport(long handle, boolean reportTrafficStats);
    private native int nativeHotspotQoSReport(long handle, byte[] ssid, String bssid, String payload);
    private native int nativeHotspotRegisterDevice(long handle, boolean forceReRegistration);
    private native int nativeHotspotLogout(long handle);

    private native int nativeHotspotNotifications(long handle);
    private native int nativeHotspotLogUpload(long handle);
    private native void nativeHotspotLogClear(long handle);
    private native void nativeHotspotDisconnect(long handle, boolean doStop);
    private native double nativeHotspotGetPingAvg(long handle);
    private native double nativeHotspotGetPingStddev(long handle);
    private native int nativeHotspotGetPingNpings(long handle);
    private native int nativeHotspotGetPingNsuccess(long handle);
    private native double nativeHotspotGetQosScore(long handle, double pingAvg,
    double pingWeight, double linkspeed, double linkMax, double linkWeight);
    private native double nativeHotspotGetQosScoreV2(long handle, double pingAvg, double linkScore);
    private native double nativeHotspotGetQosLinkScore(long handle, int dutScore);
    private native EchoResults nativeHotspotPingTest(long handle, String ipaddress,
    int count, int timeout, boolean bandwidth, int networkId);
    
    private native boolean nativeHotspotCredentialAdd(long handle, int name, String username, String password);
    private native boolean nativeHotspotCredentialEdit(long handle, int name, String username, String password);    
    private native boolean nativeHotspotCredentialDelete(long handle, int name);    
    private native int nativeHotspotAccountExists(long handle, String email, String password);
    private native boolean nativeHotspotAccountAddVpn(long handle, String email, String password);
    private native String nativeHotspotGetUserCode(long handle);
    private native int nativeHotspotAccountEdit(long handle, int prop);
    private native int nativeHotspotAccountCreate(long handle, String email, String password, boolean locationCapturePrivacyEnabled);
    private static native String nativeHotspotWPAPSK(String ssid, String password);
    private native boolean nativeHotspotConnectivityExists(long handle, String url);
    
    private native void nativeSetMaxGreyShade(long handle, int maxGreyShade);
    private native void nativeSetPassiveMode(long handle, boolean passive);
    private native boolean nativeHotspotSetDnsServers(int dns1, int dns2);
    private native boolean nativeHotspotMapIsBroken(long handle);

    // Connect native logging
    native private static void nativeHotspotLog(String msg);
    native private static void nativeHotspotSetLogFileName(String filename);

    /**
     * Name of the asset that holds the RSA public key hotspotKeyStr uses for encryption.
     */
    String PUBLIC_KEY_NAME = "key4keystr";

    /**
     * Fetches the notification bitmask once and handles every set bit independently, in a fixed
     * order: register, message, core log, config, templates, software. It takes no lock itself.
     * hotspotLogin and hotspotTestNetwork call it while holding syncObj; hotspotAggregateReport
     * calls it from a new thread without the lock.
     */
    private void processNotifications() 
    {
	    int notify = nativeHotspotNotifications(nativeHandle);
	    
	    hotspotLog(TAG, "processNotifications = " + notify);
	    // -1 has every bit set, so without this check an error result would trigger every branch
	    // below.
	    if (notify != DS_CONNECT_N_ERROR)
	    {
		    if ((notify & DS_CONNECT_N_REGISTER) != 0) {
			    // Only broadcasts a request; the actual re-registration is left to whichever
			    // receiver handles ACTION_SERVER_REGISTER_NOTIFY.
			    if (!mDoNotRegister) {
				    hotspotLog(TAG, "Re-registering device");
				    Intent notification = new Intent(ACTION_SERVER_REGISTER_NOTIFY);
				    notification.setPackage(sContext.getPackageName());
				    LocalBroadcastManager.getInstance(sContext).sendBroadcast(notification);
			    }
		    }
		    if ((notify & DS_CONNECT_N_MESSAGE) != 0) {
			    hotspotLog(TAG, "Message is pending");
			    // URL and text are fetched separately. A null value is simply left out of the
			    // extras, so receivers must handle either one being absent.
			    String message_url = nativeHotspotMessageURL(nativeHandle);
			    String message_text = nativeHotspotMessage(nativeHandle);
			    Intent notification = new Intent(ACTION_MESSAGE);
			    if (message_url != null)
				    notification.putExtra("url", message_url);
			    if (message_text != null)
				    notification.putExtra("text", message_text);
			    notification.setPackage(sContext.getPackageName());
			    LocalBroadcastManager.getInstance(sContext).sendBroadcast(notification);
		    }
		    if ((notify & DS_CONNECT_N_CORE_LOG) != 0) {
			    hotspotLog(TAG, "Notification to send logs to server is pending");
			    // Passing true uploads even when the preference flag is false and the mode is
			    // ON_CLIENT_ERROR.
			    uploadLogsToServerIfRequired(true);
		    }
		    if ((notify & DS_CONNECT_N_CONFIG) != 0) {
			    hotspotLog(TAG, "Configuration update pending");
			    // doConfigUpdate locks syncObj again. Java monitors are reentrant, so calling it
			    // from hotspotLogin, which already holds the lock, does not deadlock.
			    doConfigUpdate(mCoreConfiguration);
			    hotspotLog(TAG, "Configuration update done");
		    }
		    if ((notify & DS_CONNECT_N_LOCAL_TEMPLATES) != 0) {
			    nativeHotspotUpdateTemplates(nativeHandle);
		    }
		    // A URL already cached in preferences wins over asking the native library again. If
		    // the native call returns null, putString with null removes the key, so the next
		    // notification asks the native library again.
		    if ((notify & DS_CONNECT_N_SOFTWARE) != 0) {
			    String update_url = null;
			    SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
			    update_url = prefs.getString(SETTINGS_SOFTWARE_UPDATE_URL, null);
			    if (update_url == null) {
				    update_url = nativeHotspotSoftwareUpdateURL(nativeHandle);
				    SharedPreferences.Editor prefedit = prefs.edit();
				    prefedit.putString(SETTINGS_SOFTWARE_UPDATE_URL, update_url);
				    prefedit.commit();
			    }
			    if (update_url != null) {
				    Intent notification = new Intent(ACTION_SOFTWARE_UPDATE);
				    notification.putExtra("url", update_url);
				    notification.setPackage(sContext.getPackageName());
				    LocalBroadcastManager.getInstance(sContext).sendBroadcast(notification);
			    } else {
				    hotspotLog(TAG, "No update URL found");
			    }
		    }
	    }
    }
	    
    /**
     * A null configuration is ignored. Otherwise the new object is stored, its maxGreyShade is
     * pushed to the native side, and the static logging flag is updated for all instances. No
     * native config update is requested here.
     */
    public void reloadHotspotPolicy(final CoreConfiguration coreConfiguration) {
    	if (coreConfiguration != null) {
    		mCoreConfiguration = coreConfiguration;
    		
    		this.hotspotSetMaxGreyShade(coreConfiguration.maxGreyShade);
    		loggingEnabled = coreConfiguration.loggingEnabled;
    	
    	}
    }
    
    /**
     * Returns TRUE without a native call when no failure is recorded. Otherwise it clears the flag
     * and retries once; a second failure sets the flag again through doConfigUpdate.
     */
    private Boolean doConfigUpdateOnFailure(CoreConfiguration coreConfiguration) {
    	return mConfigUpdateFailed.compareAndSet(true, false) ? doConfigUpdate(coreConfiguration) : Boolean.TRUE;   	
    }

    /**
     * The configuration is stored before the native call, so it stays current even when the update
     * fails. A null argument returns true with no native call and no broadcast. A failure returns
     * false before anything is saved or broadcast.
     */
    public Boolean doConfigUpdate(CoreConfiguration coreConfiguration) {
    	synchronized (syncObj) {
    		hotspotLog(TAG, "doConfigUpdate called");
    		if (coreConfiguration != null) {
    			mCoreConfiguration = coreConfiguration;
    	
			    LocalBroadcastManager bc = LocalBroadcastManager.getInstance(sContext);
			    // Only negative values count as failure; zero and positive results go on to save
			    // and notify.
			    int configFixed = nativeHotspotConfigUpdate(nativeHandle);
			    if (configFixed < 0) {
			    	hotspotLog(TAG, "doConfigUpdate failed");
			    	mConfigUpdateFailed.set(true);
			    	return false;
			    }
			    
			    // Save configuration details
			    if (coreConfiguration != null && coreConfiguration.simLockCarrierCodes != null) {
				    SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
				    SharedPreferences.Editor prefedit = prefs.edit();
				    // Save the SIM lock carrier codes
				    prefedit.putString(SETTINGS_SIM_LOCK_CARRIER_CODES, coreConfiguration.simLockCarrierCodes);
				    prefedit.commit();
			    }
	
			    // Notify local listeners
			    Intent notification = new Intent(ACTION_CONFIG_UPDATE);
			    notification.setPackage(sContext.getPackageName());
			    bc.sendBroadcast(notification);
		    }
		   
		   return true;
	   }
		    
    }
    
    static public Object syncObject() {
	    return syncObj;
    }
    
    static public String userAgent() {
	    return USER_AGENT;
    }

    /**
     * Persists the native library's state string synchronously with commit. The constructor reads
     * it back into nativeHotspotInit, which is how the state carries across restarts. No lock is
     * taken.
     */
    public void hotspotSaveState() {
	    String state = nativeHotspotGetLibraryState(nativeHandle);
	    SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
	    SharedPreferences.Editor prefedit = prefs.edit();
	    prefedit.putString(SETTINGS_LIBRARY_STATE, state);
	    prefedit.commit();
    }
    
    /**
     * Sets the static context first, then the device id and configuration, reads the saved
     * registration status and library state, and creates the native handle. It throws
     * IllegalStateException if no handle comes back. By then sContext and deviceId have already
     * been overwritten.
     */
    public Hotspot(Context c, String licenseToken, DeviceIdentifiers identifiers, CoreConfiguration coreConfiguration, String servers, boolean passive, boolean startReRegThread)
    {
    	sContext = c;
    	// With startReRegThread false, server re-register notifications are not broadcast.
    	doNotAutoRegister(startReRegThread == false);
    	
    	if(coreConfiguration != null) {
    		mCoreConfiguration = coreConfiguration;	
    	}
    	
    	// Assigned before any logging below, so the constructor's own log lines obey the new
    	// configuration.
    	loggingEnabled  = mCoreConfiguration.loggingEnabled; 

    	// ANDROID_ID is parsed as hexadecimal and rendered back in decimal; for example "1f"
    	// becomes "31". A value that is not valid hex makes BigInteger throw out of the
    	// constructor.
    	String devid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
       BigInteger deviceID = new BigInteger(devid, 16);
       String android_id = deviceID.toString();
       // A deviceId supplied by the caller wins. The decimal ANDROID_ID is written into the
       // caller's identifiers object only when that field is null.
       if (identifiers.deviceId == null) {
           identifiers.deviceId = android_id;
           
       }

       if (identifiers.deviceId == null) throw new IllegalStateException("Cannot proceed: no deviceId");
       deviceId = identifiers.deviceId;

       //Setup registration states
       SharedPreferences prefs = c.getSharedPreferences(SETTINGS_BUNDLE, 0);
       // Any saved value other than "complete", including a missing one, is passed on as UNKNOWN.
       int registerState = DS_CONNECT_REG_UNKNOWN;
       String registered = prefs.getString(SETTINGS_REGISTRATION_STATUS, "unknown");
       if (registered != null && registered.equals("complete"))
          registerState = DS_CONNECT_REG_COMPLETE;

       Locale locale = Locale.getDefault();
       // Each name pairs with the value at the same index. Values from identifiers may be null,
       // and the last one is always the decimal ANDROID_ID even when deviceId came from the
       // caller.
       String[] noConnectConfigNames = new String[] {
               "model", "carrier", "mac", "meid", "imei", "iccid", "android_id"
       };
       String[] noConnectConfigValues = new String[] {
               Build.MODEL, identifiers.operatorName, identifiers.wifiMac, identifiers.meid,
               identifiers.imei, identifiers.iccid, android_id
       };
       // A path inside the app's private files directory, passed as the native store location.
       String path = c.getFileStreamPath("ixvirio").toString();
       String state = prefs.getString(SETTINGS_LIBRARY_STATE, null);
       nativeHandle = nativeHotspotInit(
    		   licenseToken,
               path, deviceId, registerState,
               noConnectConfigNames, noConnectConfigValues,
               c, locale != null ? locale.toString() : null, state,
               mCoreConfiguration.maxGreyShade,
               servers,
               passive);

	    hotspotLog(TAG, "deviceId: " + deviceId + " nativeHandle: " + nativeHandle);
	    if (nativeHandle == 0) {
	    	throw new IllegalStateException("nativeHotspotInit: no handle returned" );
	    }

	    // Built only once per process. Any Throwable from WebView construction falls back to a
	    // fixed generic string that carries the same suffix token.
	    if (USER_AGENT == null)
	    {
		    try
		    {
			    USER_AGENT = new WebView(c).getSettings().getUserAgentString() + " examplecarrier_wispr1";
			    
		    } catch (Throwable t)
		    {
			    hotspotLog(TAG, "Throwable trying to get agent string (using generic): " + t.toString());
			    USER_AGENT = "Mozilla/5.0 (Linux; Android; Generic) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 examplecarrier_wispr1";
		    }
	    }
    }

    /**
     * Same as the full constructor with startReRegThread true, so re-register notifications are
     * broadcast.
     */
    public Hotspot(Context c, String licenseToken, DeviceIdentifiers identifiers, CoreConfiguration coreConfiguration, String servers, boolean passive)
    {
    	this(c,licenseToken,identifiers, coreConfiguration, servers, passive, true);
    }
    
   /**
    * Defaults passive to false and, through the next constructor, startReRegThread to true.
    */
   public Hotspot(Context c, String licenseToken, DeviceIdentifiers identifiers, CoreConfiguration coreConfiguration, String servers) {
	   this(c,licenseToken,identifiers, coreConfiguration, servers, false);
   }

    /**
     * Uploads when forced, when the preference flag is set, or when the mode is ALWAYS. For
     * example, with mode ON_CLIENT_ERROR, the flag false and forceUpload false, nothing is sent. A
     * native result of 0 means success and clears both the native log and the flag; any other
     * result leaves the flag set so a later call retries.
     */
    void uploadLogsToServerIfRequired(boolean forceUpload) {
	hotspotLog(TAG, "checking to see if we need to upload logs to server");
	if (forceUpload || requireUploadLogToServer(sContext) ||
            (mCoreConfiguration.logUploadMode == HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS)) {
	    if (nativeHotspotLogUpload(nativeHandle) == 0) {
		hotspotLog(TAG, "uploaded logs to server");
		nativeHotspotLogClear(nativeHandle);
		setRequireUploadLogToServer(sContext, false);
	    } else {
		hotspotLog(TAG, "upload logs to server failure");
	    }
	}
    }

    /**
     * Returns at once. The worker thread broadcasts LOGIN_STARTED, runs the native login under
     * syncObj, and maps the result code to one outcome action. It then broadcasts that outcome
     * after releasing the lock, with ssid and bssid extras added.
     */
    public void hotspotLogin(final SSID ssid, final String bssid)
    {
    	new Thread() {
		public void run() {
			Intent intent = null;
			try {
				synchronized (syncObj) {
					Intent notification = new Intent(LOGIN_STARTED);
					try 
					{
						notification.putExtra("ssid", ssid.getString());
						notification.putExtra("bssid", bssid);
						notification.setPackage(sContext.getPackageName());

						LocalBroadcastManager.getInstance(sContext).sendBroadcast(notification);
						hotspotLog(TAG, "Calling login for SSID: " + ssid.toString() + " BSSID: " + bssid);
						int rc = nativeHotspotLogin(nativeHandle,  ssid.getBytes(), bssid);
						// Notifications are handled before the outcome is chosen, so follow-up
						// broadcasts such as messages or config updates reach receivers before the
						// login result does.
						if (rc == DS_CONNECT_OK_NOTICE || rc == DS_CONNECT_NOTICE 
								|| rc == DS_CONNECT_OK_NO_LOGIN_NOTICE) {
							processNotifications();	
						}
						// 50 and 51 map to LOGIN_SUCCESSFUL, 52 and 53 to LOGIN_NONE_REQUIRED, and
						// the credential codes to LOGIN_NO_ACCOUNT. Every code not listed,
						// including 54 and 100, maps to LOGIN_FAILED.
						switch (rc) {
						case DS_CONNECT_OK_NO_LOGIN: 
						case DS_CONNECT_OK_NO_LOGIN_NOTICE:
							uploadLogsToServerIfRequired(false);
							intent = new Intent(LOGIN_NONE_REQUIRED);
							break;
						case DS_CONNECT_OK_NOTICE:
						case DS_CONNECT_OK:
							uploadLogsToServerIfRequired(false);
							intent = new Intent(LOGIN_SUCCESSFUL);
							break;
						case DS_CONNECT_NEED_USERNAME:
						case DS_CONNECT_NEED_PASSWORD:
						case DS_CONNECT_NEED_BOTH:
						case DS_CONNECT_NO_CREDENTIALS:
							intent = new Intent(LOGIN_NO_ACCOUNT);
							break;
						case DS_CONNECT_NEED_TC_ACCEPT:
							intent = new Intent(LOGIN_NEED_TC_ACCEPT);
							break;
						case DS_CONNECT_BLACKLISTED:
							hotspotLog(TAG, "server blacklisted network " + ssid.toString() );
							intent = new Intent(LOGIN_FAILED);
							// The extra lets receivers tell a server-side block apart from an
							// ordinary failure that has the same action.
							intent.putExtra("blacklisted", true);
							break;
						default:
							intent = new Intent(LOGIN_FAILED);
							break;
						}
					} catch (Throwable t)
					{
						hotspotLog(TAG, "Throwable in hotspotLogin: " + t.toString());
						// Any Throwable, native or Java, becomes a plain LOGIN_FAILED, so a
						// started login always gets an outcome broadcast.
						intent = new Intent(LOGIN_FAILED);
					}
				}
			} finally {
				// The finally block runs outside syncObj, so receivers of the outcome can call
				// locked methods without waiting on this thread.
				if(intent != null)
				{
					intent.putExtra("ssid", ssid.getString());
					intent.putExtra("bssid", bssid);
					intent.setPackage(sContext.getPackageName());
					hotspotLog(TAG,"login intent broadcast = " + intent);
					LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
				}
			}
		}
	}.start();
    }


    /**
     * Runs on a new thread under syncObj. Any state other than PENDING forces re-registration. The
     * result is broadcast as "complete" for 150, "pending" for 151, and "unknown" for every other
     * code, including 152 and 154. This method does not write the registration-status preference.
     */
    public void hotspotRegister(final int currentState)
    {
    	new Thread() {
		public void run() {
			synchronized (syncObj) 
			{
				hotspotLog(TAG, "hotspotRegister: state = " + currentState);
				int rc;
				if (currentState != DS_CONNECT_REG_PENDING)
				{
					hotspotLog(TAG, "hotspotRegister: re-registering device");
					rc = nativeHotspotRegisterDevice(nativeHandle, true);
				}
				else
				{
					hotspotLog(TAG, "hotspotRegister: registering device");
					rc = nativeHotspotRegisterDevice(nativeHandle, false);
				}
				hotspotLog(TAG, "hotspotRegister: new state = " + rc);
				Intent intent = new Intent(ACTION_REGISTRATION_CHANGE);
				switch (rc)
				{
				case DS_CONNECT_REG_COMPLETE:
					intent.putExtra("registered", "complete");
					break;
				case DS_CONNECT_REG_PENDING:
					intent.putExtra("registered", "pending");
					break;
				default:
					intent.putExtra("registered", "unknown");
					break;
				}
				intent.setPackage(sContext.getPackageName());
				LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
			}
		}
	}.start();
    }

    /**
     * Static, so it returns the id of the most recently constructed instance.
     */
    static public String deviceId()
    {
    	return deviceId;
    }

    /**
     * Builds the SSID from the WifiInfo and normalizes the BSSID with CoreUtils.stripBssid before
     * delegating to the threaded login.
     */
    public void hotspotLogin(final WifiInfo wi)
    {
	    SSID ssid = new SSID(wi);
	    String bssid = CoreUtils.stripBssid(wi.getBSSID());
    	hotspotLog(TAG,"SSID=<" + ssid.getString() + ">");
    	hotspotLogin(ssid, bssid);
    }

    /**
     * One Intent object serves both messages: it is broadcast as LOGOUT_STARTED, then its action
     * is switched to the outcome and it is broadcast again, keeping the ssid and bssid extras. A
     * native result of 0 means success. On a Throwable a fresh LOGOUT_FAILED intent is sent
     * without those extras.
     */
    public void hotspotLogout(final WifiInfo wi)
    {
    	final SSID ssid = new SSID(wi);
    	final String bssid = CoreUtils.stripBssid(wi.getBSSID());
    	new Thread() {
		public void run() {
			Intent intent = null;
			try {
				synchronized (syncObj) {
				    intent = new Intent(LOGOUT_STARTED);
				    try 
				    {
				    intent.putExtra("ssid", ssid.getString());
				    intent.putExtra("bssid", bssid);
				    intent.setPackage(sContext.getPackageName());
				    
				    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
				    hotspotLog(TAG, "Calling logout");
				    int rc = nativeHotspotLogout(nativeHandle);
				    if (rc == 0)
					intent.setAction(LOGOUT_SUCCESSFUL);
				    else
					intent.setAction(LOGOUT_FAILED);
				    } catch (Throwable t)
				    {
					    hotspotLog(TAG, "Throwable in hotspotLogout thread: " + t.toString());
					    intent = new Intent(LOGOUT_FAILED);
				    }
				}
			} finally {
				if(intent != null)
				{
				    intent.setPackage(sContext.getPackageName());
				    
				    LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
				}
			}
		}
	}.start();
    }

    public boolean hotspotCanLogout()
    {
	    synchronized (syncObj)
	    {
		    return nativeHotspotCanLogout(nativeHandle);
	    }
    }

    /**
     * Returns false without a native call when the configuration has no webApi URL.
     */
    public boolean hotspotConnectivityExists()
    {
    	synchronized (syncObj) {
            String webApi = mCoreConfiguration.webApi;
            return webApi == null ? false :
                nativeHotspotConnectivityExists(nativeHandle, webApi);
    	}
    }

    public String hotspotUuid()
    {
	    return nativeHotspotUuid(nativeHandle);
    }

    /**
     * Decodes the native key string from Base64, RSA-encrypts it with the public key read from the
     * asset, and re-encodes it. Base64.DEFAULT inserts line breaks in long output. Any exception
     * during encryption yields null. A null native string throws before the try is reached.
     */
    public String hotspotKeyStr()
    {
	String s = nativeHotspotKeyStr(nativeHandle);
	
	String encryptedString = null;
	byte[] keyBytes = Base64.decode(s.getBytes(), Base64.DEFAULT);
	try {
	    byte[] encryptedBytes = Crypto.RSAEncrypt(keyBytes, Crypto.readPublicKey("RSA", sContext.getResources().getAssets().open(PUBLIC_KEY_NAME)));
	    encryptedString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
	} catch (Exception e) {
	    hotspotLog(TAG, "hotspotKeyStr(): got an exception trying to Encrypt security key");
	}
    		
	return encryptedString;
    }

    public String hotspotHotspotMessage()
    {
    	synchronized (syncObj) 
    	{
    		return nativeHotspotHotspotMessage(nativeHandle);
    	}
    }

    /**
     * Reads the native state without taking syncObj; hotspotSaveState uses the same call to
     * persist it.
     */
    public String hotspotGetLibraryState() {
	return nativeHotspotGetLibraryState(nativeHandle);
    }
    static public String hotspotVersion()
    {
	    return nativeHotspotVersion();
    }

    /**
     * Builds "<external files dir>/<fn>.txt"; for example fn "core" gives ".../files/core.txt". A
     * null context does nothing and logs nothing. Without external storage, only a failure line is
     * logged and the native log file name is left unchanged.
     */
    static public void hotspotSetLogFileName(Context c, String fn)
    {
	    if (c != null)
	    {
		    File externalPath = c.getExternalFilesDir(null);
		    if (externalPath != null)
		    {
			    String dirPath = externalPath.getAbsolutePath();
			    String filePath = String.format("%s%s%s.txt", dirPath,File.separator, fn);
			    nativeHotspotSetLogFileName(filePath);
			    hotspotLog(TAG, "Set logfile to: " + filePath);
		    }
		    else
		    {
			    hotspotLog(TAG, "Failed to set logfile name: " + fn);
		    }
	    }
    }

	public String hotspotRegUrl() {
		synchronized (syncObj) {
			return nativeHotspotRegUrl(nativeHandle);
		}
	}

	public String hotspotGetSig() {
		synchronized (syncObj) {
			return nativeHotspotGetSig(nativeHandle);
		}
	}

	public String hotspotGetUserAgent() {
		return USER_AGENT;
	}
	
	/**
	 * Sets only the local preference; no native call is made.
	 */
	public void hotspotEasywifiNetworkEnableLocally() {
		SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTINGS_EASYWIFI_ENABLED, true );
		prefedit.commit();
	}
	
	/**
	 * The preference is written only when the native enable returns true, and that write happens
	 * after the lock is released.
	 */
	public boolean hotspotEasywifiNetworkEnable(int providerId,
			boolean mapClonesOnly) {
		boolean ret;
		synchronized (syncObj) {
			ret = nativeHotspotEasywifiNetworkEnable( nativeHandle, providerId, mapClonesOnly);
		}
		if (ret)
			hotspotEasywifiNetworkEnableLocally();
		return ret;
	}

    /**
     * Clears only the local flag; the native side is not told.
     */
    public void hotspotEasywifiNetworkDisable() {
        SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean(SETTINGS_EASYWIFI_ENABLED, false );
        prefedit.commit();
    }

	/**
	 * Reports the local flag, defaulting to false, not any native state.
	 */
	public boolean hotspotEasywifiNetworkIsEnabled() {
		SharedPreferences prefs = sContext.getSharedPreferences(SETTINGS_BUNDLE, 0);
		return prefs.getBoolean(SETTINGS_EASYWIFI_ENABLED, false);
	}

	public boolean hotspotCommunityMessageEnable() {
		synchronized (syncObj) {
			return nativeHotspotCommunityMessageEnable(nativeHandle);
		}
	}
	
	public boolean hotspotCommunityMessageDisable() {
		synchronized (syncObj) {
			return nativeHotspotCommunityMessageDisable(nativeHandle);
		}
	}
	
	public boolean hotspotCommunityMessageIsEnabled() {
		synchronized (syncObj) {
			return nativeHotspotCommunityMessageIsEnabled(nativeHandle);
		}
	}	
	
	/**
	 * A null SSID is passed to native as null bytes; the scan list and BSSID are passed through
	 * unchanged.
	 */
	public void hotspotLocationUpdate(double lat,
	    double lon, double alt, float acc,
	    String scanlist, final SSID cur_ssid, String cur_bssid) {
		synchronized (syncObj) {
			byte[] ssid = null;
		    if (cur_ssid != null)
			    ssid = cur_ssid.getBytes();
	
		    nativeHotspotLocationUpdate(nativeHandle, lat,
		        lon, alt, acc, scanlist,
		        ssid, cur_bssid);
		}
	}

	public int hotspotAccountExists(String email, String password) 
	{
		synchronized (syncObj) 
		{
			return nativeHotspotAccountExists(nativeHandle,email,password);
		}
	}
	
	public boolean hotspotAccountAddDevice()
	{
		synchronized (syncObj) 
		{
			return nativeHotspotAccountAddDevice(nativeHandle);
		}
	}
	
	public int hotspotAccountCreate(String email, String password, boolean locationCapturePrivacyEnabled) 
	{
		synchronized (syncObj) 
		{
			return nativeHotspotAccountCreate(nativeHandle,email,password, locationCapturePrivacyEnabled);
		}
	}
	
	public int hotspotAccountEdit(int prop) 
	{
		synchronized (syncObj) 
		{
			return nativeHotspotAccountEdit(nativeHandle, prop);
		}	
	}
	
	/**
	 * The SSID and BSSID are read on the calling thread, so the test targets the network connected
	 * at call time. The returned thread has already been started, so the caller can join it to
	 * wait. ALIVE_STARTED carries a start timestamp.
	 */
	public Thread hotspotTestNetwork(Context context)
	{
		hotspotLog(TAG, "testNetwork (this:" + this + ") (nativeHandle:" + nativeHandle + ")");
	
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		final SSID ssid = new SSID(wi);
		String bssid = null;
		if (wi.getBSSID() != null)
		{
			bssid = CoreUtils.stripBssid(wi.getBSSID());
		}
	
		final String bssidcpy = bssid;
		Thread t = new Thread() 
		{
			public void run() 
			{
				synchronized (syncObj) 
				{
					Intent intent = new Intent(ALIVE_STARTED);
					if(ssid.length() > 0)
						intent.putExtra("ssid", ssid.getString());
					if (bssidcpy != null)
						intent.putExtra("bssid", bssidcpy);
					intent.putExtra("starttime", System.currentTimeMillis());
					intent.setPackage(sContext.getPackageName());
					LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
					try 
					{
						// SSID bytes and BSSID are sent only as a pair. For example, a known SSID
						// with a null BSSID sends null for both, so the native side tests without
						// a specific network.
						byte[] hash = (ssid.length()>0&&bssidcpy!=null)?ssid.getBytes():null;
						String cpy = (bssidcpy != null && ssid.length() > 0)?bssidcpy:null;
						hotspotLog(TAG, "Calling test network for SSID: " + ssid + " BSSID: " + cpy);
						int rc = nativeHotspotTestNetwork(nativeHandle,hash, cpy);
						boolean alive = false;
						switch (rc)
						{
						// There is no break here, so the notice case processes notifications and
						// then falls through to be counted as alive.
						case DS_CONNECT_ALIVE_NOTICE:
							processNotifications();
						case DS_CONNECT_ALIVE:
							alive = true;
							break;
						default:
							alive = false;
							break;
						}
						if(alive)
							intent = new Intent(ALIVE);
						else
							intent = new Intent(NOT_ALIVE);
					
						// endtime is added only on the normal path; the Throwable path sends
						// NOT_ALIVE without it.
						intent.putExtra("endtime",System.currentTimeMillis());
					} catch (Throwable t)
					{
						hotspotLog(TAG, "Throwable in hotspotTestNetwork thread: " + t.toString());
						intent = new Intent(NOT_ALIVE);
					} finally {
						if(ssid.length() > 0)
						{
							intent.putExtra("ssid", ssid.getString());
							if (bssidcpy != null)
								intent.putExtra("bssid", bssidcpy);
						}
						hotspotLog(TAG,"test network intent broadcast = " + intent);
						intent.setPackage(sContext.getPackageName());
						LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
					}
				}
			}
		};
	
		t.start();
	    return t;
	}

	public boolean hotspotMapIsBroken() {
		return nativeHotspotMapIsBroken(nativeHandle);
	}

	/**
	 * Logs at ERROR level, which is at least INFO, so the message always reaches the native log
	 * and, when enabled, logcat as an error. static synchronized locks the Hotspot class object,
	 * not syncObj.
	 */
	static public synchronized void hotspotLog(String tagString, String logString) {
		hotspotLog(tagString, Log.ERROR, logString);
	}
    
	/**
	 * Logcat lines are prefixed "@<millis>: ", and unrecognized levels skip logcat. Only levels of
	 * Log.INFO or higher (INFO, WARN, ERROR, ASSERT) go to the native log. For example, tag
	 * "Hotspot", time 1000 and message "x" are written there as "Hotspot [1000] x".
	 */
	static public synchronized void hotspotLog(String tagString, int log_type, String logString)
	{
		long theTime = System.currentTimeMillis();
		if (loggingEnabled)
		{
		    switch (log_type)
		    {
		    case Log.VERBOSE:
				Log.v(tagString, "@"+theTime+": "+logString);
				break;
		    case Log.DEBUG:
				Log.d(tagString, "@"+theTime+": "+logString);
				break;
		    case Log.INFO:
				Log.i(tagString, "@"+theTime+": "+logString);
				break;
		    case Log.WARN:
				Log.w(tagString, "@"+theTime+": "+logString);
				break;
		    case Log.ERROR:
				Log.e(tagString, "@"+theTime+": "+logString);
				break;
		    case Log.ASSERT:
				Log.wtf(tagString, "@"+theTime+": "+logString);
				break;
		    default:
				break;
		    }
		}
	    String[] log_type_string = { " Any", " Any", " Verbose", " Debug", " Info", " Warn", " Error", " Assert" };
	    if(log_type >= Log.INFO) {
		    nativeHotspotLog( tagString+" ["+theTime+"]"+ " "+logString);
		 }
	}

   /**
    * Unlike hotspotLog, the native write here does not depend on a level: it happens on every
    * call, tagged with the descriptor count.
    */
   static public synchronized void hotspotLogExt(String tagString, String logString, int fd_count) {
       if (loggingEnabled) Log.e(tagString, "nfds=" + fd_count + ": " + logString);
       nativeHotspotLog( tagString + " [nfds=" + fd_count + "]: " + logString);
   }


	/**
	 * Static and handle-free, so it can be called before any instance exists.
	 */
	public static String hotspotWPAPSK(String ssid, String password) {
		return nativeHotspotWPAPSK(ssid,password);
	}
	
	/**
	 * Renders the full stack trace into one string and logs it through the ERROR-level overload,
	 * so it always reaches the native log.
	 */
	static public void hotspotLogStackTrace(String tagString, Exception e) {
	    StringWriter writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter( writer );
	    e.printStackTrace( printWriter );
	    hotspotLog( tagString, "Trace: " + writer.toString() );
	}
	
	static public void hotspotLogStackTrace(String tagString, Throwable t) {
	    StringWriter writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter( writer );
	    t.printStackTrace( printWriter );
	    hotspotLog( tagString, "Trace: " + writer.toString() );
	}	

	/**
	 * Optionally store personal credentials locally.
	 */
	static final String LOCAL_CRED_USERNAME_STORAGE_PREFIX = "%03u";  /* Placeholder username passed to the native library instead of the real one. */
	static final String LOCAL_CRED_PASSWORD_STORAGE_PREFIX = "%03p";  /* Placeholder password passed to the native library instead of the real one. */

	/**
	 * Stores the real username and password in HotspotScriptStore under the numeric credential
	 * name.
	 */
	private void saveCredentials(int credential_name,String username,String password) {
		HotspotScriptStore store = new HotspotScriptStore(sContext);
		store.credStoreCredSet(username, password, credential_name);
	}
	
	private void deleteCredentials(int credential_name) {
		HotspotScriptStore store = new HotspotScriptStore(sContext);
		store.credStoreCredDelete(credential_name);
	}

	/**
	 * When storePersonalCredsLocally is set, the real values are saved locally and native receives
	 * placeholders built from the credential name. For example, credential 7 becomes username
	 * "%03u7" and password "%03p7". The local save happens first, so a native failure still leaves
	 * the real values stored locally.
	 */
	public boolean hotspotCredentialAdd(int credential_name,String username,String password) {
		synchronized (syncObj) {

			if (mCoreConfiguration.storePersonalCredsLocally) {
				saveCredentials(credential_name, username, password);

				// Rewrite credentials...
				username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + credential_name;
				password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + credential_name;
			}

			return nativeHotspotCredentialAdd(nativeHandle, credential_name, username, password);
		}
	}
	
	/**
	 * With local storage enabled, the local copy is removed before the native delete, whatever the
	 * native result.
	 */
	public boolean hotspotCredentialDelete(int credential_name) {
		synchronized (syncObj) {
			if (mCoreConfiguration.storePersonalCredsLocally) {
				deleteCredentials(credential_name);
			}
			
			return nativeHotspotCredentialDelete(nativeHandle, credential_name);
		}
	}	
	
	/**
	 * Follows the same local-save and placeholder rewrite as hotspotCredentialAdd, so native never
	 * receives real values while the flag is set.
	 */
	public boolean hotspotCredentialEdit(int credential_name,String username,String password) {
		synchronized (syncObj) {
			if (mCoreConfiguration.storePersonalCredsLocally) {
				saveCredentials(credential_name, username, password);

				// Rewrite credentials...
				username = LOCAL_CRED_USERNAME_STORAGE_PREFIX + credential_name;
				password = LOCAL_CRED_PASSWORD_STORAGE_PREFIX + credential_name;
			}
			
			return nativeHotspotCredentialEdit(nativeHandle, credential_name, username, password);
		}
	}
	
	public void hotspotSetRegistration(int state) {
		synchronized (syncObj) {			
			nativeHotspotSetRegistration(nativeHandle, state);
		}
	}
	
	/**
	 * This and the two methods below call native without taking syncObj.
	 */
	public String hotspotGetTC(byte[] ssid, String bssid)
	{
		return nativeHotspotGetTC(nativeHandle, ssid, bssid);
	}
	
	public boolean hotspotAcceptTC(byte[] ssid, String bssid)
	{	
		return nativeHotspotAcceptTC(nativeHandle, ssid, bssid);
	}
	
	public String hotspotGetPostLoginMessage(byte[] ssid, String bssid)
	{	
		return nativeHotspotGetPostLoginMessage(nativeHandle, ssid, bssid);
	}
	
	/**
	 * Joins values as "[a,b,...]"; for example {1.5, 2.0} gives "[1.5,2.0]". An empty array gives
	 * just "]", because the opening bracket is only appended together with the first element.
	 */
	private String €TEST€_doubleArrayToString(double[] values) {
		StringBuilder btsb = new StringBuilder("");
		char delim = '[';
		Double btd = 0D;
		for (double dou : values) {
			btd = dou;
			btsb.append(delim).append(btd);
			delim = ',';
		}
		
		btsb.append(']');
		return btsb.toString();
	}
	
	/**
	 * The loss factor is exp(-(lost^3)/(npings/2)^2). It multiplies max(1 - stddev/avg, 0), which
	 * drops as variation grows. For example, 10 pings with 8 successes give exp(-8/25), about
	 * 0.726. 10 of 10 give 1, so the score equals the inverted variation term. Zero pings or a
	 * zero average produce NaN.
	 */
	private double €TEST€_calculateCongestionScore(int npings, int nsuccess, double pings_stddev, double pings_avg) {
		double sig = npings/2.0;
		double mu = sig * sig;
		double power = -(Math.pow((npings - nsuccess), 3))/mu;
		double lossfactor = Math.exp(power);
		hotspotLog(TAG, "lossfactor=" + lossfactor);
		
		// Higher variation is worse. So invert.
		double invertedCoefficientOfVariation = Math.max((1.0 - (pings_stddev/pings_avg)), 0);
		hotspotLog(TAG, "invertion of coefficient of variation =" + invertedCoefficientOfVariation);

		double prCongestion = lossfactor * invertedCoefficientOfVariation;
		return prCongestion;
	}
	
	/**
	 * Fixed sample for the no-pings case: empty sample arrays, zero averages and zero congestion,
	 * while the ping count stays 10.
	 */
	private EchoResults €TEST€_createNoPings() {
		double[] prSmallArray = new double[0];												
		double[] prBigArray = new double[0];
		double pingAvg = 0;
		double pingStdev = 0;
		int numPings = 10;
		double congestion = 0.0;							
		double mlByte = 0.0;
		double timeStd = 1.0;
		EchoResults echoResults = new EchoResults(numPings, congestion, mlByte, timeStd);
		pingAvg = 0;
		pingStdev = 0;
		echoResults.setBigPings(pingAvg, pingStdev, prBigArray);
		
		pingAvg = 0;
		pingStdev = 0;	
		echoResults.setSmallPings(pingAvg, pingStdev, prSmallArray);
			
		hotspotLog(TAG, "Bandwidth bad ");
		return echoResults;
	}

	/**
	 * Fixed poor-bandwidth sample with all 10 pings successful. Congestion comes out near 1 -
	 * 161.30/230.83, about 0.301.
	 */
	private EchoResults €TEST€_createPoorPings() {
		double[] prSmallArray = new double[] { 	296.262, 234.375, 196.521, 521.642, 
								521.224, 196.901, 85.722, 85.004, 
								84.986, 85.681 };												
		double[] prBigArray = new double[] {	309.928, 86.738, 200.134, 200.214, 
								198.125, 199.463, 199.619, 87.335, 
								86.08, 90.883 };			
		double pingAvg = 0;																						
		double pingStdev = 0;
		int numPings = 10;
		int numSuccessfulPings = 10;
		double congestion = €TEST€_calculateCongestionScore(numPings, numSuccessfulPings, 161.30181375161288, 230.8318);							
		double mlByte = 374744.4319432851;
		double timeStd = 0.524391112287491;
		EchoResults echoResults = new EchoResults(numPings, congestion, mlByte, timeStd);
		pingAvg = 165.85189999999997;
		pingStdev = 71.29741910679516;
		echoResults.setBigPings(pingAvg, pingStdev, prBigArray);
		
		pingAvg = 230.8318;
		pingStdev = 161.30181375161288;	
		echoResults.setSmallPings(pingAvg, pingStdev, prSmallArray);
			
		hotspotLog(TAG, "Bandwidth poor ");
		return echoResults;
	}
	
	/**
	 * Fixed good-bandwidth sample. Congestion comes out near 1 - 0.0899/0.1718, about 0.477.
	 */
	private EchoResults €TEST€_createGreatPings() {
		double[] prSmallArray = new double[] { 	0.262, 0.275, 0.121, 0.142, 0.224,
							0.101, 0.122, 0.004, 0.186, 0.281};												
		double[] prBigArray = new double[] { 	30.928, 86.738, 20.134, 20.214, 
								19.125, 19.463, 19.619, 87.335, 
								86.08, 90.883 };			

		double pingAvg = 0;	
		double pingStdev = 0;
		int numPings = 10;
		int numSuccessfulPings = 10;
		double congestion = €TEST€_calculateCongestionScore(numPings, numSuccessfulPings, 0.08991082, 0.1718);												
		double mlByte = 374744.4319432851;
		double timeStd = 0.524391112287491;
		EchoResults echoResults = new EchoResults(numPings, congestion, mlByte, timeStd);
		pingAvg = 48.0519;
		pingStdev = 34.3681411143;																		
		echoResults.setBigPings(pingAvg, pingStdev, prBigArray);
		
		pingAvg = 0.1718;
		pingStdev = 0.08991082;
		echoResults.setSmallPings(pingAvg, pingStdev, prSmallArray);
			
		hotspotLog(TAG, "Bandwidth good ");
		return echoResults;
	}
	
	/**
	 * Runs the native ping test on the caller's thread without syncObj and returns its EchoResults
	 * as is.
	 */
	public EchoResults hotspotPingTest(String ipaddress, int count, int timeout, boolean bandwidth, int networkId)
    {	
		hotspotLog(TAG, "Invoking native Ping Test function for " + count + " pings, timeout "
				+ timeout + ", bandwidth " + bandwidth);
		return nativeHotspotPingTest(nativeHandle, ipaddress, count, timeout, bandwidth, networkId);
    }

	/**
	 * Pure pass-through of the weights and measurements to the native score; nothing is clamped on
	 * this side.
	 */
	public double hotspotGetQosScore(double pingAvg, double pingsWeight, double linkspeed, double linkspeedMAX, double linkspeedWeight)
    {    	
    	double ret = nativeHotspotGetQosScore(nativeHandle, pingAvg, pingsWeight, linkspeed, linkspeedMAX, linkspeedWeight);
    	return ret;
    }
	
	public double hotspotGetQosScoreV2(double pingAvg, double linkspeedScore)
    {
    	return nativeHotspotGetQosScoreV2(nativeHandle, pingAvg, linkspeedScore );
    }
	
	public double hotspotGetQosLinkScore(int dutScore)
    {
    	return nativeHotspotGetQosLinkScore(nativeHandle, dutScore);
    }
	
	/**
	 * Runs synchronously on the caller's thread under syncObj. The native result code is
	 * discarded, and any Throwable is logged, not thrown. SSID and BSSID are paired as in
	 * hotspotTestNetwork.
	 */
	public void hotspotQoSReport(Context context, String payload)
	{
		hotspotLog(TAG, "hotspotQoSReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");
	
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		SSID ssid = new SSID(wi);
		String bssid = null;
		if (wi.getBSSID() != null)
		{
			bssid = CoreUtils.stripBssid(wi.getBSSID());
		}
	
		synchronized (syncObj) 
		{
			try 
			{				
				byte[] hash = (ssid.length()>0&&bssid!=null)?ssid.getBytes():null;
				String cpy = (bssid != null && ssid.length() > 0)?bssid:null;
				hotspotLog(TAG, "Calling QoSReport for payload: " + payload);
				nativeHotspotQoSReport(nativeHandle, hash, cpy, payload);
			} catch (Throwable t)
			{
				hotspotLog(TAG, "Throwable in hotspotQoSReport thread: " + t.toString());
			}
		}
	}
	
	/**
	 * Returns the native code at once. On ALIVE_NOTICE the notifications are handled on a new
	 * thread, which blocks in doConfigUpdate until this method releases syncObj.
	 */
	public int hotspotAggregateReport(final Context context, final boolean reportTrafficStats)
	{
		synchronized (syncObj) {
			hotspotLog(TAG, "hotspotAggregateReport (this:" + this + ") (nativeHandle:" + nativeHandle + ")");
			int rc = nativeHotspotAggregateReport(nativeHandle, reportTrafficStats);
			if ( rc == DS_CONNECT_ALIVE_NOTICE) {
				Thread t = new Thread() {
					public void run() {
						processNotifications();
					}
				};
				t.start();
			}
			return rc;
		}
	}
	
	/**
	 * Averages above 10000 or below 0 are reported as 0; for example 12000 and -1 both become 0,
	 * while 10000 is returned unchanged.
	 */
	public double hotspotGetPingAvg()
	{
		double pingAvg = nativeHotspotGetPingAvg(nativeHandle);
		if( pingAvg > 10000 || pingAvg < 0 ) {
			hotspotLog(TAG, "Ping Avg was a bit large .... " + pingAvg);
			pingAvg = 0;
		}
		return pingAvg;
	}
	
	public double hotspotGetPingStddev()
	{
		return nativeHotspotGetPingStddev(nativeHandle);
	}
	
	public int hotspotGetPingNpings()
	{
		return nativeHotspotGetPingNpings(nativeHandle);
	}
	
	public int hotspotGetPingNsuccess()
	{
		return nativeHotspotGetPingNsuccess(nativeHandle);
	}

	/**
	 * Synchronous forced re-registration that returns the raw state code; unlike hotspotRegister
	 * it sends no broadcast.
	 */
	public int hotspotReRegisterDevice() 
	{
		synchronized (syncObj) 
		{	           
           return nativeHotspotRegisterDevice(nativeHandle, true);
		}
	}

	public void hotspotDisconnect(boolean doStop)
	{
		synchronized (syncObj) {
            nativeHotspotDisconnect(nativeHandle, doStop);
		}
	}
	
	public void hotspotDeinit()
	{
		synchronized (syncObj) {
			nativeHotspotDeinit(nativeHandle);
		}
	}

	/**
	 * Writes the value into the current configuration object, which may be the caller's own, and
	 * then into native, without taking syncObj.
	 */
	public void hotspotSetMaxGreyShade(final int maxGreyShade) {		
		mCoreConfiguration.maxGreyShade = maxGreyShade;
		nativeSetMaxGreyShade(nativeHandle, maxGreyShade);
	}

	public void hotspotSetPassiveMode(final boolean passive) {
		hotspotLog(TAG, "Setting passive mode = " + passive);
		hotspotLog(TAG, String.format("handle = %x", nativeHandle));

		nativeSetPassiveMode(nativeHandle, passive);
	}
	
	/**
	 * Log upload policy. ON_CLIENT_ERROR, the CoreConfiguration default, uploads only when forced
	 * or when the preference flag is set; ALWAYS uploads on every check.
	 */
	public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR = 1;
	public static final int HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ALWAYS = 2;

	/**
	 * commit writes synchronously, so requireUploadLogToServer sees the new value right after this
	 * returns.
	 */
	public static void setRequireUploadLogToServer(Context c, boolean value) {
		SharedPreferences prefs = c.getSharedPreferences(SETTINGS_BUNDLE, 0);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean(SETTINGS_UPLOAD_LOGS_SERVER, value);
		prefedit.commit();
	}

	public static boolean requireUploadLogToServer(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(SETTINGS_BUNDLE, 0);
		return prefs.getBoolean(SETTINGS_UPLOAD_LOGS_SERVER, false);
	}

	public boolean hotspotAccountAddVpn(String email, String password) {
		synchronized (syncObj) {
			return nativeHotspotAccountAddVpn(nativeHandle, email, password);
		}
	}

	public String hotspotGetUserCode() {
		synchronized (syncObj) {
			return nativeHotspotGetUserCode(nativeHandle);
		}		
	}

	// Packs an IPv4 address into an int with the first octet in the low byte
	private int ipAddress(InetAddress addr)
	{
		byte[] octets = addr.getAddress();
		int ip = 0;
		for (int i=3;i >= 0;i--)
			ip = (ip<<8) + ((int)octets[i] & 0xff);
		return ip;
	}
	
	/**
	 * A null list sends (0, 0) to native. An empty list only logs and returns false without a
	 * native call. One server sends (first, 0). Longer lists send the first two, although every
	 * entry is converted and logged.
	 */
	public boolean hotspotSetDnsServers(List<InetAddress> dns)
	{	
		boolean rc = false;
		if (dns != null)
		{
			hotspotLog(TAG, dns.size() + " DNS servers provided");
			int num = dns.size();
			int[] servers = new int[num];
			
			if (num == 0)
			{
				hotspotLog(TAG, "Empty DNS server list");
			}
			else
			{
				int idx = 0;
				for (InetAddress addr : dns)
				{
					servers[idx] = ipAddress(addr);
					hotspotLog(TAG, "DNS server: " + addr.toString() + " (" + servers[idx] + ")");
					idx++;
				}
				if (num == 1)
				{
					rc = nativeHotspotSetDnsServers(servers[0], 0);
				}
				else
				{
					rc = nativeHotspotSetDnsServers(servers[0], servers[1]);
				}
			}
		}
		else
		{	
			rc = nativeHotspotSetDnsServers(0,0);
		}
		
		return rc;
	}

	/**
	 * Sets the flag that processNotifications checks before broadcasting a re-registration
	 * request.
	 */
	private void doNotAutoRegister(boolean b) {
		mDoNotRegister = b;	
	}

	/**
	 * Static, and relies on the context from the last constructor. It returns UNKNOWN when there
	 * is no context, no WifiManager, no connection info, or no matching scan result. It returns
	 * DISCONNECTED when isWifiConnected rejects the connection. Otherwise the first scan result
	 * with the same SSID and BSSID decides SECURE or UNSECURE.
	 */
	public static int getLinkSecurity()
	{
		int wifiMode = UNKNOWN;
		if (sContext != null)
			{
				WifiManager wm =(WifiManager)sContext.getSystemService(Context.WIFI_SERVICE);

				if (wm != null)
				{
					WifiInfo inf = wm.getConnectionInfo();
					if (inf != null)
					{
						if (isWifiConnected(inf))
						{
							String bssid;
							SSID ssid = new SSID(inf);
							bssid = inf.getBSSID();

							List<ScanResult> scanList = wm.getScanResults();
							if (scanList != null)
							{
								for (ScanResult sr : scanList)
								{
									String s = CoreUtils.hexString(sr.SSID);
									String b = sr.BSSID;
									
									// The scan SSID is converted with CoreUtils.hexString before
									// comparing, and the connected BSSID is compared unstripped
									// against the scan BSSID.
									if (s.equals(ssid.getString()) && b.equals(bssid))
									{
										wifiMode = (CoreUtils.hasSecureCapabilities(sr.capabilities)) ? SECURE : UNSECURE;
										break;
									}
								}
							}
						}
						else
						{
							wifiMode = DISCONNECTED;
						}
					}
				}
			}
		return wifiMode;
	}

	
	/**
	 * Requires supplicant state COMPLETED, a non-null BSSID and SSID, a non-zero IP, and a
	 * stripped BSSID other than twelve zeros. On Lollipop and later that is enough; on older
	 * releases the active network must also be Wi-Fi. Any exception is logged and yields false.
	 */
	private static boolean isWifiConnected(WifiInfo wi) {
		boolean connected = false;
		
		if (wi != null)
		{
			try
			{
				if (wi.getSupplicantState() == SupplicantState.COMPLETED && wi.getBSSID() != null && wi.getSSID() != null
				    && wi.getIpAddress() != 0 && !CoreUtils.stripBssid(wi.getBSSID()).equals("000000000000"))
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
					{
						connected = true;
					} 
					else 
					{
						ConnectivityManager cm = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo ni = cm.getActiveNetworkInfo();
						if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI)
						{
							connected = true;
						}
					}
			 }
		 } 
		 catch (Exception e)
		 {
			 hotspotLog(TAG, "isWifiConnected: exception " + e);
		 }
		}
		return connected;
	}
	
	/**
	 * Value holder for one network. mSsid holds the hex form given to setHexSsid, and getSsid
	 * decodes it with CoreUtils.unhexString.
	 */
	public static class WiFiNetwork {
	    String mSsid;
	    String mBssid;
	    int mSecure;
	    int mStatus;
	    int mProviderId;

	    @Override
		public String toString() {
	    	String result = "ssid=" + mSsid;

	    	result += " bssid=" + mBssid;
	    	// Codes outside the known sets print as OTHER or UNKNOWN; for example security 3 gives
	    	// "secure=OTHER" and status 0 gives "status=UNKNOWN".
	    	switch (mSecure) {
	    	case WIFI_NETWORK_SECURITY_OPEN: result += " secure=OPEN"; break;
	    	case WIFI_NETWORK_SECURITY_WEP: result += " secure=WEP"; break;
	    	case WIFI_NETWORK_SECURITY_WPA: result += " secure=WPA"; break;
	    	default: result += " secure=OTHER"; break;
	    	}
	    	switch (mStatus) {
	    	case WIFI_NETWORK_CONNECT_AVAIL: result += " status=AVAIL"; break;
	    	case WIFI_NETWORK_CONNECT_PORTAL: result += " status=PORTAL"; break;
	    	case WIFI_NETWORK_CONNECT_WITH_TERMS: result += " status=WITH_TERMS"; break;
	    	case WIFI_NETWORK_CONNECT_UNAVAIL: result += " status=UNAVAIL"; break;
	    	default: result += " status=UNKNOWN"; break;
	    	}
	    	result += " providerId=" + mProviderId;

	    	return result;
	    }
	    
	    public void setHexSsid(String ssid) { mSsid = ssid; }
	    public void setBssid(String bssid) { mBssid = bssid; }
	    public void setSecure(int secure) { mSecure = secure; }
	    public void setStatus(int status) { mStatus = status; }
	    public void setProviderId(int providerId) { mProviderId = providerId; }
	    
	    public String getHexSsid() { return mSsid; }
	    public String getSsid() { return CoreUtils.unhexString(mSsid); }
	    public String getBssid() { return mBssid; }
	    public int getSecure() { return mSecure; }
	    public int getStatus() { return mStatus; }
	};

	/**
	 * Public mutable fields shared by reference with Hotspot, so hotspotSetMaxGreyShade also
	 * changes the caller's object. maxGreyShade defaults to -1, and logUploadMode defaults to
	 * ON_CLIENT_ERROR.
	 */
	public static class CoreConfiguration {	
		public String webApi;				
		public boolean storePersonalCredsLocally;
		public int maxGreyShade = -1;
		public String simLockCarrierCodes = null;
		public int logUploadMode = HOTSPOT_UPLOAD_LOGS_SERVER_MODE_ON_CLIENT_ERROR;
		public boolean loggingEnabled = false;
		}
	
	/**
	 * Any field may be null and is then passed to native as null. The constructor writes a derived
	 * deviceId back into this object when the caller left it null.
	 */
	public static class DeviceIdentifiers {
        public String imei = null;
		public String meid = null;
		public String iccid = null;
		public String wifiMac = null;
		public String deviceId = null;
		public String operatorName = null;
	}
}
