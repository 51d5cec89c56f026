package com.ixvirio.popwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.popwifi.dialogs.HNDDialog;

/**
 * intent receiver
 * initiated with broadcast from hotspot service
 */
public class IntentReceiver extends BroadcastReceiver {
    private static final String TAG = "Popwifi/IntentReceiver";

    /*
     * this is initiated from the HotspotService to trigger the oft-seen hotspot flow
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        PWLog.i(TAG, "IntentReceiver onReceive called");

        // Only the oft-seen hotspot flow action is handled; any other action is logged above and
        // ignored. The intent is passed to the dialog unchanged.
        if (intent.getAction().equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow")) {
            PWLog.i(TAG, "Received a request for a home network detection dialog");
            HNDDialog.createDialog(context, intent);
        }
    }
}
