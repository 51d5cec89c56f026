/*
 * No-op implementation of HotspotAnalytics: every session and event method ignores its arguments
 * and does nothing.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;

import java.util.Map;

public class NullHotspotAnalytics implements HotspotAnalytics {

  /**
   * The context argument is neither stored nor read.
   */
  public NullHotspotAnalytics(Context context) {
    // EMPTY
  }

  @Override
  public void eventsSent() {
    // EMPTY
  }

  @Override
  public void sendEvent(String event, Map<String, String> payload, boolean forcePush) {
    // EMPTY
  }

  @Override
  public void sendEvent(String event, Map<String, String> payload) {
    // EMPTY
  }

  @Override
  public void sendEvent(String event) {
    // EMPTY
  }

  @Override
  public void startSession() {
    // EMPTY
  }

  @Override
  public void endSession() {
    // EMPTY
  }

}
