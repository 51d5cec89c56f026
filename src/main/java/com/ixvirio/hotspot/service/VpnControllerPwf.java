package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;
import com.ixvirio.vpnserver.VpnServer;

import java.util.ArrayList;

/**
 * SafetyNet VPN controller.
 *
 * Keeps the VPN account HotspotService registers, connects to the VPN server on the
 * networks the safetynet-ssids policy allows, shows the progress notifications, and asks
 * for the user's VPN consent through VpnPermissionContainerActivity (shown by
 * ScreenReceiver when the screen comes on).
 */
public class VpnControllerPwf {

    private static final String TAG = "VpnControllerPwf";

    private static final String PREFS = "hotspotservice";
    private static final String KEY_USERNAME = "com.ixvirio.hotspot.hotspotservice.VPN_USERNAME";
    private static final String KEY_PASSWORD = "com.ixvirio.hotspot.hotspotservice.VPN_PASSWORD";
    private static final String KEY_PERMISSION_PENDING =
            "com.ixvirio.hotspot.hotspotservice.VPN_PERMISSION_PENDING";

    private static final long PROGRESS_NOTIFICATION_TIMEOUT = 5000L;

    private final Context mContext;
    private ScreenReceiver mScreenReceiver = null;
    private String mSession = null;

    public VpnControllerPwf(Context context) {
        mContext = context;
    }

    /**
     * Listens for the screen coming on, when the VPN consent screen can be shown.
     */
    public void vpnCreate() {
        if (mScreenReceiver == null) {
            mScreenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            mContext.registerReceiver(mScreenReceiver, filter);
        }
        Hotspot.hotspotLog(TAG, "VPN: controller created");
    }

    /**
     * Keeps the account and registers it with the VPN server.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized void vpnInitialiseAndRegister(String user, String password) {
        SharedPreferences.Editor spe = prefs(mContext).edit();
        spe.putString(KEY_USERNAME, user);
        spe.putString(KEY_PASSWORD, password);
        spe.commit();

        boolean registered = VpnServer.register(user, password);
        Hotspot.hotspotLog(TAG, "VPN: register " + user + " result=" + registered);
    }

    /**
     * Connects to the VPN server when the current network is allowed and the user
     * has given VPN consent; otherwise the consent screen is left pending.
     */
    public synchronized void vpnInitialiseAndConnect() {
        if (mSession != null) {
            Hotspot.hotspotLog(TAG, "VPN: already connected");
            return;
        }
        if (!isNetworkAllowed()) {
            return;
        }
        if (VpnService.prepare(mContext) != null) {
            Hotspot.hotspotLog(TAG, "VPN: no VPN consent yet, consent screen pending");
            setPermissionPending(mContext, true);
            return;
        }

        HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
        hnm.displayVPNProgressNotification(ResourceHelper.getString(mContext, "notif_vpn_connecting"));

        SharedPreferences sp = prefs(mContext);
        mSession = VpnServer.connect(sp.getString(KEY_USERNAME, null), sp.getString(KEY_PASSWORD, null));
        Hotspot.hotspotLog(TAG, "VPN: connect session=" + mSession);

        if (mSession != null) {
            hnm.displayVPNProgressNotification(ResourceHelper.getString(mContext, "notif_vpn_connected"));
        } else {
            hnm.displayVPNProgressNotification(ResourceHelper.getString(mContext, "notif_vpn_connection_failed"));
        }
        hnm.cancelNotificationAfterTimeout(HotspotNotificationManager.VPN_PROGRESS_NOTIFICATION_ID,
                PROGRESS_NOTIFICATION_TIMEOUT);
    }

    /**
     * Ends the VPN session, if any.
     */
    public synchronized void vpnDisconnect() {
        if (mSession != null) {
            Hotspot.hotspotLog(TAG, "VPN: disconnect session=" + mSession);
            VpnServer.disconnect(mSession);
            mSession = null;
        }
    }

    /**
     * Ends the session and stops listening for the screen.
     */
    public void endVpnService() {
        vpnDisconnect();
        if (mScreenReceiver != null) {
            mContext.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        Hotspot.hotspotLog(TAG, "VPN: controller ended");
    }

    /**
     * The current WiFi network is allowed unless its SSID is in the safetynet-ssids
     * deny-list, or the active-list is not empty and does not hold it.
     */
    private boolean isNetworkAllowed() {
        WifiInfo wi = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (!CoreUtils.isWifiConnected(mContext, wi, true)) {
            Hotspot.hotspotLog(TAG, "VPN: not connected to WiFi");
            return false;
        }
        String ssid = new SSID(wi).getReadableSsid();

        HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
        ArrayList<String> deny = policy.getArrayOfStringsFromDict(HotspotPolicy.KEY_SAFETYNET_SSIDS,
                HotspotPolicy.KEY_SAFETYNET_DENY_LIST);
        ArrayList<String> active = policy.getArrayOfStringsFromDict(HotspotPolicy.KEY_SAFETYNET_SSIDS,
                HotspotPolicy.KEY_SAFETYNET_ACTIVE_LIST);

        boolean allowed = !deny.contains(ssid) && (active.isEmpty() || active.contains(ssid));
        Hotspot.hotspotLog(TAG, "VPN: network " + ssid + " allowed=" + allowed);
        return allowed;
    }

    /**
     * Result of the consent screen: connects now when consent was given.
     */
    static void vpnPermissionResult(Context context, boolean granted) {
        Hotspot.hotspotLog(TAG, "VPN: consent granted=" + granted);
        setPermissionPending(context, false);

        HotspotService svc = HotspotService.getInstance();
        if (granted && svc != null && svc.getVpnPwfController() != null) {
            svc.getVpnPwfController().vpnInitialiseAndConnect();
        }
    }

    static boolean isPermissionPending(Context context) {
        return prefs(context).getBoolean(KEY_PERMISSION_PENDING, false);
    }

    @SuppressLint("CommitPrefEdits")
    private static void setPermissionPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_PENDING, pending).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
