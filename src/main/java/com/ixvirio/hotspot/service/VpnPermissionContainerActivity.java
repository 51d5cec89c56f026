/*
 * Shows the system's VPN consent dialog while VpnControllerPwf marks consent as pending, then
 * passes the outcome back to VpnControllerPwf.vpnPermissionResult, which clears the pending flag
 * and connects when consent was given. doDisplay tells callers whether the screen is needed. If
 * consent already exists, onCreate reports success straight away without showing any dialog.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Holds the system's VPN consent dialog and reports its result to VpnControllerPwf.
 */
public class VpnPermissionContainerActivity extends Activity {

    private static final String TAG = "VpnPermissionContainerActivity";
    private static final int REQUEST_VPN_PERMISSION = 1;

    /**
     * True when the controller waits for VPN consent and the user has not given it yet.
     */
    public static boolean doDisplay(Context context) {
        return VpnControllerPwf.isPermissionPending(context) && VpnService.prepare(context) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already started the consent request, and its result still comes
        // through onActivityResult, so asking again would show the dialog twice.
        if (savedInstanceState != null) {
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(REQUEST_VPN_PERMISSION, RESULT_OK, null);
        } else {
            Hotspot.hotspotLog(TAG, "VPN: asking for consent");
            startActivityForResult(consent, REQUEST_VPN_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN_PERMISSION) {
            VpnControllerPwf.vpnPermissionResult(this, resultCode == RESULT_OK);
            finish();
        }
    }
}
