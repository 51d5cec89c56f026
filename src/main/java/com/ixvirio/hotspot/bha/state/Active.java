/*
 * State reached after low traffic led to a request to turn Wi-Fi off; it waits for the user or for
 * a new connection. When the user is present it asks radio control to re-enable Wi-Fi and drops to
 * Inactive. On a connect it records the SSID and goes to Idle.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

public class Active extends State {
  private final static String TAG = Active.class.getCanonicalName();

  public Active(StateContext ctx) {
    super(ctx);
    Hotspot.hotspotLog(TAG, "BHA - Active State.");
    HotspotService hs = HotspotService.getInstance();
    // Eval-mode reporting runs only when the service instance exists and has eval mode enabled.
    if (hs != null && hs.isEvalModeEnabled()) {
      EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 4, mCtx.getContext());
    }
  }

  public boolean isActive() {
    return true;
  }

  public State userPresent() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled userPresent: " + getClass().getCanonicalName());

    HotspotService hotspotService = HotspotService.getInstance();
    // The next state is Inactive whether or not re-enabling succeeds; only the log line differs.
    if (hotspotService.getHotspotRadioControl().triggerEnableWifi(HotspotRadioControl.TRIGGER_BLACKHOLE_AVOIDANCE, false)) {
      Hotspot.hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi enabled, triggerEnableWifi success.");
    } else {
      Hotspot.hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi not enabled, triggerEnableWifi failed.");
    }
    return new Inactive(mCtx);
  }

  public State wifiConnect(SSID ssid) {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiConnect: " + getClass().getCanonicalName());
    mCtx.setSsid(ssid);
    return new Idle(mCtx);
  }
}
