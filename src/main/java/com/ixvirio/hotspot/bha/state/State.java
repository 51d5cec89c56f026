/*
 * Base class for the blackhole avoidance states. Each event method returns the state to switch to,
 * and StateReceiver stores that result in StateContext. The defaults here log the event as
 * unhandled and return this, so subclasses override only the events they react to. The is* queries
 * return false here, and a subclass overrides its own query to return true.
 */
package com.ixvirio.hotspot.bha.state;

import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

public abstract class State {
  private final static String TAG = State.class.getCanonicalName();
  
  /**
   * Shared context passed on to every state built from this one, so the SSID and traffic data
   * survive transitions.
   */
  protected StateContext mCtx;
  
  protected State(StateContext ctx) {
    mCtx = ctx;
  }

  public boolean isInactive() {
    return false;
  }

  public boolean isIdle() {
    return false;
  }

  public boolean isMeasuringTraffic() {
    return false;
  }

  public boolean isWarningUser() {
    return false;
  }

  public boolean isActive() {
    return false;
  }

  public State wifiDisconnect() {
    // nothing to do, keep current state.
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled wifiDisconnect: " +
        getClass().getCanonicalName());
    return this;
  }

  public State wifiConnect(SSID ssid) {
    // nothing to do, keep current state.
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled wifiConnect: " +
        getClass().getCanonicalName());
    mCtx.setSsid(ssid);  // but record the ssid anyway
    return this;
  }

  public State loginSuccess() {
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled loginSuccess: " +
        getClass().getCanonicalName());
    return this;
  }

  public State loginFailed() {
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled loginFailed: " +
        getClass().getCanonicalName());
    return this;
  }

  public State userPresent() {
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled userPresent: " +
        getClass().getCanonicalName());
    return this;
  }

  public State notificationDismissed() {
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled notificationDismissed: " +
        getClass().getCanonicalName());
    return this;
  }

  public State notificationEngaged(int resultFlags) {
    Hotspot.hotspotLog(TAG, Log.WARN, "Unhandled notificationEngaged: " +
        getClass().getCanonicalName());
    return this;
  }

  /**
   * Logged at DEBUG rather than WARN because leaving MeasuringTraffic does not cancel the traffic
   * alarm, so the alarm can reach any other state.
   */
  public State trafficTimerFinished() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Default handling of trafficTimerFinished: " +
        this.getClass().getCanonicalName());
    return this;
  }
}
