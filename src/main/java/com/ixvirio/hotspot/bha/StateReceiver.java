/*
 * Turns system and in-app broadcasts into events on the current blackhole avoidance state.
 * register() subscribes the same receiver twice: once on the Context for screen, Wi-Fi network and
 * traffic-timer broadcasts, and once on LocalBroadcastManager for login and notification results.
 * unregister() removes both registrations. Each received intent is mapped to one State method, and
 * a non-null result replaces the state held in StateContext.
 */
package com.ixvirio.hotspot.bha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * BroadcastReceiver for events that the blackhole avoidance state machine
 * reacts to.
 */
public class StateReceiver extends BroadcastReceiver {
  private final static String TAG = StateReceiver.class.getCanonicalName();

  /**
   * Shared with the states; the current state is read from it and written back to it on every
   * event.
   */
  private StateContext mCtx;

  public StateReceiver(StateContext ctx) {
    mCtx = ctx;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any exception from reading the intent or from a state handler is logged and swallowed, so
    // one bad intent leaves the current state unchanged instead of escaping the receiver.
    try {
      processIntent(context, intent);
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "Exception trying to process intent in bha.StateReceiver.onReceive()");
      Hotspot.hotspotLogStackTrace(TAG, e);
    }
  }

  private void processIntent(Context context, Intent intent) {
    String action = intent.getAction();
    Hotspot.hotspotLog(TAG, "BHA StateReceiver received intent: " + action);

    State currState = mCtx.getBlackholeState();
    State newState = null;

    // Screen-on and user-present both count as the user being present.
    if (action.equals(Intent.ACTION_SCREEN_ON) ||
        action.equals(Intent.ACTION_USER_PRESENT)) {
      newState = currState.userPresent();
    } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

      NetworkInfo ni =
          (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      // Only the CONNECTED and DISCONNECTED detailed states produce events; every other detailed
      // state leaves newState null.
      NetworkInfo.DetailedState state = ni.getDetailedState();

      if (state.equals(NetworkInfo.DetailedState.CONNECTED)) {
        WifiManager wm = mCtx.getWifiManager();
        WifiInfo wi = wm.getConnectionInfo();
        String _ssid = wi.getSSID();
        String _bssid = wi.getBSSID();

        // A connect is only forwarded when the WifiInfo has both an SSID and a BSSID, because the
        // SSID object is built from that WifiInfo.
        if (_ssid != null && _bssid != null) {
          SSID ssid = new SSID(wi);
          newState = currState.wifiConnect(ssid);
        } else {
          Hotspot.hotspotLog(TAG, "BHA got connected event, but bssid or ssid was null, ignoring it.");
        }
      } else if (state.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
        newState = currState.wifiDisconnect();
      }
    } else {
      // Every other action, including the alarm broadcast, is processed only if the intent names
      // this app's package. The system screen and Wi-Fi actions are handled above, before this
      // check.
      String intentPackage = intent.getPackage();
      if (intentPackage == null || !intentPackage.equals(context.getPackageName())) {
        Hotspot.hotspotLog(TAG, String.format("bha.StateReceiver.processIntent(): foreign intent (%s), returning", intent.getAction()));
        return;
      }

      if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL") ||
          action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
        newState = currState.loginSuccess();
      } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED") ||
          action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
        newState = currState.loginFailed();
      } else if (action.equals("com.ixvirio.hotspot.bha.NOTIFICATION_RESULT")) {
        // A missing extra gives 0 flags.
        int resultFlags = intent.getIntExtra("resultFlags", 0);
        newState = currState.notificationEngaged(resultFlags);
      } else if (action.equals("com.ixvirio.hotspot.bha.TRAFFIC_TIMER")) {
        newState = currState.trafficTimerFinished();
      }
    }

    // Null means the event was ignored or not mapped, so the current state is kept.
    if (newState != null) {
      mCtx.setBlackholeState(newState);
    }
  }

  /**
   * TRAFFIC_TIMER is registered on the Context because it arrives as a real broadcast from an
   * AlarmManager PendingIntent. Login and notification results come through LocalBroadcastManager
   * instead. Returns this so the call can be chained.
   */
  public StateReceiver register() {
    Context ctx = mCtx.getContext();

    IntentFilter i = new IntentFilter();
    i.addAction(Intent.ACTION_SCREEN_ON); 
    i.addAction(Intent.ACTION_USER_PRESENT);
    i.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    i.addAction("com.ixvirio.hotspot.bha.TRAFFIC_TIMER");
    ctx.registerReceiver(this, i);

    IntentFilter hsi = new IntentFilter();
    hsi.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
    hsi.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
    hsi.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
    hsi.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
    hsi.addAction("com.ixvirio.hotspot.bha.NOTIFICATION_RESULT");
    LocalBroadcastManager.getInstance(ctx).registerReceiver(this, hsi);

    return this;
  }


  /**
   * Must follow register(): Context.unregisterReceiver throws IllegalArgumentException for a
   * receiver that is not registered.
   */
  public void unregister() {
    Context ctx = mCtx.getContext();

    ctx.unregisterReceiver(this);
    LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
  }
}
