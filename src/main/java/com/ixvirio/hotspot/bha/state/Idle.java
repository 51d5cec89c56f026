/*
 * Connected state that waits for a login outcome on the current SSID. A login success or the user
 * being present keeps it, and a disconnect goes to Inactive. A reconnect only updates the SSID. A
 * failed login checks BlackholeDB for a remembered choice before escalating.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.BlackholeDB;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;

public class Idle extends State {
  private final static String TAG = Idle.class.getCanonicalName();

  public Idle(StateContext ctx) {
    super(ctx);
    Hotspot.hotspotLog(TAG, "BHA - Idle State.");
    HotspotService hs = HotspotService.getInstance();
    if (hs != null && hs.isEvalModeEnabled()) {
      EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 1, mCtx.getContext());
    }
  }

  public boolean isIdle() {
    return true;
  }

  public State userPresent() {
    return this;
  }

  public State loginSuccess() {
    return this;
  }

  /**
   * Escalates only when BlackholeDB returns 0 for the current SSID; any other value keeps Idle
   * and, in eval mode, reports it. For example, a result of 0 with the screen on gives
   * WarningUser, and with the screen off gives MeasuringTraffic.
   */
  public State loginFailed() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled loginFailed: " + getClass().getCanonicalName());
    State s = this;
    BlackholeDB bhdb = mCtx.getBlackholeDB();
    int userSelection = bhdb.manipulateBlackholeDB(mCtx.getSsid(), 0, 4);

    // No remembered user selection: proceed with the state transition.
    // Otherwise do nothing - leave BHA in Idle state
    if (userSelection == 0) {

      // The user cannot be warned while the screen is off, so traffic is measured instead to judge
      // whether the link is in use.
      if (HotspotUtil.isScreenOn(mCtx.getContext())) {
        s = new WarningUser(mCtx);
        Hotspot.hotspotLog(TAG, "BHA - screen is on, will warn user.");
      } else {
        s = new MeasuringTraffic(mCtx);
        Hotspot.hotspotLog(TAG, "BHA - screen is off, will measure traffic.");
      }
    } else {
      HotspotService hs = HotspotService.getInstance();
      if (hs != null && hs.isEvalModeEnabled()) {
        EvalModeManager.processBlackhole("BHA_ACTION", 5, mCtx.getContext());
      }
      // Relies on the SSID stored by an earlier wifiConnect.
      Hotspot.hotspotLog(TAG, "BHA - Idle State: " + mCtx.getSsid().toString() + " is ignore-remembered.");
    }
    return s;
  }

  public State wifiDisconnect() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiDisconnect: " + getClass().getCanonicalName());
    return new Inactive(mCtx);
  }

  public State wifiConnect(SSID ssid) {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiConnect: " + getClass().getCanonicalName());

    // Stays Idle but tracks the latest network, so a later loginFailed checks the right SSID.
    mCtx.setSsid(ssid);

    return this;
  }
}
