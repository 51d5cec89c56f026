/*
 * Filters notifications from the Hotspot service before display: the base class decides first,
 * then the post-login notification is retargeted to open the main activity, ongoing notifications
 * are dropped, and all others pass unchanged.
 */
package com.ixvirio.popwifi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.service.HotspotNotificationData;
import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotNotificationReceiver;

/**
 * Receiver for notifications from Hotspot; most notifications will be displayed as provided by the
 * Hotspot service.
 */
public class NotificationReceiver extends HotspotNotificationReceiver {
	private static final String TAG = "Popwifi/NotificationReceiver";

	/**
	 * Prevent display of certain notifications.
	 */
	@Override
	protected boolean allowDisplay(Context context, HotspotNotificationData notificationData) {
		// A notification the base class rejects stays rejected; the branches below can only
		// reroute or further suppress.
		boolean allowed = super.allowDisplay(context, notificationData);
		
		if (allowed) {
			if (notificationData.mNotificationId == HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID) {
				// Launch the main activity with the notification's URL.
				PWLog.i(TAG, "Updating pending intent to launch inside the app");
				Intent action = new Intent(PopwifiMain.ACTION_SHOW_NOTIFICATION, null, context, PopwifiMain.class);
				// Request code 0 is used without a URL; otherwise the URL's hash gives each
				// distinct URL its own PendingIntent, while FLAG_UPDATE_CURRENT refreshes the
				// extras of one with the same code, e.g. two posts of the same URL share one.
				int requestCode = 0;
				if (notificationData.mUrl != null) {
					action.putExtra("url", notificationData.mUrl);
					// SINGLE_TOP with CLEAR_TOP reuses an existing main activity at the top of its
					// stack instead of stacking a new copy; these flags are set only when a URL is
					// present.
					action.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP 
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					requestCode = notificationData.mUrl.hashCode();
					PWLog.i(TAG, "Intent URL set to: " + notificationData.mUrl);
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
																		requestCode,
																		action,
																		PendingIntent.FLAG_UPDATE_CURRENT);
				notificationData.mPendingIntent = pendingIntent;
				// Auto-cancel is turned off for the rerouted post-login notification.
				notificationData.mAutoCancel = false;
			} else if (notificationData.mOngoing) {
				// Suppress "ongoing" notifications.
				PWLog.i(TAG, "Blocking an ongoing notification: " + notificationData.mMsg);
				
				allowed = false;
			} else {
				PWLog.i(TAG, "Allowing notification, unchanged: " + notificationData.mMsg);
			}
		}
		
		return allowed;
	}
}
