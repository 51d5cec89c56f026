/*
 * Shared holder for the blackhole avoidance state machine: the Android context, hotspot policy,
 * WifiManager, last connected SSID, BlackholeDB, the current State, and a traffic snapshot with
 * its timestamp. StateReceiver reads the current state, passes it an event and stores the returned
 * state here. The states read the policy and DB and write the SSID and traffic fields.
 */
package com.ixvirio.hotspot.bha;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.HotspotPolicy;

public class StateContext {
  private final static String TAG = StateContext.class.getCanonicalName();
  private Context mAndroidContext;
  private HotspotPolicy mPolicy = null;
  private WifiManager mWm = null;
  private SSID mSsid = null;
  private BlackholeDB mBlackholeDB;
  /**
   * Null until a first state is stored. StateReceiver calls methods on it directly, so a state
   * must be set before events arrive.
   */
  private State mBlackholeState = null;
  private TrafficStats mTrafficStats;
  /**
   * Wall-clock milliseconds of the traffic snapshot, -1 until MeasuringTraffic records one.
   */
  private long mTrafficStatsTs;

  public StateContext(Context ctx, HotspotPolicy hp) {
    mAndroidContext = ctx;
    mWm = HiddenSnippets.getWifiManager(ctx);
    mBlackholeDB = new BlackholeDB(ctx);
    mSsid = null;
    mPolicy = hp;
    mBlackholeState = null;
    mTrafficStats = null;
    mTrafficStatsTs = -1;
  }

  public Context getContext() {
    return mAndroidContext;
  }

  public HotspotPolicy getPolicy() {
    return mPolicy;
  }

  public WifiManager getWifiManager() {
    return mWm;
  }

  public SSID getSsid() {
    return mSsid;
  }

  public void setSsid(SSID ssid) {
    mSsid = ssid;
  }

  public BlackholeDB getBlackholeDB() {
    return mBlackholeDB;
  }

  /**
   * Returns its argument so a caller can store the new state and use it in one expression.
   */
  public State setBlackholeState(State s) {
    mBlackholeState = s;
    return s;
  }

  public State getBlackholeState() {
    return mBlackholeState;
  }

  public TrafficStats getTrafficStats() {
    return mTrafficStats;
  }

  public void setTrafficStats(TrafficStats stats) {
    mTrafficStats = stats;
  }

  public long getTrafficStatsTs() {
    return mTrafficStatsTs;
  }

  public void setTrafficStatsTs(long ts) {
    mTrafficStatsTs = ts;
  }
}
