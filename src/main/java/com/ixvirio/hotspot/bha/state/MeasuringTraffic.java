/*
 * Entered from Idle when a login fails with the screen off, to judge whether the Wi-Fi link is
 * actually carrying data. The constructor stores a baseline TrafficStats and timestamp in
 * StateContext and sets an alarm. When the alarm's TRAFFIC_TIMER broadcast reaches StateReceiver,
 * trafficTimerFinished compares a fresh snapshot with the baseline. Enough throughput returns to
 * Idle, while too little asks radio control to disable Wi-Fi and moves to Active. A login success,
 * a disconnect or the user appearing ends the measurement early.
 */
package com.ixvirio.hotspot.bha.state;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

public class MeasuringTraffic extends State {
  private final static String TAG =MeasuringTraffic.class.getCanonicalName();

  public MeasuringTraffic(StateContext ctx) {
    super(ctx);
    Hotspot.hotspotLog(TAG, "BHA - Measuring Traffic State.");
    Context context = mCtx.getContext();
    // The baseline is taken before the alarm is set; trafficTimerFinished divides by the time
    // elapsed since this timestamp.
    mCtx.setTrafficStats(new TrafficStats());
    mCtx.setTrafficStatsTs(System.currentTimeMillis());

    // Waits one stats update interval plus 10 s; for example, an interval of 30 gives 30*1000 +
    // 10000 = 40000 ms.
    int waitPeriodMs = mCtx.getPolicy().getValueInteger("stats-update-interval") * 1000 + 10000;
    long alarmTime = System.currentTimeMillis() + waitPeriodMs;
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = getAlarmPendingIntent(context);
    // RTC_WAKEUP wakes the device at that wall-clock time, so the check runs even with the screen
    // off.
    am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);

    Hotspot.hotspotLog(TAG,
    "BHA - traffic timer started.  Waiting " +
        waitPeriodMs + "ms.");
    HotspotService hs = HotspotService.getInstance();
    if (hs != null && hs.isEvalModeEnabled()) {
      EvalModeManager.processBlackhole("BHA_STATE_CHANGE", 2, mCtx.getContext());
    }
  }

  /**
   * Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every entry, so a new
   * AlarmManager.set replaces any pending timer rather than adding a second one. The explicit
   * package lets the intent pass StateReceiver's package check.
   */
  private PendingIntent getAlarmPendingIntent(Context context) {
    Intent intent = new Intent("com.ixvirio.hotspot.bha.TRAFFIC_TIMER");
    intent.setPackage(context.getPackageName());
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public boolean isMeasuringTraffic() {
    return true;
  }

  public State loginSuccess() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled loginSuccess: " + getClass().getCanonicalName());
    return new Idle(mCtx);
  }

  /**
   * Further login failures during the measurement are ignored, so the timer result decides.
   */
  public State loginFailed() {
    return this;
  }

  public State wifiDisconnect() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled wifiDisconnect: " + getClass().getCanonicalName());
    return new Inactive(mCtx);
  }

  /**
   * Once the screen comes on the user can be asked directly, so measuring stops; the alarm stays
   * scheduled.
   */
  public State userPresent() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled userPresent: " + getClass().getCanonicalName());
    return new WarningUser(mCtx);
  }

  public State trafficTimerFinished() {
    Hotspot.hotspotLog(TAG, Log.DEBUG, "Handled trafficTimerFinished: " + this.getClass().getCanonicalName());

    TrafficStats trafficStatsPrev = mCtx.getTrafficStats();
    long trafficStatsTsPrev = mCtx.getTrafficStatsTs();
    TrafficStats trafficStatsCurr = new TrafficStats();
    long trafficStatsTsCurr = System.currentTimeMillis();

    long wRxPrev = trafficStatsPrev.getWifiRxBytes();
    long wTxPrev = trafficStatsPrev.getWifiTxBytes();
    long wRxCurr = trafficStatsCurr.getWifiRxBytes();
    long wTxCurr = trafficStatsCurr.getWifiTxBytes();

    long wRxDiff = wRxCurr - wRxPrev;
    long wTxDiff = wTxCurr - wTxPrev;

    HotspotService hs = HotspotService.getInstance();

    State newState = this;
    if (wRxDiff < 0 || wTxDiff < 0) {
      // Something happened with our stats (user shut down network service with an invalidate_cache?
      // Pretend everything is okay: don't disable wifi.
      Hotspot.hotspotLog(TAG, "Traffic level corrupt (data reset?).  Assume sufficient traffic.");
      if (hs != null && hs.isEvalModeEnabled()) {
        EvalModeManager.processBlackhole("BHA_ACTION", 6, mCtx.getContext());
      }

      newState = new Idle(mCtx);
    } else {
      // Converts bytes to kilobits at 1024 bits per kilobit. Example: 51200 bytes received and 0
      // sent over 40 s gives 400 kbit / 40 s = 10 kbps, which is below the default of 100, so
      // Wi-Fi is disabled.
      double totalKiloBits = (wRxDiff + wTxDiff) * 8.0 / 1024.0;
      double totalSeconds = (double) (trafficStatsTsCurr - trafficStatsTsPrev) / 1000.0;

      double kbps = totalKiloBits / totalSeconds;
      Integer _lowDataThreshold = mCtx.getPolicy().getValueInteger("qos-low-data-traffic-threshold");
      double lowDataThreshold;
      // Falls back to 100 kbps when the policy has no threshold.
      if (_lowDataThreshold == null) {
        lowDataThreshold = 100;
      } else {
        lowDataThreshold = _lowDataThreshold;
      }

      // A rate exactly equal to the threshold counts as sufficient.
      if (kbps >= lowDataThreshold) {
        // Sufficient data: don't disable wifi
        Hotspot.hotspotLog(TAG, "Traffic level of " + kbps + " is sufficient: taking no action.");
        if (hs != null && hs.isEvalModeEnabled()) {
          EvalModeManager.processBlackhole("BHA_ACTION", 6, mCtx.getContext());
        }

        newState = new Idle(mCtx);
      } else {
        // Without a service instance nothing is disabled and newState stays this, so the state
        // remains MeasuringTraffic.
        if(hs != null) {
          HotspotRadioControl hrc = hs.getHotspotRadioControl();
          if (hrc.triggerDisableWifi(HotspotRadioControl.TRIGGER_OTHER)) {
            Hotspot.hotspotLog(TAG, "Traffic level of " + kbps + " not sufficient: disabled wifi.");
            if (hs.isEvalModeEnabled()) {
              EvalModeManager.processBlackhole("BHA_ACTION", 7, mCtx.getContext());
            }
          } else {
            Hotspot.hotspotLog(TAG,
                "Traffic level of " + kbps + " not sufficient but failed to disable wifi.");
          }
          // Moves to Active even when disabling Wi-Fi failed.
          newState = new Active(mCtx);
        }
      }
    }

    return newState;
  }
}
