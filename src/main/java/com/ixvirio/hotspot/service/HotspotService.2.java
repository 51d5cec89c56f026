package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
    private static Context mContext = null;    
    private int EWFN_CPID;
    private HotspotBroadcastReceiver mBroadcastReceiver;
    private Hotspot mHotspot = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private AtomicInteger mStartId = new AtomicInteger(0);

    private HotspotPolicy mHotspotPolicy = null;
    
    HotspotMQueue mMq = null;

    private boolean mServiceLooperRun = true;
    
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
                                                              (int)0);
        config.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
        config.loggingEnabled = ResourceHelper.getBoolean(this,"LOGGING");
        config.webApi = ResourceHelper.getString(this,"WEBAPI");
        config.storePersonalCredsLocally = ResourceHelper.getBoolean(this,
                              "store_personal_creds_locally");
        return config;
    }
  
}
