package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service
{
    private static Context mContext = null;

    private Hotspot mHotspot = null;
    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private HotspotScheduler mHotspotScheduler = null;
    private HotspotRadioControl mHotspotRadioControl = null;

    private WiFiManager mWm = null;

    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
    private NetworkInfo mNetworkStateChangeInfo;
    private HotspotNetworkCallback mNetworkCallback;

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

}
