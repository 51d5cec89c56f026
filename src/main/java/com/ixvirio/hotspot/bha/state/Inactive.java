/*
 * Starting state with no Wi-Fi connection. It waits for a connect, then stores the SSID and moves
 * to Idle; user presence is ignored.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;

public class Inactive extends State {
  private final static String TAG = Inactive.class.getCanonicalName();

  public Inactive(StateContext ctx) {
    super(ctx);
    Hotspot.hotspotLog(TAG, "BHA - Inactive State.");
    HotspotService hs = HotspotService.getInstance();
    if (hs != null && hs.isEvalModeEnabled()) {
      EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 0, mCtx.getContext());
    }
  }

  public boolean isInactive() {
    return true;
  }

  /**
   * Overridden only to skip the base class's warning log; the state does not change.
   */
  public State userPresent() {
    return this;
  }

  public State wifiConnect(SSID ssid) {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiConnect: " + getClass().getCanonicalName());

    mCtx.setSsid(ssid);
    return new Idle(mCtx);
  }
}
