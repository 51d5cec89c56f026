/*
 * Runs blackhole avoidance as one shared instance built around a StateContext (the Android context
 * plus a HotspotPolicy) and a StateReceiver. init must be called first: it builds that context,
 * then updatePolicy reads the "blackhole-avoidance" setting and turns event processing on or off.
 * Turning it on puts the context in the Inactive state and registers the receiver. Turning it off
 * closes any open BlackholeActivity dialog, hides the notification, unregisters the receiver and
 * sets the state to null. That null state is what isBlackholeAvoidanceRunning checks.
 */
package com.ixvirio.hotspot.bha;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.bha.state.Inactive;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

public class Blackhole {
    
    private static final String TAG = Blackhole.class.getCanonicalName();
    
    /**
     * Null until init and set back to null by destroy; nearly every method below dereferences it,
     * so init must come before them.
     */
    private StateContext mCtx = null;
    /**
     * Non-null exactly while event processing is enabled; it is the guard that makes repeated
     * enable or disable calls do nothing.
     */
    private StateReceiver mReceiver = null;
    
    public static final String TRAFFIC_TIMER = "com.ixvirio.hotspot.bha.TRAFFIC_TIMER";
    public static final String DO_BLACKHOLE_NOTIFY = "com.ixvirio.hotspot.bha.DO_BLACKHOLE_NOTIFY";
    public static final String NOTIFICATION_RESULT = "com.ixvirio.hotspot.bha.NOTIFICATION_RESULT";
    public static final String NOTIFICATION_EXTRA = "resultFlags";
    
    public static final String SERVICE_BLACK_HOLE_NOTIFY_STATE = "com.ixvirio.hotspot.bha.service.DoBlackholeNotify";
    
    public static final int ACTION_DISMISSED = 0;
    public static final int ACTION_IGNORE = 1;
    public static final int ACTION_DISCONNECT = 2;
    public static final int ACTION_IGNORE_REMEMBER = 3;
    public static final int ACTION_DISCONNECT_REMEMBER = 4;
    public static final int ACTION_BHA_IGNORE = 5;
    public static final int ACTION_BHA_TRAFFIC_SUFFICIENT = 6;
    public static final int ACTION_BHA_TRAFFIC_INSUFFICIENT = 7;
    
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_MEASURINGTRAFFIC = 2;
    public static final int STATE_WARNINGUSER = 3;
    public static final int STATE_ACTIVE = 4;
    
    /**
     * Bit flags that BlackholeActivity combines with OR, e.g. remember plus disconnect sends 1 | 4
     * = 5; NONE (0) means no choice bit was set.
     */
    public static final int NOTIFICATION_RESULT_NONE = 0;
    public static final int NOTIFICATION_RESULT_REMEMBER = 1;
    public static final int NOTIFICATION_RESULT_IGNORE = 2;
    public static final int NOTIFICATION_RESULT_DISCONNECT = 4;

    private static Blackhole instance = new Blackhole();

    /**
     * Get singleton object.
     * @return Blackhole object
     */
    public static Blackhole getInstance() {
        return instance;
    }
    
    private Blackhole() {
    }
    
    /**
     * Initialize Blackhole avoidance.
     * @param ctx context
     */
    public void init(Context ctx, HotspotPolicy hp) {
        Hotspot.hotspotLog(TAG, "init() - Blackhole Avoidance initialized.");
        
        // The context must exist before updatePolicy, because isBlackholeAvoidanceEnabled reads
        // the policy through it.
        mCtx = new StateContext(ctx, hp);
        updatePolicy();
    }
    
    public void enableEventProcessing() {
        // Skipping when a receiver exists keeps a second enable from registering another receiver
        // or resetting the current state to Inactive.
        if (mReceiver == null) {
            /* Start in inactive state. */
            mCtx.setBlackholeState(new Inactive(mCtx));
            
            mReceiver = new StateReceiver(mCtx);
            mReceiver.register();
        }
    }
    
    /**
     * Destroy Blackhole avoidance.
     */
    public void destroy() {
        Hotspot.hotspotLog(TAG, "destroy() - Blackhole Avoidance cleanup.");
        
        disableEventProcessing();
        // After this, getContext returns null and isBlackholeAvoidanceRunning returns false; init
        // must run again before any re-enable.
        mCtx = null;
    }
    
    public void disableEventProcessing() {
        if (mReceiver != null) {
            // Any open dialog and notification are cleared here so no user prompt outlives the
            // disabled feature.
            BlackholeActivity.clearBlackholeDialog();
            hideNotification();
            
            mReceiver.unregister();
            mReceiver = null;
            
            /* A null state marks event processing as disabled. */
            mCtx.setBlackholeState(null);
        }
    }
    
    /**
     * Call this after changing the setting; setBlackholeAvoidanceEnabled only stores the value and
     * does not itself start or stop processing.
     */
    public void updatePolicy() {
        if (isBlackholeAvoidanceEnabled()) {
            enableEventProcessing();
        } else {
            disableEventProcessing();
        }
    }
    
    /**
     * Return whether blackhole avoidance is enabled in policy settings.
     * @return true if enabled. false otherwise.
     */
    public boolean isBlackholeAvoidanceEnabled() {
        // Falls back to true when the policy holds no value for the key, so avoidance is on by
        // default.
        return mCtx.getPolicy().getValueBoolean(
                "blackhole-avoidance", true);
    }

    /**
     * Enable or disable blackhole avoidance.
     * @param enableBha true to enable, false to disable
     */
    public void setBlackholeAvoidanceEnabled(boolean enableBha) {
        mCtx.getPolicy().setValueBoolean("blackhole-avoidance",
                enableBha);
        if (enableBha) {
            Hotspot.hotspotLog(TAG, "Enabled blackhole avoidance based on user configuration");
        } else {
            Hotspot.hotspotLog(TAG, "Disabled blackhole avoidance based on user configuration");
        }
    }
    
    /**
     * Return the state context for the blackhole avoidance.
     * @return State Context class.
     */
    public final StateContext getContext() {
        return mCtx;
    }
    
    /**
     * Check if blackhole avoidance is running or not.
     * @return boolean true if running, false if stopped.
     */
    public boolean isBlackholeAvoidanceRunning() {
        // True only when init has run and the state has not been nulled by disableEventProcessing.
        return (mCtx != null && mCtx.getBlackholeState() != null);
    }
    
    public void clearSigninEntries() {
        new BlackholeDB(mCtx.getContext()).manipulateBlackholeDB(
                null, 0, 6);
    }

    public void hideNotification() {
        // Uses the same id, 107, that showNotification posts under, so this removes that
        // notification.
        HotspotNotificationManager.getInstance().hideNotification(
                107);
    }

    public void showNotification() {
      SSID ssid = mCtx.getSsid();
      NotificationManager mNotificationManager =
          (NotificationManager) mCtx.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

      // setPackage limits the broadcast to this app's own receivers; the SSID travels in the
      // "ssid" extra in its getString form.
      Intent intent = new Intent(DO_BLACKHOLE_NOTIFY).setPackage(mCtx.getContext().getPackageName());
      intent.putExtra("ssid", ssid.getString());
      
      // With request code 0 and FLAG_UPDATE_CURRENT, a later call replaces the extras of the
      // existing pending intent, so a tap delivers the latest SSID.
      PendingIntent contentIntent = PendingIntent.getBroadcast(mCtx.getContext(), 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      
      String blackholeMessageBody = ResourceHelper.getString(mCtx.getContext(), "blackhole_message_body");
      String blackholeMessageheader = ResourceHelper.getString(mCtx.getContext(), "blackhole_message_header");

      int smallIconId = ResourceHelper.getId(mCtx.getContext(), "status_alert");
      
      HotspotNotificationManager.getInstance().sendDisplayIntent(
          107, blackholeMessageheader, smallIconId, blackholeMessageBody,
          null, 0L, contentIntent, null, true, true);
    }

}
