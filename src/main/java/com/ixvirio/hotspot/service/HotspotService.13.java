package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.wifi.WifiInfo;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HotspotService manages the persistent state variables that need to be
 * long lived across connections. It also provides some methods to
 * perform actions with this state. 
 */
public class HotspotService extends Service {
    /** The static Context of the current service. */
    private static Context mContext = null; 

    private static int mCurrentStatus = -1;

    private Hotspot mHotspot = null;

    private VpnControllerPwf mVpnControllerPwf = null;

    private AtomicBoolean mLocationAvail = new AtomicBoolean(false);

    private WiFiManager mWm = null;

    private Location mLastFix = null;

    private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);

    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

    private int EWFN_CPID;

    private HotspotSessionReporter mSessionReporter;

    private boolean mEvalModeAvailable = false;
    private HotspotPolicy mHotspotPolicy = null;

    private Geocoder mGeocoder = null;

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

    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    private boolean mRegistrationResultPending = false;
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
}
