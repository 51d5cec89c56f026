package com.ixvirio.hotspot.service;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.actions.HotspotHNDActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotOftSeenStore.OftSeenHotspot;

import java.util.List;

public class HND {

  private static final String TAG = "HND";
  private static HND instance = null;
  private HotspotOftSeenStore mOftSeenStore = null;

  public static final int BY_NOTIFICATION = 0;
  public static final int BY_DIALOG = 1;
  /**
   * Holds -1 until the first policy read, after which it is BY_NOTIFICATION, BY_DIALOG or whatever
   * value the policy supplies.
   */
  public static int popupMode = -1;

  /**
   * HND Popup mode (by notification or dialog)
   */
  public static int popupMode() {
    return popupMode;
  }

  public HotspotOftSeenStore getStore() {
    return mOftSeenStore;
  }

  protected HND() {
    // If the database can't be opened the store is null, so getStore() returns null.
    mOftSeenStore = new HotspotOftSeenStore(HotspotService.getInstance());
    if (!mOftSeenStore.dbOpen()) {
      mOftSeenStore = null;
    }
  }

  /**
   * The instance is created on the first call and shared afterwards.
   */
  public static HND getInstance() {
    if (instance == null) {
      instance = new HND();
    }
    return instance;
  }

  public void processHndNotifications(ScanList sl) {

    // Every exception in this pass, including one from a null store, is caught and only logged.
    try {
      List<ScanEntry> results = sl.getActive();
      HotspotService svc = HotspotService.getInstance();

      HotspotPolicy policy = svc.getHotspotPolicy();

      /* retrieve the policy parameters and so on */
      int minUniqueDays = -1;
      int daysSeenLimit = -1;
      int maxNoticeFreq = -1;
      int maxNoticeTimes = -1;
      int ignoreMaxUnseen = -1;
      int oftSeenMaxNoConnect = -1;

      if (results == null) {
        Hotspot.hotspotLog(TAG, "Scan list Results null - Not processing HND");
        return;
      }
      if (!svc.getGlobalTCAccepted()) {
        Hotspot.hotspotLog(TAG, "Global TC's not accepted - Not processing HND");
        return;
      }
      /* In passive mode don't process HND */
      if (svc.passiveMode()) {
        Hotspot.hotspotLog(TAG, "In passive mode - Not processing HND");
        return;
      }
      if (results.size() == 0) {
        Hotspot.hotspotLog(TAG, "Results set empty - Not processing HND");
        return;
      }
      minUniqueDays = policy.getValueInteger("net-detect-min-unique-days");
      daysSeenLimit = policy.getValueInteger("net-detect-days-limit");
      maxNoticeFreq = policy.getValueInteger("net-detect-max-notice-frequency");
      maxNoticeTimes = policy.getValueInteger("net-detect-max-notice-number");
      ignoreMaxUnseen = policy.getValueInteger("net-detect-ignore-not-seen-days");
      oftSeenMaxNoConnect = policy.getValueInteger("net-detect-no-connect-days");
      // popupMode keeps -1 until a pass gets past the early returns above.
      popupMode = policy.getValueInteger("net-detect-direct-popup");

      Hotspot
          .hotspotLog(
              HND.TAG,
              new StringBuilder().append("X-HND processHndNotifications minUniqueDays: ")
                  .append(minUniqueDays).append(" days-limit  : ").append(daysSeenLimit)
                  .append(" max-notice-frequency: ").append(maxNoticeFreq)
                  .append(" max-notice-number : ").append(maxNoticeTimes)
                  .append(" ignore-not-seen-days: ").append(ignoreMaxUnseen)
                  .append(" no-connect-days : ").append(oftSeenMaxNoConnect)
                  .append(" HNDPopupMode: ").append(popupMode).toString());

      // first ensure HND and Wi-Fi are and autoConnect is enabled, otherwise
      // abort and cancel any HND handlers
      if (!policy.getValueBoolean("net-detect-enabled") || !svc.autoConnectEnabled()
          || !svc.getWiFiManager().isWifiEnabled()) {
        Hotspot.hotspotLog(TAG,
            "processHndNotifications: HND, Wi-Fi or autoConnectEnabled was disabled - quit");

        // Also restamps the pending hotspot's last sent time.
        cancelHNDNotificationAndDialog();
        return;
      } else {
        // If HND monitoring, don't process HND
        boolean anyHNDMonitoring = getAnyHNDNetworksInMonitoringState();

        // While any hotspot is in monitoring, the saved-network check is skipped and HND
        // continues.
        if (!anyHNDMonitoring) {
          boolean hndDespiteSaved =
              policy.getValueBoolean("net-detect-do-when-secure-saved");
          if (!hndDespiteSaved) {

            int numNets = svc.getNumNetworks(true);

            if (numNets > 0) {
              Hotspot
                  .hotspotLog(TAG,
                      "processHndNotifications: Found 1 or more user's saved (secure) network - quit HND");

              cancelHNDNotificationAndDialog();
              // For states 1, 3 and 4, configured nets move to monitoring and the rest are removed
              // from the store.
              moveRedundantHNDHotspots();
              return;
            } else {
              Hotspot
                  .hotspotLog(TAG,
                      "processHndNotifications: no current home network HND continuing");
            }
          } else {
            Hotspot
                .hotspotLog(TAG,
                    "processHndNotifications: policy setting is to do HND despite having "
                        + "saved, secure networks ");
          }
        }
      }
      // only one intent would need to be broadcast for each iteration
      // so store the details of the one to be broadcast in
      // intentSendingTarget other details for any other intents which
      // need to be sent would be set to null
      long timeNow = System.currentTimeMillis();
      // Set before submit() so that this pass's store updates share timeNow.
      mOftSeenStore.setCurrentTime(timeNow);
      com.ixvirio.hotspot.service.ScanEntry toSubmit = null;
      // First we go through the current scan list and check
      // for CVN's.
      boolean cvnInRange = false;
      // A profile-DB network is never an HND candidate. It only sets cvnInRange, which blocks
      // sending, and only when the network isn't permanently blacklisted and CVN isn't disabled.
      for (com.ixvirio.hotspot.service.ScanEntry se : results) {
        // see if the network is one of our networks

        boolean secure = CoreUtils.hasSecureCapabilities(se.capabilities);

        if (svc.isInProfileDb(se.ssid.getString(), secure)) {
          // we detected a CVN network
          Hotspot.hotspotLog(HND.TAG, "processHndNotifications: CVN network detected, ssid: "
              + se.ssid.toString());

          if (!sl.isPermanentlyBlacklisted(se.ssid, se.bssid) && !svc.cvnDisabled()) {
            Hotspot.hotspotLog(HND.TAG,
                "processHndNotifications: detected CVN network is not permanently blacklisted");
            cvnInRange = true;
          }
          continue;
        }

        if (!secure || CoreUtils.hasEnterpriseSecureCapabilities(se.capabilities)) {
          // only secure, non-enterprise networks are HND candidates;
          // move on to the next one
          continue;
        }
        // Picks the strongest secure, non-enterprise network. Because the comparison is strict,
        // ties keep the entry seen first.
        if (toSubmit == null) {
          // this is the first eligible network just submit it
          // to the
          // pending list for now
          toSubmit = se;
          continue;
        } else {
          // only submit the detected network if it's RSSI is greater
          // than the one we are currently submitting.
          if (se.rssi > toSubmit.rssi) {
            // replace this network as the highest RSSI one
            toSubmit = se;
          }
        }
      }

      OftSeenHotspot intentSendingTarget = null;
      OftSeenHotspot[] oftSeenLearningHotspots = null;

      // possible HND candidates to be processed. These arrays may be null
      // if no hotspots that satisfy the connection state criteria are
      // detected
      // Process the currently in range HND and CVN hotspots
      // and send out the appropriate notifications or to the pending list
      // accordingly

      if (!CoreUtils.isWifiConnected(svc, null)) {
        // notifications happen only when we are not connected to any
        // wifi AP
        Hotspot.hotspotLog(HND.TAG, "toSubmit: Wifi not connected");
        // oftSeenLearningHotspots stays null while connected or when there is no candidate, which
        // skips the learning loop.
        if (toSubmit != null) {
          // submit the best candidate found so far from the
          // current scan to the learning list for future HND
          // notifications
          // submit to DB the one with highest RSSI
          mOftSeenStore.submit(toSubmit);
          oftSeenLearningHotspots =
              mOftSeenStore.getQualifyingLearning(minUniqueDays, daysSeenLimit);
        }

      } else {
        // we are connected to a wifi right now so cancel the HND
        // notification or dialog since connection has succeeded
        Hotspot.hotspotLog(HND.TAG, "Wifi connected, not submitting");
        cancelHNDNotificationAndDialog();
        moveRedundantHNDHotspots();

      }

      // get all the non-learning hotspots and update their various
      // parameters appropriately

      OftSeenHotspot[] oftSeenOtherHotspots = mOftSeenStore.getNonLearning();
      int validNonLearningCount = 0;
      if ((oftSeenOtherHotspots != null) && (oftSeenOtherHotspots.length > 0)) {
        long parameterMultiplier;
        // Override the hnd interval if the policy tells us to
        parameterMultiplier = policy.getValueInteger("hnd-time-interval");
        if (parameterMultiplier == -1) {
          // With the default of 86,400,000 ms per day, the policy values read as days. Any other
          // hnd-time-interval value changes the unit of every threshold below, but not the day
          // counts that are logged.
          parameterMultiplier = 24 * 60 * 60 * 1000; // policy intervals
                                                     // defined in days
        }

        Hotspot.hotspotLog(TAG, "Processing " + oftSeenOtherHotspots.length
            + " NON-Learning hotspots...");
        for (int idx = 0; idx < oftSeenOtherHotspots.length; idx++) {

          switch (oftSeenOtherHotspots[idx].state) {
            case 1: { // reporting
              // The checks run in order: a configured net goes to monitoring; otherwise, if the
              // wait and count limits allow it and it matches this scan's best candidate, it may
              // notify; otherwise, once the count limit is reached, it goes to ignoring. If
              // neither applies it stays reporting.
              if (svc.isNetworkConfigured(oftSeenOtherHotspots[idx].ssid)) {
                // this is a previously sent intent but the net
                // is now configured so
                // return to the monitoring state

                Hotspot
                    .hotspotLog(HND.TAG,
                        "REPORTING STATE: processHndNotifications: already configured net: "
                            + oftSeenOtherHotspots[idx].ssid);

                oftSeenOtherHotspots[idx].resetReportingCounters();
                oftSeenOtherHotspots[idx].setState(2);
              } else if (((timeNow - oftSeenOtherHotspots[idx].lastSentIntent) >= (maxNoticeFreq * parameterMultiplier))
                  && (oftSeenOtherHotspots[idx].numSentIntent < maxNoticeTimes)
                  && ((toSubmit != null)
                  && oftSeenOtherHotspots[idx].ssid.equals(toSubmit.ssid.getString()) && oftSeenOtherHotspots[idx].bssid
                  .equals(toSubmit.bssid))) {
                Hotspot
                    .hotspotLog(HND.TAG,
                        "X-HND-Reporting processHndNotifications: max-notice-frequency and max-notice-number "
                            + "criterion met for " + oftSeenOtherHotspots[idx].ssid);

                // the hotspot matches the best one from this round;
                // send only if no other notification is pending
                if ((!mOftSeenStore.isNotificationPending())
                    && (!CoreUtils.isWifiConnected(svc, null) && !cvnInRange)) {
                  Hotspot.hotspotLog(HND.TAG, "X-HND-Reporting Sending HND-Notification for "
                      + oftSeenOtherHotspots[idx].ssid + "/" + oftSeenOtherHotspots[idx].bssid
                      + " for " + (oftSeenOtherHotspots[idx].numSentIntent + 1) + "th time");
                  intentSendingTarget = oftSeenOtherHotspots[idx];
                }

              } else if (oftSeenOtherHotspots[idx].numSentIntent >= maxNoticeTimes) {
                Hotspot
                    .hotspotLog(HND.TAG,
                        "X-HND-Reporting processHndNotifications: max-notice-number exceeded for "
                            + oftSeenOtherHotspots[idx].ssid + " moving to IGNORING STATE");

                oftSeenOtherHotspots[idx].resetReportingCounters();

                oftSeenOtherHotspots[idx].setState(3);

              }
              // remove any pending notification's for APs that
              // have been aged out
              if (!sl.isInScanList(new SSID(
                  oftSeenOtherHotspots[idx].ssid))) {
                // This aged-out check runs even if the state was just changed to monitoring or
                // ignoring above.
                Hotspot.hotspotLog(HND.TAG, "checking HND SSID still in scan list"
                    + oftSeenOtherHotspots[idx].ssid);
                String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
                String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                if ((pendingSSID != null && pendingBSSID != null)) {
                  if (pendingSSID.equals(oftSeenOtherHotspots[idx].ssid)
                      && pendingBSSID.equals(oftSeenOtherHotspots[idx].bssid)) {
                    Hotspot.hotspotLog(HND.TAG,
                        "X-HND-Reporting processHndNotifications: Removing pending notification "
                            + "for aged out" + oftSeenOtherHotspots[idx].ssid);
                    cancelHNDNotificationAndDialog();
                  }
                }
              }
              // Counted even when the state changed this pass.
              validNonLearningCount++;
            }
            break;
            case 2: { // monitoring
              // This always divides by a real day and truncates, so 36 hours logs as 1 day,
              // whatever hnd-time-interval says.
              long timeNotConnected = (timeNow - oftSeenOtherHotspots[idx].lastConnected) / (24 * 60 * 60 * 1000);
              Hotspot
                  .hotspotLog(HND.TAG, "X-HND-Monitoring " + oftSeenOtherHotspots[idx].ssid + "/"
                      + oftSeenOtherHotspots[idx].bssid + " not connected since " + timeNotConnected 
                      + " days");
              if ((timeNow - oftSeenOtherHotspots[idx].lastConnected) >= (oftSeenMaxNoConnect * parameterMultiplier)) {

                // Stays in monitoring when the device is connected right now to this exact SSID
                // and BSSID. The break leaves the switch before the count, so such an entry does
                // not block the learning list.
                boolean switchToLearning = true;
                if (CoreUtils.isWifiConnected(svc, null)) {
                  // check to see if the connected AP is this one
                  WifiManager wm = (WifiManager) svc.getSystemService(svc.WIFI_SERVICE);
                  if (wm != null) {
                    android.net.wifi.WifiInfo wi = wm.getConnectionInfo();
                    if (wi != null) {
                      SSID ssid = new SSID(wi);
                      String hexSSID = oftSeenOtherHotspots[idx].ssid;
                      if (hexSSID.equals(ssid.getString())
                          && oftSeenOtherHotspots[idx].bssid.equals(wi.getBSSID())) {
                        switchToLearning = false;
                      }
                    }
                  }
                }
                if (switchToLearning) {
                  // this hotspot has only been seen in the
                  // past but not actually
                  // connected in the last N days so move
                  // back to the learning state

                  Hotspot
                      .hotspotLog(HND.TAG,
                          "X-HND-Monitoring processHndNotifications: no-connect-days met for "
                              + oftSeenOtherHotspots[idx].ssid + " moving back to LEARNING_STATE");
                  oftSeenOtherHotspots[idx].setState(0);
                } else {
                  // currently connected to this hotspot, leave it as it is
                  // without counting it
                  break;
                }

              }
              validNonLearningCount++;
            }
            break;
            case 3: { // ignoring
              // A user has ignored the hotspot, 
              // So we dont
              // make any monitoring and reporting   
              long timeNotSeen = (timeNow - oftSeenOtherHotspots[idx].lastSeen) / (24 * 60 * 60 * 1000);
              Hotspot
                  .hotspotLog(HND.TAG, "X-HND-Ignoring " + oftSeenOtherHotspots[idx].ssid + "/"
                      + oftSeenOtherHotspots[idx].bssid + " not seen since " + timeNotSeen + " days");
                    
              // Unlike the reporting case, the reporting counters are not reset when moving to
              // monitoring here.
              if (svc.isNetworkConfigured(oftSeenOtherHotspots[idx].ssid)) {
                // the net is now configured so
                // move to the monitoring state
                Hotspot
                    .hotspotLog(HND.TAG,
                        "X-HND-Ignoring processHndNotifications: already configured net: "
                            + oftSeenOtherHotspots[idx].ssid);
                oftSeenOtherHotspots[idx].setState(2);
              }
              else if ((timeNow - oftSeenOtherHotspots[idx].lastSeen) >= (ignoreMaxUnseen * parameterMultiplier)) {                
                // this hotspot hasn't been detected in the past timeframe
                // so move it from ignoring to the learning state
                Hotspot
                    .hotspotLog(HND.TAG,
                        "X-HND-Ignoring processHndNotifications: ignore-not-seen-days met for: "
                            + oftSeenOtherHotspots[idx].ssid + " moving to Learning state");
                oftSeenOtherHotspots[idx].setState(0);
              }
            }
            break;
            case 4: { // sending intent for dialog
              // In notification mode, state 4 entries are left unchanged but still counted.
              if (popupMode == HND.BY_DIALOG) {

                if ((svc.isNetworkConfigured(oftSeenOtherHotspots[idx].ssid))) {
                  // this is a previously sent intent but the net is now configured so
                  // return to the monitoring state
                  Hotspot
                      .hotspotLog(HND.TAG,
                          "Missed-Dialog: processHndNotifications: already configured net: "
                              + oftSeenOtherHotspots[idx].ssid);
                  oftSeenOtherHotspots[idx].resetReportingCounters();
                  oftSeenOtherHotspots[idx].setState(2);
                } else if (!sl.isInScanList(CoreUtils.hexString(oftSeenOtherHotspots[idx].ssid))) {
                  // this hotspot has aged out of the scan list so drop it
                  mOftSeenStore.remove(oftSeenOtherHotspots[idx]);
                  Hotspot
                      .hotspotLog(HND.TAG,
                          "X-HND-Missed-Dialog processHndNotifications: Removing network for aged out"
                              + oftSeenOtherHotspots[idx].ssid);
                  cancelHNDNotificationAndDialog();
                } else if (HotspotUtil.isScreenOn(svc)) {
                  // the hotspot is still present and the screen is on
                  // so send out the intent again
                  intentSendingTarget = oftSeenOtherHotspots[idx];
                  Hotspot.hotspotLog(HND.TAG,
                      "X-HND-Missed-Dialog processHndNotifications: Woken up - Resending intent for "
                          + oftSeenOtherHotspots[idx].ssid);
                  oftSeenOtherHotspots[idx].setState(1);
                }
              }
              validNonLearningCount++;
            }
          }
        }
      }
      // deal with the learning list only if the non-learning list
      // processing was NOT done
      if ((oftSeenLearningHotspots != null) && (validNonLearningCount == 0)) {
        // Reached only when a candidate was submitted this pass and no non-learning hotspot was
        // counted. States 1, 2 and 4 count, but state 3 (ignoring) does not, so ignored hotspots
        // never hold back the learning list. A learning entry can't overwrite a target chosen
        // above, because choosing one always increments the count.
        Hotspot.hotspotLog(HND.TAG, "X-HND-Learning Processing "
            + oftSeenLearningHotspots.length + " learning hotspots...");
        for (int idx = 0; idx < oftSeenLearningHotspots.length; idx++) {
          if (svc.isNetworkConfigured(oftSeenLearningHotspots[idx].ssid)) {
            Hotspot
                .hotspotLog(HND.TAG,
                    "X-HND-Learning processHndNotifications: removing already configured net: "
                        + oftSeenLearningHotspots[idx].ssid);
            mOftSeenStore.remove(oftSeenLearningHotspots[idx]);
          } else if (((toSubmit != null)
              && oftSeenLearningHotspots[idx].ssid.equals(toSubmit.ssid.getString()) && oftSeenLearningHotspots[idx].bssid
              .equals(toSubmit.bssid))) {
            // only one sent intent can be pending at
            // a time, otherwise drop the
            // current AP that qualifies.
            if (!mOftSeenStore.isNotificationPending() && !cvnInRange) {
              // it's the current best candidate for the
              // scan so add it to the
              // notification list
              Hotspot.hotspotLog(HND.TAG, "X-HND-Learning Adding "
                  + toSubmit.ssid.toString() + "/" + toSubmit.bssid + " for HND-Notification");
              intentSendingTarget = oftSeenLearningHotspots[idx];
              oftSeenLearningHotspots[idx].setState(1);
            }
            // Stops at the first entry matching this scan's best candidate, whether or not a
            // notification was set up for it.
            break;
          }
        }
      }

      // there can be only one intent sent out per pass

      if (intentSendingTarget != null) {
        // At most one broadcast per pass. In the reporting case a later qualifying entry replaces
        // an earlier one.
        sendOftSeenIntent(intentSendingTarget, timeNow);
      }

    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, 3, "Exception whilst processing HND");
      Hotspot.hotspotLogStackTrace(TAG, e);

    }
  }

  // configured nets go to monitoring, the others are removed from the store
  private void moveRedundantHNDHotspots() {
    OftSeenHotspot[] oftSeenOtherHotspots = mOftSeenStore.getNonLearning();
    if (oftSeenOtherHotspots != null) {
      for (int idx = 0; idx < oftSeenOtherHotspots.length; idx++) {
        if (oftSeenOtherHotspots[idx].state == 4
            || oftSeenOtherHotspots[idx].state == 3
            || oftSeenOtherHotspots[idx].state == 1) {
          if (HotspotService.getInstance().isNetworkConfigured(oftSeenOtherHotspots[idx].ssid)) {
            oftSeenOtherHotspots[idx].resetReportingCounters();
            oftSeenOtherHotspots[idx].setState(2);
            Hotspot.hotspotLog(HND.TAG,
                "Moved already configured net: " + oftSeenOtherHotspots[idx].ssid
                    + " to MONITORING");
          } else {
            mOftSeenStore.remove(oftSeenOtherHotspots[idx]);
            Hotspot.hotspotLog(HND.TAG,
                "Moved " + oftSeenOtherHotspots[idx].ssid + " back to learning");
          }
        }
      }
    }
  }

  private boolean getAnyHNDNetworksInMonitoringState() {
    OftSeenHotspot[] oftSeenOtherHotspots = mOftSeenStore.getNonLearning();
    if (oftSeenOtherHotspots != null) {
      for (int idx = 0; idx < oftSeenOtherHotspots.length; idx++) {
        if (oftSeenOtherHotspots[idx].state == 2) {
          Hotspot
              .hotspotLog(HND.TAG,
                  "HND network in STATE_MONITORING - HND will continue to monitor this network :"
                      + oftSeenOtherHotspots[idx].ssid);

          return true;
        }
      }
    }
    return false;
  }

  private void sendOftSeenIntent(OftSeenHotspot oftSeenHotspot, long timeNow) {
    // set the pending notification before
    // sending the intent
    mOftSeenStore.setNotificationPending(oftSeenHotspot.ssid, oftSeenHotspot.bssid, true);
    Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
    i.putExtra("ssid", oftSeenHotspot.ssid);
    i.putExtra("bssid", oftSeenHotspot.bssid);
    Hotspot.hotspotLog(TAG, "Sending Oft Seen broadcast" + " for ssid=" + oftSeenHotspot.ssid
        + " bssid=" + oftSeenHotspot.bssid);
    HotspotService.getInstance().sendBroadcast(i);

  }

  public void cancelHNDNotificationAndDialog() {
    String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
    String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
    // Does nothing unless a notification is flagged pending and both its SSID and BSSID are
    // stored, so repeated calls are harmless no-ops.
    if (pendingSSID != null && pendingBSSID != null && mOftSeenStore.isNotificationPending()) {
      Hotspot.hotspotLog(TAG,
          "cancelHNDNotificationAndDialog: resetting state, notification and dialog for"
              + pendingSSID);
      mOftSeenStore.setNotificationPending(null, null, false);
      // Records the cancel time as the last sent intent, so the max-notice-frequency wait restarts
      // from the moment of cancelling.
      mOftSeenStore.setLastSentIntent(pendingSSID, pendingBSSID, System.currentTimeMillis());
      HotspotNotificationManager.getInstance().hideHNDNotification();
      HotspotHNDActions.getInstance().doClear();
    }
  }

}
