package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

  private static Context mContext = null;
  private WiFiManager mWm = null;
  private boolean mDisconnectOccurred = false;

  private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
  private Timer mConnectToTimer = null;
  private String mCurrentSsid = null;
  private String mCurrentBssid = null;
  private HotspotPolicy mHotspotPolicy = null;

  // Security type of a configuration: 0 open, 1 WEP, 2 EAP/802.1X, 4 PSK.
  private int getSecurity(WifiConfiguration config) {
    int result = 1;

    if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
      result = 4;
    } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
        || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
      result = 2;
    } else if (config.wepKeys[0] != null) {
      result = 1;
    } else {
      result = 0;
    }

    return result;
  }

  private boolean isSecureFromSystemService() throws SecurityUnknownException {
    return isSecureFromSystemService(null);
  }

  private boolean isSecureFromSystemService(String ssidString)
      throws SecurityUnknownException {
    try {
      Hotspot.hotspotLog("HotspotService",
          "Trying to get current network from System Service WiFi manager");
      Object systemService = getSystemService(Context.WIFI_SERVICE);

      if ((systemService != null) && (systemService instanceof WifiManager)) {
        WifiManager wm = (WifiManager) systemService;
        // get the current network described by the ssid
        String ssid;
        if (ssidString != null) {
          ssid = ssidString;
        } else {
          WifiInfo info = wm.getConnectionInfo();
          ssid = info.getSSID();
        }
        Hotspot.hotspotLog("HotspotService", "Searching for ssid " + ssid);
        List<WifiConfiguration> wcList = wm.getConfiguredNetworks();

        if (wcList != null) {
          for (WifiConfiguration wc1 : wcList) {
            if (wc1.SSID.compareTo(ssid) == 0) {
              String[] SEC = { "NONE", "WEP", "EAP", "PSK" };
              int currentSecurity = getSecurity(wc1);
              Hotspot.hotspotLog("HotspotService", "The ssid " + ssid
                  + " is in network list  -  security ="
                  + ((currentSecurity > 0)
                      && (currentSecurity < 4) ? SEC[currentSecurity]
                      : SEC[0]));
              return (currentSecurity > 0) ? true : false;
            }
          }
        }

        List<ScanResult> scList = wm.getScanResults();
        if (scList != null) {
          for (ScanResult sc : scList) {
            Hotspot.hotspotLog("HotspotService", "scan list ssid '" + sc.SSID + "'");
            if (sc.SSID.compareTo(ssid) == 0) {
              try {
                Hotspot.hotspotLog("HotspotService", sc.capabilities);
                if (sc.capabilities.contains("PSK")) {
                  hotspotLogExt("HotspotService", sc.SSID + " is secure - WPA[2]/PSK");
                  return true;
                } else if (sc.capabilities.contains("EAP")) {
                  hotspotLogExt("HotspotService", sc.SSID + " is secure - EAP");
                  return true;
                } else if (sc.capabilities.contains("WEP")) {
                  hotspotLogExt("HotspotService", sc.SSID + " is secure - WEP");
                  return true;
                }
                hotspotLogExt("HotspotService", "Insecure");
                return false;
              } finally {
                ScanList sl = getScanList();
                // insure we are sync'd up
                sl.update(scList);
              }
            }
          }
        }

        Hotspot.hotspotLog("HotspotService", "The ssid '" + ssid + "' not in list");
      }
    } catch (Exception e) {
      Hotspot.hotspotLogStackTrace("HotspotService", e);
    }

    throw new SecurityUnknownException();
  }

  private void hotspotLogExt(String label, String msg) {
    ServiceHealthCheck.FileDescriptorCounter fdc = ServiceHealthCheck.FileDescriptorCounter.countFiles();
    Hotspot.hotspotLogExt(label, msg, fdc == null ? -1 : fdc
        .getCount());
  }

  public boolean isCurrentConnectionSecure() throws SecurityUnknownException {

    boolean secure = false;

    Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");

    if (mCurrentSsid != null) {
      SSID current = new SSID(mCurrentSsid);
      if (isCarrierPreferred(current)) {
        Hotspot.hotspotLog("HotspotService", 4, "Carrier Preferred - assumed open");
        secure = false;
      } else {

        if ((mCurrentSsid != null) && (mCurrentBssid != null)) {
          ScanList sl = getScanList();
          ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid),
              mCurrentBssid);
          if (se != null) {
            secure = se.isSecure();
          } else {
            List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
            if (nets != null) {
              boolean found = false;
              for (WifiConfiguration cfg : nets) {
                if ((cfg != null) && (cfg.SSID != null)
                    && (cfg.status == WifiConfiguration.Status.CURRENT)) {
                  secure = isSecureConfiguration(cfg);
                  found = true;
                  break;
                }
              }
              if (!found) {
                Hotspot.hotspotLog("HotspotService",
                    "Failed to discover whether current connection secure");
                secure = isSecureFromSystemService();
              }
            }
          }
        } else {
          throw new SecurityUnknownException();
        }
      }
    }

    return secure;
  }

  public void trimPreferredList(int max, boolean removeCurrent) {
    List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
    if ((nets != null) && ((max == -1) || (nets.size() > max))) {
      Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + nets.size() + " entries");
      for (WifiConfiguration cfg : nets) {
        if ((cfg != null) && (cfg.SSID != null) && !isSecureConfiguration(cfg)) {
          if (isInProfileDb(HotspotUtil.hexSSID(cfg.SSID))
              && !isCarrierPreferred(HotspotUtil.hexSSID(cfg.SSID))) {
            if (cfg.status == WifiConfiguration.Status.CURRENT) {
              // The current network is only removed on request, and only in
              // passive mode or with CVN disabled.
              if (removeCurrent && (passiveMode() || cvnDisabled())) {
                removeNetwork(cfg);
              }
            } else {
              removeNetwork(cfg);
            }
          }
        }
      }
    }
  }

  public boolean isCarrierPreferred(String ssid) {
    Hotspot.hotspotLog("HotspotService", "Warning: isCarrierPreferred called with String ssid");
    return isCarrierPreferred(new SSID(ssid));
  }

  public boolean isCarrierPreferred(SSID ssid) {
    String partnersNet = mHotspotPolicy.getValueString("preferred-partners-networks");

    if (partnersNet == null || partnersNet.trim().length() == 0) {
      return false;
    }

    String[] split = partnersNet.trim().split(",");
    for (int i = 0; i < split.length; i++) {
      if (ssid.equals(split[i].trim())) {
        return true;
      }
    }

    return false;

  }

  // Determine if a configured network is secure.

  private static boolean isSecureConfiguration(WifiConfiguration cfg) {
    boolean secure = true;

    if (cfg.allowedKeyManagement.get(KeyMgmt.NONE)) {
      // Without key management the network counts as secure only if a
      // pre-shared key or a WEP key is set.
      boolean hasPassword = cfg.preSharedKey != null;

      boolean hasWep = false;
      for (String pwd : cfg.wepKeys) {
        if (pwd != null) {
          hasWep = true;
          break;
        }
      }
      secure = hasPassword || hasWep;
    }
    return secure;
  }

  public void removeCurrentNetwork() {
    WifiInfo wi = mWm.getConnectionInfo();
    if (wi != null) {
      Hotspot.hotspotLog("HotspotService",
          "Removed network netId = " + wi.getNetworkId() + " ssid = "
              + wi.getSSID());
      mWm.removeNetwork(wi.getNetworkId());
      reconnect();
      getScanList().clearInserted();
    }
  }

  public void removeNetwork(SSID ssid) {
    if (ssid != null) {
      Boolean b = ssid.secure();
      if (b != null) {
        removeNetwork(ssid, b.booleanValue());
      } else {
        Hotspot.hotspotLog("HotspotService", "Warning: removing network without security (assuming open)");
        removeNetwork(ssid, false);
      }
    }
  }

  public void removeNetwork(SSID ssid, boolean secure) {
    removeNetwork(ssid, secure, false);
  }

  public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
    if (ssid != null) {

      boolean auto;

      List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
      if (nets != null) {
        auto = false;

        WifiInfo mWifiInfo;

        mWifiInfo = mWm.getConnectionInfo();

        if (CoreUtils.isWifiConnected(mContext, mWifiInfo)) {
          SSID connSSID = new SSID(mWifiInfo);
          if ((connSSID == null) || (connSSID.length() < 1)) {
            return; // got null ssid we don't log anything
          }
          String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

          try {
            auto = ssid.equals(connSSID)
                && (secure == isSecure(connSSID, connBSSID));
          } catch (SecurityUnknownException e) {
            Hotspot.hotspotLog("HotspotService",
                "SecurityUnknownException in removeNetwork");
          }
          if (auto) {
            Hotspot.hotspotLog("HotspotService",
                "Disconnecting in removeNetwork");
          }
        } else {
          auto = false;
        }

        for (WifiConfiguration cfg : nets) {
          if ((cfg != null) && (cfg.SSID != null)) {
            String cmpssid = HotspotUtil.hexSSID(cfg.SSID);

            if (wildcard) {
              if (cmpssid.startsWith(ssid.getString())) {
                if (secure == isSecureConfiguration(cfg)) {
                  removeNetwork(cfg);
                  Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + cmpssid + ")");
                }
              }
            } else {
              if (ssid.equals(cmpssid) && secure == isSecureConfiguration(cfg)) {
                removeNetwork(cfg);
                Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
              }
            }
          }
        }

        ScanList sl = getScanList();
        SSID inserted = sl.insertedSsid();
        if ((inserted != null) && inserted.equals(ssid)) {
          sl.clearInserted();
        }

        if (auto) {
          Hotspot.hotspotLog("HotspotService",
              String.format("removeNetwork: reconnecting"));
          reconnect();
        }
      } else {
        Hotspot.hotspotLog("HotspotService",
            "removeNetwork: No configured nets!?");
      }
    }
  }

  private void reapplyBlacklist() {
    boolean disconnect = false;
    SSID currentSsid = null;
    String currentBssid = null;
    WifiInfo mWifiInfo = mWm.getConnectionInfo();

    if (CoreUtils.isWifiConnected(mContext, mWifiInfo)) {
      currentBssid = mWifiInfo.getBSSID();
      currentSsid = new SSID(mWifiInfo);
    }

    synchronized (this) {
      List<ScanEntry> scanlist = getFilteredScanResults();
      if (scanlist == null) {
        return;
      }

      for (ScanEntry res : scanlist) {
        if (res != null) {
          if ((res.ssid != null) && isInBlacklist(res.ssid, res.bssid)) {
            Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + res.ssid.toString());
            boolean secure = false;
            removeNetwork(res.ssid, secure);
            Hotspot.hotspotLog("HotspotService", "Removed network: " + res.ssid.toString()
                + " secure: " + secure + " QoE: "
                + HotspotQoE.getCurrentQosScore("wifi"));

            // Reconnect only when the blacklisted entry is the current connection
            if ((currentSsid != null) && (currentBssid != null)
                && currentBssid.equals(res.bssid)
                && currentSsid.equals(res.ssid)) {
              Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
              disconnect = true;
            }
          }
        }
      }
    }

    if (disconnect) {
      reconnect();
    }
  }

  public void deleteFromBlacklist(String ssid, String bssid) {
    try {
      deleteFromBlacklist(new SSID(ssid), bssid);
    } catch (Exception e) {
      // obviously bad ssid
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(String,String): " + e.toString());
    }
  }

  public void deleteFromBlacklist(SSID ssid) {
    try {
      getScanList().clearBlacklist(ssid, ssid.getBssid());
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): " + e.toString());
      // obviously got null... ignore
    }
  }

  public void deleteFromBlacklist(SSID ssid, String bssid) {
    try {
      if (bssid == null) {
        bssid = ssid.getBssid();
      }
      getScanList().clearBlacklist(ssid, bssid);
    } catch (Exception e) {
      // obviously got null ssid or bssid
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID,String): " + e.toString());
    }
  }

  public boolean isInBlacklist(SSID ssid) {
    boolean r = false;

    try {
      r = getScanList().isBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInBlacklist(String ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isBlacklisted(new SSID(ssid), bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInBlacklist(SSID ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInPermanentBlacklist(String ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isPermanentlyBlacklisted(new SSID(ssid), bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
    boolean r = false;

    try {
      r = getScanList().isPermanentlyBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public boolean isInPermanentBlacklist(SSID ssid) {
    boolean r = false;

    try {
      r = getScanList().isPermanentlyBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // obviously bad ssid or bssid
    }

    return r;
  }

  public void clearExpiredBlacklistEntries() {
    Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
    getScanList().clearExpiredBlacklisting();
  }

  public boolean clearBlacklist() {
    Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
    ScanList sl = getScanList();
    boolean r = sl.clearBlacklist();
    Hotspot.hotspotLog("HotspotService", "clearBlacklist");
    clearTCState();
    enableAllNetworkEntries();
    return r;
  }

  public boolean isCurrentConnectionBlacklisted() {
    boolean blacklisted = true;

    // don't care if in passive or the bypass list is on.
    if (bypassBlacklist() || passiveMode()) {
      Hotspot.hotspotLog("HotspotService",
          String.format("isCurrentConnectionBlacklisted (passive mode): false"));
      return false;
    }

    WifiInfo mWifiInfo = mWm.getConnectionInfo();

    if (!CoreUtils.isWifiConnected(mContext, mWifiInfo)) {
      Hotspot.hotspotLog("HotspotService",
          String.format("isCurrentConnectionBlacklisted (wifi connected): false"));
      blacklisted = false;
    } else {
      SSID ssid = new SSID(mWifiInfo);
      if (ssid == null) {
        Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (ssid): false"));
        blacklisted = false;
      } else {
        String bssid = ssid.getBssid();
        if (bssid == null) {
          Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted (bssid): false"));
          blacklisted = false;
        } else {
          blacklisted = isInBlacklist(ssid, bssid);
          Hotspot.hotspotLog("HotspotService", String.format("isCurrentConnectionBlacklisted: %b",
              blacklisted));
        }
      }
    }
    return blacklisted;
  }

  private void cancelConnectionTimer() {
    if (mConnectToTimer != null) {
      try {
        Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
        mConnectToTimer.cancel();
      } catch (Exception e) {
        return;
      } finally {
        mConnectToTimer = null;
        mOutstandingThreads.decrementAndGet();
      }
    }
  }

  private void startConnectionTimer(final String ssid, final String bssid) {

    cancelConnectionTimer();

    Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);

    mConnectToTimer = new Timer();

    mConnectToTimer.schedule(new TimerTask() {
      @Override
        public void run() {
        try {

          WifiInfo inf = mWm.getConnectionInfo();
          if (!CoreUtils.isWifiConnected(mContext, inf)) {
            Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);
            mDisconnectOccurred = true;

            Intent connect = new Intent(
                "com.ixvirio.hotspot.LOGIN_FAILED");
            connect.setPackage(mContext.getPackageName());
            connect.putExtra("ssid", ssid);
            connect.putExtra("bssid", bssid);

            handleHotspotState(1, connect);
            Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
            addToBlacklist(ssid, bssid);

          } else {
            Hotspot.hotspotLog("HotspotService", "connectTo() made a connection to " + new SSID(inf));
          }

        } catch (Throwable t) {
          Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: " + t.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", t);
        } finally {
          if (mConnectToTimer != null) {
            mConnectToTimer.cancel();
            mConnectToTimer = null;
          }

          mOutstandingThreads.decrementAndGet();
          signalWaitObject();
        }
      }
    }, 1000 * 30);

    mOutstandingThreads.incrementAndGet();
  }

  /*
   * Runs _connectTo on its own thread and tracks it in the outstanding
   * thread count.
   */
  private void doConnectTo(final String ssid, final String bssid,
      final boolean bypass) {
    Thread t = new Thread() {
      @Override
        public void run() {
        try {
          Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
          _connectTo(ssid, bssid, bypass);
        } catch (Throwable t) {
          Hotspot.hotspotLog("HotspotService", "Throwable in connectTo thread: " + t.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", t);
        } finally {
          mOutstandingThreads.decrementAndGet();
          signalWaitObject();
        }
      }
    };
    mOutstandingThreads.incrementAndGet();
    t.start();
  }

}
