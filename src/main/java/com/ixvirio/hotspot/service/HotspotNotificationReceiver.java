/*
 * Receives display and clear broadcasts for notifications. The action string picks the path, the
 * intent is unpacked into HotspotNotificationData, and its id is posted to or cancelled on the
 * system NotificationManager. Both paths skip an id of -1 and first consult an overridable allow
 * check; the display check reads the service's HotspotPolicy keyed by notification id. Any
 * Throwable raised while handling is logged instead of propagating out of onReceive.
 */
package com.ixvirio.hotspot.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

public class HotspotNotificationReceiver extends BroadcastReceiver {

  private static final String TAG = "OffloaderIntentReceiver";

  /**********************************************************************
   * Overridden broadcast receiver methods
   **********************************************************************/
  
  @Override
  public void onReceive(Context context, Intent intent){
    try {
      String action = intent.getAction();
      // Actions other than the two known strings fall through and are ignored without logging.
      if(action == null) {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a null action");
      } else if(action.equals("com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION")) {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a notification display");
        processDisplay(context, new HotspotNotificationData(intent));
      } else if(action.equals("com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION")) {
        Hotspot.hotspotLog(TAG, Log.INFO, "Received a notification clear");
        processClear(context, new HotspotNotificationData(intent));
      }
    } catch(Throwable t) {
      // Catching Throwable also covers errors from unpacking extras or building the notification.
      Hotspot.hotspotLogStackTrace(TAG, t);
    }
  }

  /**********************************************************************
   * Protected/private methods
   **********************************************************************/

  /**
   * Allow this clear to occur?
   */
  protected boolean allowClear(Context context, HotspotNotificationData notificationData) {
    // Subclasses can override this to veto clears; the base class permits every clear.
    return true;
  }

  /**
   * Clear notifications
   */
  protected void processClear(Context context, HotspotNotificationData notificationData) {
    // Ensure a notification ID is set and that it can be cleared
    if((notificationData.mNotificationId != -1) &&
       allowClear(context, notificationData))
    {
      Hotspot.hotspotLog(TAG, Log.INFO, "Clearing NotificationID:" + notificationData.mNotificationId);

      // Cancel the notification
      NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if(nMgr != null)
        nMgr.cancel(notificationData.mNotificationId);
    }
  }

  /**
   * Allow this display to occur?
   */
  protected boolean allowDisplay(Context context, HotspotNotificationData notificationData) {
    // Display stays allowed when no policy exists or when fetching or reading it throws.
    boolean allowed = true;
    try {
      HotspotPolicy policy = HotspotService.getInstance().getHotspotPolicy();
      if (policy != null) {
        // Post-login notifications follow the venue flag; usage summaries follow the summary flag;
        // terms and update ids are always shown; any other id follows the general flag. Each
        // lookup passes true as its fallback value.
        switch (notificationData.mNotificationId) {
        case HotspotNotificationManager.POST_LOGIN_NOTIFICATION_ID:
          allowed = policy.getValueBoolean("venue-feature-enabled", true);
          break;
        case HotspotNotificationManager.TC_NOTIFICATION_ID:
        case HotspotNotificationManager.GLOBAL_TC_NOTIFICATION_ID:
        case HotspotNotificationManager.UPDATE_NOTIFICATION_ID:
          // Always allowed
          break;
        case HotspotNotificationManager.USAGE_SUMMARY_DAILY_UPDATE_NOTIFICATION_ID:
        case HotspotNotificationManager.USAGE_SUMMARY_WEEKLY_UPDATE_NOTIFICATION_ID:
        case HotspotNotificationManager.USAGE_SUMMARY_MONTHLY_UPDATE_NOTIFICATION_ID:
          allowed = policy.getValueBoolean("summary-notifications-enabled", true);
          break;
        default:
          allowed = policy.getValueBoolean("notifications-enabled", true);
          break;
        }
      }
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "Exception in allowDisplay: " + e.toString());
    }
    return allowed;
  }

  /**
   * Display notifications
   */
  protected void processDisplay(Context context, HotspotNotificationData notificationData) {
    // Ensure a notification ID is set and that it can be displayed
    if((notificationData.mNotificationId != -1) &&
       allowDisplay(context, notificationData))
    {
      // Display the notification
      NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if(nMgr != null) {
        Hotspot.hotspotLog(TAG, Log.INFO, "Launching notification " + notificationData.mNotificationId);
        // The notification is built only after the allow check passes; posting with an existing id
        // replaces that notification.
        nMgr.notify(notificationData.mNotificationId, notificationData.getNotification(context));
      }
    }
  }
}
