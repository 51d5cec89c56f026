package com.ixvirio.hotspot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen broadcasts and launches the VpnPermissionContainerActivity
 * when it should be displayed.
 *
 */
class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every screen broadcast. The activity is started only when doDisplay reports
        // true.
        if (VpnPermissionContainerActivity.doDisplay(context)) {
            Intent permissionActivityIntent = new Intent(context,
                    VpnPermissionContainerActivity.class);

            //starting an activity from broadcast receiver, must set the flag
            permissionActivityIntent
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // SINGLE_TOP stops repeated broadcasts from stacking copies when the activity is
            // already on top.
            context.startActivity(permissionActivityIntent);
        }
    }
}
