package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class IntelligentNetworkManager implements HotspotPolicy.PolicyOverride {

  private static final String TAG = "IntelligentNetworkManager";
  public static final int TYPE_WIFI = 0;
  public static final int TYPE_MOBILE = 1;
  public static final int TYPE_UNKNOWN = -1;
  
  // Decisions on how to proceed
  private static final int DECISION_RUNNING = 0;
  private static final int DECISION_SUPPRESSED = 1;
  private static final int DECISION_NO_MANAGED = 2;
  private static final int DECISION_SWITCHING_TO_WIFI = 3;
  private static final int DECISION_MANAGED_LTE = 4;
  private static final int DECISION_MANAGED_NON_LTE = 5;
  private static final int DECISION_UNMANAGED = 6;
  private static final int DECISION_MANUALLY_SELECTED = 7;
  private static final int DECISION_BOTH_BAD = 8;
  private static final int DECISION_SWITCHING_TO_MOBILE = 9;
  private static final int DECISION_MANAGED_WIFI = 10;
  private static final int DECISION_LOGGING_IN = 11;
  private static final int DECISION_SKIPPED = 12;

  /**
   * Milliseconds: 45 seconds to associate after deciding to switch to WiFi.
   */
  private static final long MAX_TIME_TO_SWITCH = (45 * 1000);

  private WeakReference<HotspotService> mService;
  private boolean mWiFiSuppressed = false;
  private boolean mMobileSuppressed = false;
  private boolean mWiFiSkipped = false;
  private boolean mMobileSkipped = false;
  private ScanEntry mBestNetwork = null;
  private int mPreviousDecision = -1;
  /**
   * Set only when a switch to WiFi is decided. It is compared against the evaluation's timestamp.
   */
  private long mSwitchDecisionTime = -1;
  private int mDecision = -1;
  private String mDecisionString = "Disabled";
  private long mLastTimeRun = 0;
  private SwitchReporter mSwitchReporter;
  private int mLastBearerChosen = TYPE_UNKNOWN;
  
  private double mCurrentWifiQoS;
  private double mCurrentMobileQoS;

  private EchoResults mCurrentWifiEchoResults;
  private EchoResults mCurrentMobileEchoResults;
  private double mCurrentRsrqScore;
  private double mCurrentLinkScore;
  private double mCurrentRssiScore;

  private double mLastSuppressedWifiDataRate;
  private double mLastSuppressedMobileDataRate;

  /**
   * Maps BSSID to first-seen time in milliseconds. It is static and shared by all instances.
   */
  private static ConcurrentHashMap<String, Long> firstSeenCache = new ConcurrentHashMap<String, Long>();

  private static final String CONNECTIVITY_PREFERENCE = "abc-connectivity-preference";

  public IntelligentNetworkManager(HotspotService svc) {
    mService = new WeakReference<HotspotService> (svc);
    mSwitchReporter = new SwitchReporter();
  }
  
  private String typeName(int t) {

    String s;
    switch (t) {
    case TYPE_WIFI:
      s = "WiFi";
      break;

    case TYPE_MOBILE:
      s = "Mobile";
      break;
    default:
      s = "Unknown";
    }

    return s;
  }
  
  public int getLastBearerChosen() {
    return mLastBearerChosen;
  }
  
  /**
   * Ranks the two bearers and returns the winner. Mobile QoE is scaled by twice the connectivity
   * preference, so 0.5 weighs both equally, 0.25 halves mobile and 1.0 doubles it. The padding is
   * added only to the bearer currently in use, which keeps small score changes from flipping the
   * choice.
   */
  private int chooseBearer(HotspotService svc, double wifiQoE, double mobileQoE, int currentBearerType, double padding) {
    
    double mobilerank;
    double wifirank;
    double val;
    int bearer;

    HotspotPolicy policy = svc.getHotspotPolicy();

    // The roaming weight replaces the user preference only when policy enables the override and
    // the service reports roaming. Its default of 0.25 halves the mobile rank.
    boolean roaming_override = 
        policy.getValueBoolean("connectivity-roaming-override", false);

    boolean roaming_case = false;
    if(roaming_override && svc.getRoaming()) {
        roaming_case = true;
    }

    if(roaming_case) {
        val = policy.getValueDouble("connectivity-roaming", 0.25);
    } else {
        val = connectivityPreference();
    }
    
    // Example: preference 0.5, mobile 0.5, WiFi 0.6, padding 0.1 while on mobile gives mobilerank
    // 0.6 and wifirank 0.6. That is a tie, so the current bearer stays.
    mobilerank = 2*val*mobileQoE;
    wifirank = wifiQoE;
    
    // Padding goes to neither side for an unknown current type. A tie then returns TYPE_UNKNOWN,
    // which neither caller compares against.
    switch (currentBearerType) {
    case TYPE_WIFI:
      wifirank += padding;
      break;
    case TYPE_MOBILE:
      mobilerank += padding;
      break;
    default:
      Hotspot.hotspotLog(TAG, "Unexpected current bearer type: " + currentBearerType);
      break;
    }

    Hotspot.hotspotLog(TAG, String.format(Locale.US, "mobilerank = %.3f, wifirank = %.3f, slider = %.3f, %s",
        mobilerank, wifirank, val, (roaming_case?"Roaming override mode!!":"")));
    
    if (mobilerank > wifirank) {
      bearer = TYPE_MOBILE;
    } else if (wifirank > mobilerank) {
      bearer = TYPE_WIFI;
    } else {
      // equal ranks keep the current bearer
      bearer = currentBearerType;
    }

    Hotspot.hotspotLog(TAG, "Selected " + typeName(bearer));

    // Recorded on every call, including the second call after an active QoS check, so
    // getLastBearerChosen reflects the most recent comparison.
    mLastBearerChosen = bearer;
    return bearer;
  }
    
  private double estimatedScore(ScanList sl, ScanEntry se) {
    return HotspotQoE.qosScore(sl, se);
  }
  
  /**
   * Returns true when the network was already configured and was only enabled; that path leaves
   * the inserted marker unchanged. Otherwise it removes any earlier inserted SSID, then adds by
   * profile, by encrypted profile, or as open, and marks the result inserted. It returns false
   * when the database cannot be opened or any step throws.
   */
  private boolean addWiFiNetwork(ScanList sl, ScanEntry se) {
    HotspotService svc = mService.get();
    boolean encrypted = false;
    boolean wpa = false;
    
    if (se == null) {
      return false;
    }
    
    // Encryption is taken only from WPA or WEP in the capabilities text. Null capabilities count
    // as open.
    if (se.capabilities != null) {
      wpa = se.capabilities.contains("WPA");
      boolean wep = se.capabilities.contains("WEP");
      boolean eap = se.capabilities.contains("EAP");
      encrypted = wpa | wep;
    }
    
    if(svc.isNetworkConfigured(se.ssid, encrypted)) {
          Hotspot.hotspotLog(TAG, "Attempt to add existing network: " + ssidToString(se.ssid));
          HotspotRadioControl.enableNetworkEntry(svc, se.ssid);
          return true;
    }
    
    Hotspot.hotspotLog(TAG, "addWiFiNetwork(sl, " + ssidToString(se.ssid) + ")");
    
    // remove any currently inserted SSID
    SSID inserted = sl.insertedSsid();
    if (inserted != null) {
      Hotspot.hotspotLog(TAG,
          "Removing previously inserted network: "
              + inserted.toString());
      svc.removeNetwork(inserted);
    }
    
    boolean result = false;
    HotspotDB db = null;
    try {
      db = new HotspotDB(svc);
      if (!db.dbOpen()) {
        Hotspot.hotspotLog(TAG, "Profile db not open");
        return false;
      }
      // Lookup order: a matching profile first, then an encrypted profile when the network is
      // encrypted, and finally an open entry.
      HotspotProfile profile = db.getProfile(se.ssid, encrypted);
      if (profile != null) {
          //Network entry for which a profile is available
            HotspotRadioControl.addNetworkEntry(svc, profile, false);
            sl.markInserted(se.ssid);
      } else if(encrypted == true) {
          //Look for EAP Profile
         HotspotEncProfile eapProfile= db.getEncProfile(se.ssid);
         if(eapProfile != null) {
             //Network entry for which EAP profile is available
             HotspotRadioControl.addNetworkEntry(svc, eapProfile, false, false, wpa);
             sl.markInserted(se.ssid);
         } else {
           //No EAP profile could be found
             //try to add as if open
             HotspotRadioControl.addOpenNetworkEntry(svc, se.ssid, false);
             sl.markInserted(se.ssid);
         } 
     } else {
        HotspotRadioControl.addOpenNetworkEntry(svc, se.ssid, false);
        sl.markInserted(se.ssid);
     }
      result = true;
    } catch (Exception e) {
      Hotspot.hotspotLog(TAG, "Exception trying to enable "
          + ssidToString(se.ssid) + ": " + e.toString());
    } finally {
      // The database is closed even on the early return for an unopened database.
      if (db != null) {
        db.dbClose();
      }
    }
    
    return result;
  }

  private boolean removeWiFiNetwork() {
    HotspotService svc = mService.get();
    svc.removeCurrentNetwork();
    return true;
  }
  
  private boolean removeWiFiNetwork(ScanList sl, ScanEntry se) {
    return removeWiFiNetwork(sl, se.ssid);
  }
  
  private boolean removeWiFiNetwork(ScanList sl, SSID ssid) {
    HotspotService svc = mService.get();
    svc.removeNetwork(ssid);
    return true;
  }
  
  /**
   * Picks the strongest managed or preferred network that is at least min_age old. On equal RSSI
   * the later entry wins because of >=. Any private network in the list aborts the whole selection
   * and yields null.
   */
  private ScanEntry selectBestNetwork(ScanList sl, long min_age) {
    List<ScanEntry> networks = sl.getActive(min_age);
    ScanEntry best = null;
    // Starting at Integer.MIN_VALUE lets any RSSI qualify.
    int highest_rssi = Integer.MIN_VALUE;
    
    if (networks != null) {
      for (ScanEntry s: networks) {
        if (s.getPrivate()) { // skip entire scan
          Hotspot.hotspotLog(TAG, "Found a private network" + ssidToString(s.ssid));
          best = null;
          break;
        }
        
        if ((s.isManaged() || s.isPreferred()) &&
            s.rssi >= highest_rssi) {

          Hotspot.hotspotLog(TAG, "Found a managed network " + ssidToString(s.ssid) + " with rssi:" + s.rssi);

          best = s;
          highest_rssi = s.rssi;
        }
        
      }
    }
    
    return best;
  }
  
  /**
   * Hysteresis is read in minutes and converted to milliseconds, so 2 gives 120000. Without
   * hysteresis, the policy value is used as is.
   */
  private Integer getMinScanEntryAge() {
    HotspotService svc = mService.get();
    HotspotPolicy hp = svc.getHotspotPolicy();
    Context context = svc.getBaseContext();

    Integer result;
    if (HysteresisHelper.hasHysteresis(context, true)) {
      result = (60*1000) * HysteresisHelper.getHysteresis(context, 0);
    } else {
      result = hp.getValueInteger("min-scan-entry-age", 0);
    }

    return result;
  }
  
  public void evaluateNetwork() {
    try {
      HotspotService svc = mService.get();
      HotspotPolicy hp = svc.getHotspotPolicy();
      HotspotStatistics hs = svc.getHotspotStatistics();
      double MIN_MOBILE_SCORE = hp.getValueDouble("min-mobile-score");
      double MIN_WIFI_SCORE =  hp.getValueDouble("min-wifi-score");
      double CURRENT_CONN_PAD =   hp.getValueDouble("current-conn-pad");
      long MIN_SCAN_ENTRY_AGE = getMinScanEntryAge();
      WiFiManager wm;

      Hotspot.hotspotLog(TAG, "Evaluating networks...");
      // Evaluation stops only when a WiFiManager exists and reports WiFi disabled. A null manager
      // lets evaluation continue.
      if((wm = svc.getWiFiManager())!=null){    
          if (!wm.isWifiEnabled()) {
            Hotspot.hotspotLog(TAG, "WiFi Disabled; skipping evaluation");
            return;
          }
      }
      
      boolean onWifi = CoreUtils.isWifiConnected(svc.getContext(), null);

      ScanList sl = new ScanList(svc);
      long now = System.currentTimeMillis();

      // Setting RUNNING first copies the last round's final decision into mPreviousDecision. The
      // switching-to-WiFi timeout check in decideEvaluation depends on that, so this call must
      // stay ahead of it.
      setDecision(DECISION_RUNNING, null, onWifi);

      Hotspot.hotspotLog(TAG, 4, 
          sl.toString() + "," + 
          onWifi + "," + 
          CURRENT_CONN_PAD + "," + 
          MIN_SCAN_ENTRY_AGE + "," + 
          now + "," + 
          MIN_WIFI_SCORE + "," + 
          MIN_MOBILE_SCORE);
      
      
      // An exception thrown here skips the LTE quality report but is still logged, and completion
      // is still logged in finally.
      decideEvaluation(sl, onWifi, svc, CURRENT_CONN_PAD, MIN_SCAN_ENTRY_AGE,
          now, MIN_WIFI_SCORE, MIN_MOBILE_SCORE, hs);

      // analytics reporting
      updateLteQualityReport();

    } catch (Exception e) {
      Hotspot.hotspotLogStackTrace(TAG, e);
    } finally {
      Hotspot.hotspotLog(TAG, "Evaluation Complete");
    }

    return;
  }

  private void decideEvaluation(ScanList sl, boolean onWifi,
      HotspotService svc, double CURRENT_CONN_PAD,
      long MIN_SCAN_ENTRY_AGE, long now, double MIN_WIFI_SCORE,
      double MIN_MOBILE_SCORE, HotspotStatistics hs) {
    Hotspot.hotspotLog(TAG, 4, "evaluating decision");
    // The skip flag is checked before suppression and applies whether or not WiFi is connected.
    if (mWiFiSkipped) {
      setDecision(DECISION_SKIPPED, null, onWifi);
      if (!onWifi) {
        svc.scheduleScanTask(false);
      }
    } else if (!switchingSuppressed(onWifi)) {
      ScanEntry best;

      if (!onWifi) { 
          Hotspot.hotspotLog(TAG, 4, "evaluating not on wifi");
        best = selectBestNetwork(sl, MIN_SCAN_ENTRY_AGE);
        if (svc.isEvalModeEnabled()) {
            evalMessageOnHysteresis(sl, best, MIN_SCAN_ENTRY_AGE, now);
        }

        if(mBestNetwork != null) {
            Hotspot.hotspotLog(TAG, "Previous decision: "+
                    decisionString(mPreviousDecision, ssidToString(mBestNetwork.ssid))); 
        }else {
            Hotspot.hotspotLog(TAG, "Previous decision: "+
                    decisionString(mPreviousDecision, null)); 
        }
        // check for already on the way to WiFi
        if ((mPreviousDecision == DECISION_SWITCHING_TO_WIFI) &&
            (mBestNetwork != null)) {
          // A switch already in progress gets MAX_TIME_TO_SWITCH to associate. Until then the
          // decision is reasserted and the method returns early, without scoring, without touching
          // the inserted network and without rescheduling a scan.
          if ((now - mSwitchDecisionTime) > MAX_TIME_TO_SWITCH) {
            // give up on previous selection, find a new best
            if ((best != null) && mBestNetwork.ssid.equals(best.ssid)) {
              // repeated selection; add to blacklist
              removeWiFiNetwork(sl, mBestNetwork.ssid);
              // Blacklisting happens only when the timed-out network is chosen as best again. A
              // different best network is simply used, and the stale one is removed later as a
              // mismatched inserted entry.
              sl.setBlacklisted(mBestNetwork.ssid, mBestNetwork.bssid);
              Hotspot.hotspotLog(TAG, "Failed to associate with " +
                  mBestNetwork.ssid.fullString() + "; blacklisted");
              if(svc.isEvalModeEnabled()) {
                  EvalModeManager.processFeatureAction("BLACKLISTING_INM",
                  mBestNetwork.ssid, svc.getBaseContext());
              }
              // Reselecting after the blacklist keeps the same minimum age, so the result may be
              // null and lead to DECISION_NO_MANAGED.
              best = selectBestNetwork(sl, MIN_SCAN_ENTRY_AGE);
            }
          } else {
            // don't go re-trigger connection process
            Hotspot.hotspotLog(TAG,
                "Leaving decision unchanged; not enough time since previous decision");
            setDecision(DECISION_SWITCHING_TO_WIFI, mBestNetwork.ssid, onWifi);
            return;
          }
        }
  
        double wifiQoS = 0.0;
        HotspotQoE qoe = svc.getHotspotQoE();
        // With an LTE link and passive QoE, an active check runs before scoring so that a mobile
        // score is available. The mobile score used below is whatever mCurrentMobileQoS holds
        // afterwards.
        if (best != null) {
          
          // run QoS explicitly if we have LTE and wireless QoS is passive
          if (qoe.isPassive() && HotspotRadioControl.isLTENetwork()) {
            Hotspot.hotspotLog(TAG, "Running active QoS to get mobile data");
            qoe.setActive();
            qoe.doQoSCheck(null, null);
          }

          Hotspot.hotspotLog(TAG, "Best WiFi network: " + ssidToString(best.ssid) + "/" + best.bssid);
          wifiQoS = estimatedScore(sl, best);
          mCurrentWifiQoS = wifiQoS;
          mBestNetwork = best;
          
          hs.addSeenCvnNetwork(best.ssid, now);
        } else {
          Hotspot.hotspotLog(TAG, "No managed networks found");
          mBestNetwork = null;
        }
        // Mobile QoS is never measured here. It is the last value pushed in through
        // setCurrentMobileQoS.
        double mobileQoS = mCurrentMobileQoS;

        // note currently inserted SSID
        SSID inserted = sl.insertedSsid();
        
        // sanity check in case we have a preferred network that is
        // going to replace our currently inserted network
        if ((inserted != null) &&
            (best != null) &&
            (!inserted.equals(best.ssid))) {
          // At most one network is kept inserted. A different best network causes the old one to
          // be removed before anything is added.
          Hotspot.hotspotLog(TAG,
              "Current best network not the same as inserted "
                  + ssidToString(best.ssid) + " != "
                  + inserted.toString());
          removeWiFiNetwork(sl, inserted);
        }

        // No best network means any inserted entry is removed from the supplicant config.
        if (best == null) {
          setDecision(DECISION_NO_MANAGED, null, onWifi);
          svc.passiveQosTest(); // run passive QoS
          if (inserted != null) {
            // remove from wifi supplicant config.
            removeWiFiNetwork(sl, inserted);
          }
        } else {
          // Off WiFi the current bearer is mobile, so the padding favours staying on mobile. WiFi
          // must win by more than CURRENT_CONN_PAD before a network is added.
          if ((chooseBearer(svc, wifiQoS, mobileQoS,
              TYPE_MOBILE, CURRENT_CONN_PAD) ==
              TYPE_WIFI)) {
            reportSwitchToWifi(wifiQoS);
            setDecision(DECISION_SWITCHING_TO_WIFI, best.ssid, onWifi);
            // The timestamp starts the MAX_TIME_TO_SWITCH window checked on later rounds.
            mSwitchDecisionTime = now;
            addWiFiNetwork(sl, best);
            mSwitchReporter.flagForCVNNonSelection();
          } else if (HotspotRadioControl.isLTENetwork()) {
            svc.passiveQosTest(); // run passive QoS
            removeWiFiNetwork(sl, best);
            setDecision(DECISION_MANAGED_LTE, best.ssid, onWifi);
          } else {
            svc.passiveQosTest(); // run passive QoS
            setDecision(DECISION_MANAGED_NON_LTE, best.ssid, onWifi);
            removeWiFiNetwork(sl, best);
          }
        }
        
        // set up for next evaluation 
        svc.scheduleScanTask(false);
        
      } else { // On WiFi
          Hotspot.hotspotLog(TAG, 4, "evaluating already on wifi");
        double wifiQoS;
        double mobileQoS;
        
        // Once on WiFi, the last bearer is WiFi whatever the outcome below.
        mLastBearerChosen = TYPE_WIFI;
        
        // status 0: login still in progress
        if(svc.getCurrentStatus()==0){
          setDecision(DECISION_LOGGING_IN, null, onWifi);
          return;
        }
        
        // If the service cannot name the current network, the system WifiManager's connection info
        // is tried. Any failure there is logged and treated as an unknown network.
        ScanEntry currentSe = svc.currentNetworkEntry();
        if (currentSe == null) {
          // we may not know what network we're on
          try {
            Hotspot.hotspotLog(TAG, "Trying to get current network from System Service WiFi manager");
            WifiManager wifi = (WifiManager)
                svc.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
              android.net.wifi.WifiInfo i = wifi.getConnectionInfo();
              currentSe = sl.entry(new SSID(i));
            }
          } catch (Exception e) {

            Hotspot.hotspotLogStackTrace(TAG, e);
          }
        }
        
        // Unknown or unmanaged networks clear the inserted marker and cancel scanning. A manually
        // selected managed network clears the marker but keeps the scan schedule.
        if (currentSe == null) {
          setDecision(DECISION_UNMANAGED, null, onWifi);
          sl.clearInserted();
          svc.singleQosTest();
          svc.cancelScanTask();
        } else if (!currentSe.isManaged() && !currentSe.isPreferred()) {
          setDecision(DECISION_UNMANAGED, currentSe.ssid, onWifi);
          sl.clearInserted();
          svc.singleQosTest();
          svc.cancelScanTask();
        } else if (!currentSe.inserted) {
          // manual selected network 
          setDecision(DECISION_MANUALLY_SELECTED, currentSe.ssid, onWifi);
          sl.clearInserted(); 
          svc.passiveQosTest(); // run passive QoS
        } else {
          mobileQoS = mCurrentMobileQoS;
          wifiQoS = mCurrentWifiQoS;
          Hotspot.hotspotLog(TAG, String.format(Locale.US, "Already on WiFi; wifi=%.3f, mobile=%.3f",
              wifiQoS,
              mobileQoS));

          // Equal scores, or both under their minimums, leave the connection alone. A WiFi score
          // under its minimum switches to mobile without ranking, even when mobile is also at its
          // floor.
          if (wifiQoS == mobileQoS ||
              ((wifiQoS < MIN_WIFI_SCORE) &&
                  (mobileQoS < MIN_MOBILE_SCORE))) {
            
            setDecision(DECISION_BOTH_BAD, null, onWifi);
          } else if (wifiQoS < MIN_WIFI_SCORE) {
            
            removeWiFiNetwork();
            setDecision(DECISION_SWITCHING_TO_MOBILE, null, onWifi);
            reportSwitchToMobile();
            // The failed-network entry is recorded with the same code 4 on every switch-to-mobile
            // path.
            hs.addFailedNetwork(currentSe.ssid, currentSe.bssid, 4);
          } else {
            // Current bearer is WiFi, so the padding favours staying. Mobile must beat WiFi by
            // more than CURRENT_CONN_PAD.
            if ((chooseBearer(svc, wifiQoS,
                mobileQoS, TYPE_WIFI,
                CURRENT_CONN_PAD) ==
                TYPE_MOBILE)) {
              // run active QoS for closure if on LTE
              HotspotQoE qoe = svc.getHotspotQoE();
              // On LTE with passive measurement, the mobile verdict is checked again after an
              // active QoS run. The fields are re-read below so that scores stored by the check
              // take part in the second comparison.
              if (qoe.isPassive() && HotspotRadioControl.isLTENetwork()) {
                Hotspot.hotspotLog(TAG, "Running active QoS to verify decision");
                qoe.setActive();
                qoe.doQoSCheck(currentSe.ssid.getString(), currentSe.bssid);
                wifiQoS = mCurrentWifiQoS;
                mobileQoS = mCurrentMobileQoS;
              
                if ((chooseBearer(svc, wifiQoS,
                    mobileQoS, TYPE_WIFI,
                    CURRENT_CONN_PAD) ==
                    TYPE_MOBILE)) {
                  removeWiFiNetwork();
                  setDecision(DECISION_SWITCHING_TO_MOBILE, null, onWifi);
                  reportSwitchToMobile();
                  hs.addFailedNetwork(currentSe.ssid, currentSe.bssid, 4);
                } else {
                  setDecision(DECISION_MANAGED_WIFI, currentSe.ssid, onWifi);
                }
                // The passive test for the next round runs whatever the second comparison decided.
                svc.passiveQosTest(); // run passive QoS for next round
              } else {                
                removeWiFiNetwork(); 
                setDecision(DECISION_SWITCHING_TO_MOBILE, null, onWifi);
                reportSwitchToMobile();
                hs.addFailedNetwork(currentSe.ssid, currentSe.bssid, 4);
              }

            } else {

              setDecision(DECISION_MANAGED_WIFI, currentSe.ssid, onWifi);
              svc.passiveQosTest(); // run passive QoS for next round
            }
          }
        }
      }
    } else { // WiFi Suppressed
        Hotspot.hotspotLog(TAG, 4, "evaluating switching suppressed");
      setDecision(DECISION_SUPPRESSED, null, onWifi);
      if (!onWifi) {
        svc.scheduleScanTask(false);
      }
    }
  }

  /**
   * Returns true and reports a motion-detection reason while the best BSSID is still inside its
   * age window. The cache is static, so first-seen times outlive a single manager instance.
   */
  private boolean evalMessageOnHysteresis(ScanList sl,
      ScanEntry best, long min_scan_entry_age, long now) {
      if (best == null) {
          return false;
      }

      Hotspot.hotspotLog(TAG, 4, "evaluating hysteresis");

      // A BSSID seen for the first time gets firstSeen = now. With a positive age, that makes the
      // first sighting always fall inside the window.
      long firstSeen = now;

      // cache first seen for best scan
      if (firstSeenCache.containsKey(best.bssid)) {
          Hotspot.hotspotLog(TAG, 4,
                  "evaluating Hysteresis : retrieving cache SSID + "
                          + ssidToString(best.ssid));
      firstSeen = firstSeenCache.get(best.bssid);
    } else {
        Hotspot.hotspotLog(TAG, 4,
                "evaluating Hysteresis : adding cache SSID + "
                        + ssidToString(best.ssid));
      firstSeenCache.put(best.bssid, now);
    }

      // clean out cached scans not in scanlist
    for (String bssid : firstSeenCache.keySet()) {
      // ConcurrentHashMap allows removal while iterating its key set. BSSIDs missing from the
      // current scan list are dropped, so a network that returns starts its window again.
      if (!sl.isInScanList(bssid)) {
        firstSeenCache.remove(bssid);
            Hotspot.hotspotLog(TAG, 4,
                    "evaluating Hysteresis : removing from cache BSSID + "
                            + bssid);
      } else {
            Hotspot.hotspotLog(TAG, 4,
                    "evaluating Hysteresis : keeping in cache BSSID + "
                            + bssid);
      }

    }
    
    try {
      // find out if best scan is new or existed before
      if (min_scan_entry_age > 0) {

          Hotspot.hotspotLog(TAG, 4,
                  "evaluating Hysteresis : possible");
          Hotspot.hotspotLog(TAG, 4,
                  "evaluating  best seen :" + firstSeen);
          Hotspot.hotspotLog(TAG, 4,
                  "evaluating AGE:" + min_scan_entry_age);
          Hotspot.hotspotLog(TAG, 4,
                  "evaluating NOW:" + now);

          // Example: first seen at t, age 120000, now t+60000 gives t+120000 > t+60000, so the
          // network still counts as new.
          if (firstSeen + min_scan_entry_age > now) {
         // if new, then we will message user
              Hotspot.hotspotLog(TAG, 4,
                      "evaluating Hysteresis : true");
              Hotspot.hotspotLog(TAG, 4,
                      "evaluating  firstSeen + age >" + now);
              
              EvalModeManager.processReason(mService.get().getBaseContext(),
                  EvalModeReason.REASON_MOTION_DETECTION,
                      best.ssid, now, connectivityPreference());
         return true;
        } else if (best.getFirstSeen() == 0) {
            //Artificially mark it as seen 1 minute ago.
          best.setFirstSeen(now - 60000);
          sl.updateFirstSeen(best);
        }

      } else {
          Hotspot.hotspotLog(TAG, 4,
                  "evaluating AGE:" + min_scan_entry_age);
          Hotspot.hotspotLog(TAG, 4,
                  "evaluating NOW:" + now);
      }

    } catch (Exception e) {
        Hotspot.hotspotLog(TAG, 4,
                "evaluating hysteresis exception");
        Hotspot.hotspotLogStackTrace(TAG, e);
    }

    return false;
  }

  private String ssidToString(SSID ssid) {
    return (ssid == null ? "<UNKNOWN>" : ssid.fullString());
  }

  private synchronized void setDecision(int d, SSID ssid, boolean onWifi) {
    mLastTimeRun = System.currentTimeMillis();
    
    // RUNNING posts no notification and no eval-mode reason, but like every decision it refreshes
    // mLastTimeRun and the decision string.
    if (d != DECISION_RUNNING) {
      Hotspot.hotspotLog(TAG, "set decision (" + d + ") ssid=" + ssidToString(ssid) 
              + (onWifi?" Wifi":"Mobile"));
      notifyDecision(d, ssidToString(ssid), onWifi);
      
      HotspotService svc = mService.get();
      if(svc.isEvalModeEnabled()) { 
        EvalModeReason evalReason = getEvalReasonFromINMDecision(d, onWifi);
        EvalModeManager.processReason(mService.get().getBaseContext(),
            evalReason, ssid, mLastTimeRun, connectivityPreference());
      }
    } else {
      // Only the RUNNING transition saves the previous decision. Every other call just overwrites
      // mDecision, so mPreviousDecision always holds the last decision that came before a RUNNING
      // call.
      mPreviousDecision = mDecision;
    }
    mDecision = d;
    if (ssid == null) {
      mDecisionString = decisionString(d, "<UNKNOWN>"); 
    } else {
      mDecisionString =
        decisionString(d, ssidToString(ssid));
    }
    Hotspot.hotspotLog(TAG, "DECISION: " + mDecisionString);
  }
  
  /**
   * Returns a copy under the same lock that setDecision holds.
   */
  public synchronized String lastDecision() {
    return new String(mDecisionString);
  }
  
  public synchronized Date lastDecisionTime() {
    return new Date(mLastTimeRun);
  }
  
  public void setCurrentWifiQoS(double qos) {
    setCurrentWifiQoS(qos, false, false);
  }
  
  /**
   * This overload replaces both flags, so the one-argument form clears suppression and skipping.
   */
  public void setCurrentWifiQoS(double qos, boolean suppressed, boolean skipped) {
    Hotspot.hotspotLog(TAG, String.format(Locale.US, "Setting WiFi Score to %.3f (%ssuppressed)",
        qos, (suppressed ? "" : "not ")));
    mCurrentWifiQoS = qos;
    mWiFiSuppressed = suppressed;
    mWiFiSkipped = skipped;
  }
  
  public double currentWifiQoS() {
    return mCurrentWifiQoS;
  }
  
  public void setCurrentMobileQoS(double qos) {
    setCurrentMobileQoS(qos, false);
  }
  
  public void setCurrentMobileQoS(double qos, boolean suppressed) {
    HotspotService svc = mService.get();
    HotspotPolicy hp = svc.getHotspotPolicy();
    double MIN_MOBILE_SCORE = hp.getValueDouble("min-mobile-score");
    // Mobile QoS is floored at the policy minimum. For example, with a minimum of 0.2, a measured
    // 0.1 is stored as 0.2.
    if (qos >= MIN_MOBILE_SCORE) {
      Hotspot.hotspotLog(TAG, String.format(Locale.US, "Setting Mobile Score to %.3f", qos));
      mCurrentMobileQoS = qos;
    } else {
      Hotspot.hotspotLog(TAG, String.format(Locale.US, "Forcing Mobile Score to %.3f", MIN_MOBILE_SCORE));
      mCurrentMobileQoS = MIN_MOBILE_SCORE;
    }
    mMobileSuppressed = suppressed;
  }
  
  public double currentMobileQoS() {
    return mCurrentMobileQoS;
  }

  /**
   * Only the flag for the bearer currently in use matters.
   */
  private boolean switchingSuppressed(boolean onWifi) {
    if (onWifi) {
      return mWiFiSuppressed;
    } else {
      return mMobileSuppressed;
    }
  }

  /*
   * Policy updated
   */
  
  public void updatePolicy() {
    Hotspot.hotspotLog(TAG, "updatePolicy() called");

    HotspotService svc = mService.get();
    if (svc != null) {
        ScanList sl = new ScanList(mService.get());
        sl.policyUpdated(svc.getHotspotPolicy());
    }
  }

  public SwitchReporter switchReporter() {
    return mSwitchReporter;
  }
  
  @Override
  public void reloadPolicy() {
  }
  
  @Override
  public NSObject objectForKey(String key) {
    return null;
  }

  /**
   * A stored user preference wins. Otherwise the fallback is the policy double whose key name is
   * itself read from policy. Values pass through float, so some precision is lost.
   */
  public double connectivityPreference() {
    HotspotService svc = mService.get();
    SharedPreferences prefs =
        svc.getSharedPreferences("hotspotservice", 0);
    String sliderPrefStr =
        svc.getHotspotPolicy().getValueString("intelligent-network-selection-mode-default");
    float sliderPrefNum =
        (float) svc.getHotspotPolicy().getValueDouble(sliderPrefStr);

   return prefs.getFloat(CONNECTIVITY_PREFERENCE, sliderPrefNum);
  }

  public void setConnectivityPreference(double val) {
    SharedPreferences prefs =
        mService.get().getSharedPreferences("hotspotservice", 0);
    SharedPreferences.Editor prefedit = prefs.edit();
    prefedit.putFloat(CONNECTIVITY_PREFERENCE, (float) val);
    // commit writes synchronously, so the value is stored before this returns.
    prefedit.commit();
  }

  public ScanEntry bestWiFiNetwork() {
    return mBestNetwork;
  }

  public void setCurrentWifiEchoResults(EchoResults e) {
     mCurrentWifiEchoResults = e;
  }

  public void setCurrentMobileEchoResults(EchoResults e) {
     mCurrentMobileEchoResults = e;
  }

  public void setCurrentRsrqScore(double s) {
     mCurrentRsrqScore = s;
  }

  public void setCurrentLinkScore(double s) {
     mCurrentLinkScore = s;
  }

  public void setCurrentRssiScore(double s) {
     mCurrentRssiScore = s;
  }

  private void reportSwitchToWifi(double cvnCVEAScore) {
      HashMap<String, Object> me = null;
      if(mCurrentMobileEchoResults == null) {
          Hotspot.hotspotLog(TAG, "recordSwitchToMobile(): mCurrentMobileEchoResults is null.");
      } else {
          me = mCurrentMobileEchoResults.map();
      }
      // The history score is always reported as 0.0. A missing mobile echo result is passed on as
      // null.
      double cvnHistoryScore = 0.0; 
      HashMap<String, Object> ans = new HashMap<String, Object>();
      ans.put("mscr", mCurrentMobileQoS);
      ans.put("mrsrq", mCurrentRsrqScore);
      ans.put("wescr", cvnCVEAScore);
      ans.put("rssi", mCurrentRssiScore);
      ans.put("whsrc", cvnHistoryScore);
      mSwitchReporter.recordSwitchToWifi(ans, me);
  }

  private void reportSwitchToMobile() {
      HashMap<String, Object> me = null;
      if(mCurrentMobileEchoResults == null) {
          Hotspot.hotspotLog(TAG, "recordSwitchToMobile(): mCurrentMobileEchoResults is null.");
      } else {
          me = mCurrentMobileEchoResults.map();
      }

      HashMap<String, Object> we = null;
      if(mCurrentWifiEchoResults == null) {
          Hotspot.hotspotLog(TAG, "recordSwitchToMobile(): mCurrentWifiEchoResults is null.");
      } else {
          we = mCurrentWifiEchoResults.map();
      }

      HashMap<String, Object> ans = new HashMap<String, Object>();
      ans.put("mscr", mCurrentMobileQoS);
      ans.put("mrsrq", mCurrentRsrqScore);
      ans.put("wscr", mCurrentWifiQoS);
      ans.put("wlnk", mCurrentLinkScore);
      mSwitchReporter.recordSwitchToMobile(ans, me, we);
  }

  /*
   * Called after each network evaluation; increments
   * the counter matching the current mobile QoS
   * for reporting.
   */
  private void updateLteQualityReport() {
    HotspotService svc = mService.get();
    AnalyticsReporter r = svc.getAnalyticsReporter();

    if (r != null) {
      // Buckets are half-open: 0.25 counts in ltemb, 0.5 in ltemd and 0.75 in ltemg.
      if (mCurrentMobileQoS < .25) {
        r.incValue("ltemn");
      } else if (mCurrentMobileQoS < .5) {
        r.incValue("ltemb");
      } else if (mCurrentMobileQoS < .75) {
        r.incValue("ltemd");
      } else {
        r.incValue("ltemg");
      }
    }
  }
  
  private void notifyDecision(int decision, String from, boolean onWifi) {
    HotspotService svc = mService.get();

    // quick check for if notifications are enabled using policy
    // flag
    HotspotPolicy policy = svc.getHotspotPolicy();
    // Notifications are off unless policy enables them, since the default is false.
    if (!policy.getValueBoolean("inm-notifications-enabled", false)) {
      return;
    }

    String msg;
    int icon;

    if (decision == DECISION_RUNNING) {
      icon = ResourceHelper.getId(svc, "status_anim_updating");
    } else {
      icon = ResourceHelper.getId(svc, (onWifi ? "status_online"
          : "status_offline"));
    }
 
    switch (decision) {
    case DECISION_RUNNING:
      msg = ResourceHelper.getString(svc, "inm_evaluating");
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_SUPPRESSED:
      msg = ResourceHelper.getString(svc, "inm_suppressed");
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_NO_MANAGED:
      msg = ResourceHelper.getString(svc, "inm_no_managed");
      Hotspot.hotspotLog(TAG, "Msg = " + msg);
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_SWITCHING_TO_WIFI:
      msg = ResourceHelper.getString(svc, "inm_switching_to_wifi") + from;
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_MANAGED_LTE:
    case DECISION_MANAGED_NON_LTE:
      msg = ResourceHelper.getString(svc, "inm_mobile_managed");
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_UNMANAGED:
      msg = ResourceHelper.getString(svc, "inm_unmanaged");
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_MANUALLY_SELECTED:
      msg = ResourceHelper.getString(svc, "inm_manual_wifi") + from;
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_BOTH_BAD:
      msg = ResourceHelper.getString(svc, "inm_no_difference");
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_SWITCHING_TO_MOBILE:
      msg = ResourceHelper.getString(svc, "inm_switching_to_mobile");
      svc.postServiceNotification(msg, icon, 0);
      break;
    case DECISION_MANAGED_WIFI:
      msg = ResourceHelper.getString(svc, "inm_managed_wifi") + from;
      svc.postServiceNotification(msg, icon, 0);
      break;
    // Login in progress deliberately posts nothing.
    case DECISION_LOGGING_IN:
      break;
    default:
      Hotspot.hotspotLog(TAG, "ERROR: Unexpected decision: " + decision);
    }
  }
  
  private String decisionString(int d, String ssid) {
    String s;
    switch (d) {
    case DECISION_RUNNING:
      s = new String("Running...");
      break;

    case DECISION_SUPPRESSED:
      s = new String("Switching suppressed by traffic");
      break;

    case DECISION_NO_MANAGED:
      s = new String("No managed WiFi networks; staying on mobile");
      break;

    case DECISION_SWITCHING_TO_WIFI:
      s = new String("Trying to switch to " + ssid);
      break;

    case DECISION_MANAGED_LTE:
      s = new String("Managed WiFi available (" + ssid +
          "); staying on LTE");
      break;

    case DECISION_MANAGED_NON_LTE:
      s = new String("Managed WiFi available (" + ssid +
          "); staying on non-LTE");
      break;

    case DECISION_UNMANAGED:
      s = new String("Staying on unmanaged WiFi " + ssid);
      break;

    case DECISION_MANUALLY_SELECTED:
      s = new String("Staying on manually selected WiFi " + ssid);
      break;

    case DECISION_BOTH_BAD:
      s = new String("Not switching (equal or both networks bad)");
      break;

    case DECISION_SWITCHING_TO_MOBILE:
      s = new String("Switching to mobile");
      break;

    case DECISION_MANAGED_WIFI:
      s = new String("Staying on managed WiFi " + ssid);
      break;

      case DECISION_LOGGING_IN:
            s = new String("Switching suppressed; login in progress");
            break;

      default:
      s = new String("Unknown");
    }
    return s;
  }

  public EvalModeReason getEvalReasonFromINMDecision(int inmDecision,
      boolean onWifi) {
    EvalModeReason evalReason;
    switch (inmDecision) {
    case DECISION_RUNNING:
      evalReason = EvalModeReason.REASON_RUNNING;
      break;

    case DECISION_SUPPRESSED:
      evalReason = onWifi ? EvalModeReason.REASON_SUPPRESSED_WIFI : 
        EvalModeReason.REASON_SUPPRESSED_MOBILE;
      break;

    case DECISION_NO_MANAGED:
      evalReason = EvalModeReason.REASON_NO_MANAGED;
      break;

    case DECISION_SWITCHING_TO_WIFI:
      evalReason = EvalModeReason.REASON_SWITCHING_TO_WIFI;
      break;

    // LTE and non-LTE map to the same managed-mobile reason. Suppressed and both-bad depend on
    // onWifi.
    case DECISION_MANAGED_LTE:
      evalReason = EvalModeReason.REASON_MANAGED_MOBILE;
      break;

    case DECISION_MANAGED_NON_LTE:
      evalReason = EvalModeReason.REASON_MANAGED_MOBILE;
      break;

    case DECISION_UNMANAGED:
      evalReason = EvalModeReason.REASON_UNMANAGED;
      break;

    case DECISION_MANUALLY_SELECTED:
      evalReason = EvalModeReason.REASON_MANUALLY_SELECTED;
      break;

    case DECISION_BOTH_BAD:
      evalReason = onWifi ? EvalModeReason.REASON_BOTH_BAD_WIFI : 
        EvalModeReason.REASON_BOTH_BAD_MOBILE;
      break;

    case DECISION_SWITCHING_TO_MOBILE:
      evalReason = EvalModeReason.REASON_SWITCHING_TO_MOBILE;
      break;

    case DECISION_MANAGED_WIFI:
      evalReason = EvalModeReason.REASON_MANAGED_WIFI;
      break;

    case DECISION_LOGGING_IN:
          evalReason = EvalModeReason.REASON_LOGGING_IN;
          break;

    case DECISION_SKIPPED:
          evalReason = EvalModeReason.REASON_SKIPPED;
          break;

     default:
      evalReason = EvalModeReason.REASON_UNKNOWN;
    }
    return evalReason;
  }

    /*
     * This method is called when Eval mode
     * is enabled to get info about current
     * mobile network.
     */
    public String getMobileNetworkDescription() {
        String mobileNetworkDescription = "Unknown";
        Object tobj;

        HotspotService svc = mService.get();
        // The result has the form operator(type). "No Network" means there is no telephony
        // service, and "Unknown" means the lookup threw.
        if ((tobj = (svc.getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE))) != null) {
            try {
                android.telephony.TelephonyManager tMan = (android.telephony.TelephonyManager) tobj;
                String networkOperatorName = tMan.getNetworkOperatorName();
                int networkType = tMan.getNetworkType();
                StringBuilder sb;
                sb  = new StringBuilder(networkOperatorName);
                sb.append('(');
                sb.append(TelephonyManager.networkTypeToName(networkType));
                sb.append(')');
                
                mobileNetworkDescription = sb.toString();
                                
            } catch (Throwable t) {
              Hotspot.hotspotLog(TAG, "Throwable in TM call: " + t.toString());
            } 
        } else {
            mobileNetworkDescription = "No Network";
        }

        return mobileNetworkDescription;
    }

    public void setLastSuppressedWifiDataRate(double trafficDataRate) {
        mLastSuppressedWifiDataRate = trafficDataRate;
    }

    public void setLastSuppressedMobileDataRate(double trafficDataRate) {
        mLastSuppressedMobileDataRate = trafficDataRate;
    }

    public double getLastSuppressedWifiDataRate() {
        return mLastSuppressedWifiDataRate;
    }

    public double getLastSuppressedMobileDataRate() {
         return mLastSuppressedMobileDataRate;
    }
}
