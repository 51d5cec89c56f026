/*
 * Measures and scores the current Wi-Fi link and the mobile link (LTE or other cellular), then
 * pushes the results to the service's IntelligentNetworkManager, the scan list, statistics,
 * eval-mode events and a periodic alive-check report. doQoSCheck is the main pass. It asks for one
 * fresh signal-strength reading and runs the Wi-Fi check when connected; that check can end the
 * pass by suppressing, disabling enterprise Wi-Fi or blacklisting. Otherwise the pass goes on to
 * score the mobile link. Both checks read a per-link traffic rate that calcQoSTrafficStats stores
 * from byte-counter deltas, and they skip active measurement when that rate reaches the policy
 * threshold. Apart from the service reference, the cached signal reading and the passive flag, all
 * state lives in the "hotspotservice" shared preferences: previous scores, counters, traffic
 * baselines and the report deadline. WifiQoEOverride separately serves policy parameters chosen by
 * algorithm version.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Every value except mService, mPassive and mCachedSignalStrength is kept in shared preferences,
 * so two instances over the same service would read and write the same scores, counters and
 * baselines.
 */
public class HotspotQoE {

    /**
     * Result codes of doWiFiQosCheck. runWiFiQosChecks reacts to NETWORK_DOWN and SUPPRESSED; OK,
     * SKIPPED and NOT_ONLINE let the pass continue to the mobile check.
     */
    private static final int OK = 0;

    private static final int SKIPPED = 1;

    private static final int NOT_ONLINE = 2;

    private static final int NETWORK_DOWN = 3;

    /**
     * Negative so it cannot clash with the other codes; returned when the traffic rate reached the
     * policy threshold and no ping ran.
     */
    private static final int SUPPRESSED = -1;

    /**
     * This key and the others below that end in a hyphen get TYPE_WIFI or TYPE_MOBILE appended,
     * giving one value per link type, e.g. "qos-failures-wifi".
     */
    private static final String SETTINGS_CURRENT_QOS_SCORE = "current-qos-score-";

    private static final String QOS_TEST_COUNT = "qos-test-count-";

    private static final String QOS_FAILURES = "qos-failures-";

    private static final String QOS_BLOCKED = "qos-blocked-";

    private static final String QOS_CALCULATED_DATA_TRAFFIC = "qos-calculated-data-traffic-";

    private static final String QOS_DATA_TRAFFIC_RECTIME = "qos-data-traffic-rectime-";

    private static final String QOS_DATA_TRAFFIC_BYTES_RX = "qos-data-traffic-bytes-rx-";

    private static final String QOS_DATA_TRAFFIC_BYTES_TX = "qos-data-traffic-bytes-tx-";

    private static final String LAST_RESET = "last-reset-";

    private static final String SETTINGS_PREV_PING_SCORE = "prev_ping_score-";

    /**
     * Unlike the ping score, the link, RSRQ, bandwidth and congestion scores each use one key for
     * all links. Link, bandwidth and congestion are written only by Wi-Fi checks, RSRQ only by LTE
     * checks.
     */
    private static final String SETTINGS_PREV_LINK_SCORE = "prev_link_score";

    private static final String SETTINGS_PREV_RSRQ_SCORE = "prev_rsrq_score";

    private static final String SETTINGS_PREV_BANDWIDTH_SCORE = "prev_bandwidth_score";

    private static final String SETTINGS_PREV_CONGESTION_SCORE = "prev_congestion_score";

    /**
     * Epoch milliseconds before which a Wi-Fi check skips the alive-check report; 0 or absent
     * means the next online check sends one.
     */
    private static final String NEXT_QOS_REPORT_TIME = "next-qos-report-time";

    /**
     * Mobile bars range 0 to 4. Wi-Fi asks calculateSignalLevel for NUMBER_OF_BARS + 1 levels to
     * get the same range, and getMobileScore divides bars by this value.
     */
    public static final int NUMBER_OF_BARS = 4;

    /**
     * Maximum ping round-trip-time. Any rtt above this value is ignored.
     */
    static final double MAX_PING = 10000; //10s

    /**
     * Maximum number of pings expected to be performed
     */
    static final int MAX_PINGS = 20;

    private static final String TAG = "HotspotQoE";

    /**
     * Weak so this object does not keep the service alive. Most methods call get() without a null
     * check, so they need the service to still exist when they run.
     */
    private WeakReference<HotspotService> mService = null;

    /**
     * A Wi-Fi check run within this many milliseconds of the LAST_RESET stamp written by
     * resetWiFiStats returns SKIPPED, e.g. a reset at t and a check at t + 45 s.
     */
    private static final long MIN_TIME_SINCE_LAST_RESET = 60000L; // 1 minute

    /**
     * Shortest interval over which calculateStats turns counter deltas into a rate; a shorter gap
     * stores the rate as unknown (Integer.MAX_VALUE).
     */
    private static final long MIN_TRAFFIC_TIME_WINDOW = 1000L; // 1 second

    /**
     * When true, doLteQosCheck reuses the stored mobile ping score instead of pinging. Set by
     * setActive from policy and by setPassive; separate from the service's passiveMode(), which
     * stops doQoSCheck entirely.
     */
    private boolean mPassive = true;

    /**
     * Link-type tags: appended to preference keys, used to pick Wi-Fi or mobile counters and
     * averages, and used to name the score extra in the broadcast.
     */
    public static final String TYPE_WIFI = "wifi";

    public static final String TYPE_MOBILE = "mobile";

    /**
     * Last reading delivered to mPhoneStateListener; while it is null, getMobileSignalBars reports
     * 0 bars.
     */
    private SignalStrength mCachedSignalStrength = null;

    /**
     * Needs a live service with a policy, because setActive runs here and reads
     * "mobile-qos-allowed"; mobile checks start active unless that policy forbids them.
     */
    public HotspotQoE(HotspotService hotspotService) {
        mService = new WeakReference<>(hotspotService);
        setActive();
    }

    /**
     * Eval mode only: records the mobile score with the radio network-type name and the stored
     * mobile traffic rate. The unqualified TelephonyManager here is a class of this package,
     * separate from android.telephony.TelephonyManager, which is used only for the null check. Any
     * failure is logged and swallowed.
     */
    private void addTelephonyEvent() {
        HotspotService hotspotService = mService.get();
        if (hotspotService.isEvalModeEnabled()) {
            Object tObj = hotspotService.getSystemService(Context.TELEPHONY_SERVICE);
            if (tObj != null) {
                try {
                    android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) tObj;
                    double mobileQoS = getMobileScore();
                    Hotspot.hotspotLog(TAG, Log.INFO, "Mobile score =" + mobileQoS);
                    EvalModeManager.addMobileStatsEvent(
                            hotspotService.getContext(),
                            TelephonyManager.networkTypeToName(telephonyManager.getNetworkType()),
                            mobileQoS,
                            getQoSCalcDataTraffic(TYPE_MOBILE));
                } catch (Throwable t) {
                    Hotspot.hotspotLog(TAG, "Failed to record data with eval mode manager: " + t.toString());
                }
            } else {
                Hotspot.hotspotLog(TAG, "Null Telephony Manager - not adding event");
            }
        }

    }

    /**
     * Eval mode only: records the SSID with the manager's current Wi-Fi score and the stored Wi-Fi
     * rate. Callers set that score first, so the event carries the value just decided.
     */
    private void addWifiEvent(SSID ssid) {
        HotspotService hotspotService = mService.get();
        if (hotspotService.isEvalModeEnabled()) {
            IntelligentNetworkManager inm = hotspotService.getIntelligentNetworkManager();
            EvalModeManager.addWifiStatsEvent(hotspotService.getContext(),
                    ssid,
                    inm.currentWifiQoS(),
                    getQoSCalcDataTraffic(TYPE_WIFI));
        }
    }

    /**
     * Caches the reading and emits a telephony event on the first reading, or when the GSM
     * strength value changes. A reading with the same GSM value is dropped even if its CDMA, EVDO
     * or LTE fields differ, so the cache keeps the older object.
     */
    private void cacheSignalStrength(SignalStrength signalStrength) {
        if (mCachedSignalStrength == null) {
            mCachedSignalStrength = signalStrength;
            addTelephonyEvent();
        } else {
            if (mCachedSignalStrength.getGsmSignalStrength() != signalStrength.getGsmSignalStrength()) {
                mCachedSignalStrength = signalStrength;
                addTelephonyEvent();
            }
        }
    }

    /**
     * One-shot listener: each callback unregisters it at once, so each registration made by
     * updateLteSignalStrength yields a single reading.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @SuppressLint("MissingPermission")
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            HotspotService hotspotService = mService.get();
            Object tObj = hotspotService.getSystemService(Context.TELEPHONY_SERVICE);
            if (tObj != null) {
                try {
                    android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) tObj;
                    // Stops further callbacks; a failure here is ignored because the reading below
                    // can still be used.
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Throwable t) {
                    // ignored
                }
            } else {
                Hotspot.hotspotLog(TAG, "Null Telephony Manager");
            }

            if (signalStrength != null) {
                Hotspot.hotspotLog(TAG, "LTE Signal Strength Updated");
                // LteStrengthMonitor is what buildLteQualityString and doLteQosCheck read for
                // RSRP, RSRQ and RSSNR; the cached copy feeds the bar count.
                LteStrengthMonitor.setSignalStrength(signalStrength);

                cacheSignalStrength(signalStrength);
            } else {
                Hotspot.hotspotLog(TAG, "Null Signal Strength");
            }
        }

        // Also unregisters itself, then asks the service to run its scheduler immediately, so a
        // change of service state triggers scheduled work without waiting for the next run.
        @SuppressLint("MissingPermission")
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            HotspotService hotspotService = mService.get();
            Object tObj = hotspotService.getSystemService(Context.TELEPHONY_SERVICE);
            if (tObj != null) {
                try {
                    android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) tObj;
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                } catch (Throwable t) {
                    // ignored
                }
            } else {
                Hotspot.hotspotLog(TAG, "Null Telephony Manager");
            }
            hotspotService.runSchedulerNow();
        }
    };

    /**
     * Converts the cached reading to 0 to 4 bars. GSM uses the ASU strength, CDMA uses the weaker
     * of dBm and Ec/Io, and EVDO uses SNR. No cached reading, or any exception, gives 0.
     */
    public int getMobileSignalBars() {
        int returnCode = 0;
        try {
            if (mCachedSignalStrength == null) {
                returnCode = 0;
            } else {
                if (mCachedSignalStrength.isGsm()) {
                    int gsmSignalStrength = mCachedSignalStrength.getGsmSignalStrength();
                    int levelDbm;
                    // ASU 99 means unknown and is treated like 0. Thresholds 16, 8 and 4 give 4, 3
                    // and 2 bars, so ASU 12 gives 3 and ASU 2 gives 1.
                    if (gsmSignalStrength == 99 || gsmSignalStrength <= 0) {
                        levelDbm = 0;
                    } else if (gsmSignalStrength >= 16) {
                        levelDbm = 4;
                    } else if (gsmSignalStrength >= 8) {
                        levelDbm = 3;
                    } else if (gsmSignalStrength >= 4) {
                        levelDbm = 2;
                    } else {
                        levelDbm = 1;
                    }
                    returnCode = levelDbm;
                    Hotspot.hotspotLog(TAG, "gsm:" + gsmSignalStrength + "levelDbm=" + returnCode);
                } else {
                    int levelDbm;
                    int levelEcio;
                    int snr = mCachedSignalStrength.getEvdoSnr();
                    int cdmaDbm = mCachedSignalStrength.getCdmaDbm();
                    int cdmaEcio = mCachedSignalStrength.getCdmaEcio();
                    // An SNR of -1 marks no EVDO value, so the CDMA readings decide. Example: -80
                    // dBm gives 3 and Ec/Io -120 (that is -12 dB) gives 2, so the result is 2.
                    if (snr == -1) {
                        // return the lower of the dBm and Ec/Io levels
                        if (cdmaDbm >= -75)
                            levelDbm = 4;
                        else if (cdmaDbm >= -85)
                            levelDbm = 3;
                        else if (cdmaDbm >= -95)
                            levelDbm = 2;
                        else if (cdmaDbm >= -100)
                            levelDbm = 1;
                        else
                            levelDbm = 0;
                        Hotspot.hotspotLog(TAG, "Mobile snr -1 " + ": cdmaDbm:" + cdmaDbm + "levelDbm=" + levelDbm);
                        // Ec/Io are in dB*10
                        if (cdmaEcio >= -90)
                            levelEcio = 4;
                        else if (cdmaEcio >= -110)
                            levelEcio = 3;
                        else if (cdmaEcio >= -130)
                            levelEcio = 2;
                        else if (cdmaEcio >= -150)
                            levelEcio = 1;
                        else
                            levelEcio = 0;

                        Hotspot.hotspotLog(TAG, "Mobile snr -1 " + ": cdmaEcio:" + cdmaEcio + "levelEcio=" + levelEcio);
                        returnCode = (levelDbm < levelEcio ? levelDbm : levelEcio);
                    } else {
                        // EVDO SNR values 0 to 8 map in pairs: 7-8 give 4 bars, down to 1-2 giving
                        // 1. A value of 0, or any other value, gives 0.
                        if (snr == 7 || snr == 8)
                            levelDbm = 4;
                        else if (snr == 5 || snr == 6)
                            levelDbm = 3;
                        else if (snr == 3 || snr == 4)
                            levelDbm = 2;
                        else if (snr == 1 || snr == 2)
                            levelDbm = 1;
                        else
                            levelDbm = 0;
                        returnCode = levelDbm;
                        Hotspot.hotspotLog(TAG, "Mobile snr :" + snr + "level=" + returnCode);
                    }
                }
            }
        } catch (Throwable t) {
            returnCode = 0;
        }
        return returnCode;
    }

    /**
     * Returns 0 when the device has no Wi-Fi service or on any error. The service lookup only
     * gates the call; the level itself comes from the static calculateSignalLevel.
     */
    public int convertWifiRssiToSignalBars(int rssi) {
        int wifiBars = 0;
        try {
            Object wifiServiceObject = mService.get().getSystemService(Context.WIFI_SERVICE);
            if (wifiServiceObject != null) {
                // Asking for NUMBER_OF_BARS + 1 levels gives results 0 to 4, the same range as the
                // mobile bars.
                wifiBars = WifiManager.calculateSignalLevel(rssi, NUMBER_OF_BARS + 1);
            } else {
                Hotspot.hotspotLog(TAG, "We have no WiFi on this device");
            }
        } catch (Throwable t) {
            wifiBars = 0;
        }
        return wifiBars;
    }

    // This is what we send in the X-DS-LTE header
    public String buildLteQualityString() {
        HotspotService s = mService.get();
        IntelligentNetworkManager mgr = s.getIntelligentNetworkManager();
        HotspotStatistics stats = s.getHotspotStatistics();
        String quality = null;

        // quality stays null when there is no IntelligentNetworkManager or anything below throws;
        // sendQualityReport then adds no header.
        if (mgr != null) {
            try {
                int lteRsrp = LteStrengthMonitor.getLteRsrp();
                int lteRsrq = LteStrengthMonitor.getLteRsrq();
                double lteRssnr = LteStrengthMonitor.getLteRssnr();
                int lteCalcCqi = LteStrengthMonitor.getCalculatedLteCqi();
                int screenOn = HotspotUtil.isScreenOn(s) ? 1 : 0;
                double lteQoEScore = mgr.currentMobileQoS();
                double wifiQoEScore = mgr.currentWifiQoS();
                // Area code, cell id and operator come from the package's TelephonyManager
                // wrapper. A null operator becomes empty text so the format still yields twelve
                // fields.
                TelephonyManager tm = new TelephonyManager(s);
                int lteLac = tm.getLac();
                int lteCid = tm.getCid();
                String ltePlmn = tm.getNetworkOperator();
                if (ltePlmn == null)
                    ltePlmn = "";
                long lteWifiTx = stats.getMaxWiFiTx();
                long lteWifiRx = stats.getMaxWiFiRx();

                // Twelve comma-separated fields in fixed order: RSRP, RSRQ, RSSNR, calculated CQI,
                // mobile and Wi-Fi QoE scores, screen flag, LAC, CID, PLMN, then max Wi-Fi TX and
                // RX. Locale.US keeps the decimal separator a dot, so it cannot be confused with
                // the commas between fields.
                quality = String.format(Locale.US, "%d,%d,%.3f,%d,%.3f,%.3f,%d,%d,%d,%s,%d,%d",
                        lteRsrp,
                        lteRsrq,
                        lteRssnr,
                        lteCalcCqi,
                        lteQoEScore,
                        wifiQoEScore,
                        screenOn,
                        lteLac,
                        lteCid,
                        ltePlmn,
                        lteWifiTx,
                        lteWifiRx);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Something went wrong while preparing X-DS-LTE header. " +
                        Log.getStackTraceString(e));
            }
        }

        return quality;
    }

    /**
     * Formats the legacy echo figures, link speed and score into one space-separated line and
     * sends it through Hotspot.hotspotQoSReport, then sends an analytics event with the score. A
     * null er reports zeros for the echo figures.
     */
    private void sendQualityReport(EchoResults er, double qos_score, int linkSpeed) {
        double avg = 0;
        double stddev = 0;
        int pings = 0;
        int success = 0;

        if (er != null) {
            avg = er.getLegacyAvg();
            stddev = er.getLegacyStddev();
            pings = er.getLegacyPings();
            success = er.getLegacySuccess();
        }

        // Out-of-range values are zeroed: an average of 0 or at least MAX_PING, and a ping count
        // of 0 or at least MAX_PINGS. Example: avg 45.2, stddev 3.1, 10 pings, 9 successes, link
        // 72, score 0.8 gives "45.200 3.100 10 9 72 0.800".
        String rpt =
                String.format(Locale.US, "%.3f %.3f %d %d %d %.3f",
                        (avg < MAX_PING && avg > 0 ? avg : 0),
                        stddev,
                        (pings > 0 && pings < MAX_PINGS ? pings : 0),
                        success,
                        linkSpeed,
                        qos_score);

        HotspotService hotspotService = mService.get();
        Hotspot hotspot = hotspotService.getHotspot();

        String lteQuality = buildLteQualityString();
        if (lteQuality != null) {
            // The header is queued before the report, and all alive-check headers are cleared
            // right after it, so X-DS-LTE is sent with this report only.
            HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteQuality);
            Hotspot.hotspotLog(TAG, "X-DS-LTE: " + lteQuality);
        }

        Hotspot.hotspotLog(TAG, "Alive check report:" + rpt);

        hotspot.hotspotQoSReport(hotspotService, rpt);
        hotspotService.setAliveCheckHeaders(null);
        HotspotHttp.clearAliveCheckHeaders();

        HashMap<String, String> hotspotAnalyticsParameters = new HashMap<>();
        hotspotAnalyticsParameters.put("score", String.format(Locale.US, "%.1f", qos_score));

        HotspotAnalytics hotspotAnalytics = hotspotService.getHotspotAnalytics();
        // The score is sent rounded to one decimal, e.g. 0.846 is sent as "0.8".
        hotspotAnalytics.sendEvent("qos report", hotspotAnalyticsParameters);
    }

    /**
     * Run a ping test and average its score with the previous ping score for the link type.
     */
    private PingTestResults runPingTest(Hotspot hotspot, HotspotPolicy policy, String linkType, InetAddress echoServerIp, boolean measureBandwidth, int networkId) {
        boolean first = false;
        Hotspot.hotspotLog(TAG, "Echo server IP: " + echoServerIp.getHostAddress());

        // networkId is -1 when no network id could be found; the burst size comes from
        // "qos-ping-burst".
        EchoResults er = hotspot.hotspotPingTest(echoServerIp.getHostAddress(), policy.getValueInteger("qos-ping-burst"), 1, measureBandwidth, networkId);
        // The raw score is the congestion score times the bandwidth score, e.g. 0.9 * 0.5 = 0.45.
        double ping_score = er.congestionScore() * er.bandwidthScore();

        // Only Wi-Fi stores the raw, unaveraged components, and it stores them under single shared
        // keys.
        if (linkType.equals(TYPE_WIFI)) {
            setPreviousCongestionScore(er.congestionScore());
            setPreviousBandwidthScore(er.bandwidthScore());
        }


        Hotspot.hotspotLog(TAG, String.format(Locale.US, "Congestion: %.3f, Bandwidth: %.3f: (%.1f Kbps)",
                er.congestionScore(), er.bandwidthScore(), er.bandwidth() / 1024.0));

        // -1 is the no-history default, which resetQos also writes. Seeding prev with the current
        // value makes the first averaged result equal the raw score.
        double prev_ping_score = getPreviousPingScore(linkType, -1);
        if (prev_ping_score < 0) {
            first = true;
            Hotspot.hotspotLog(TAG, "First ping");
            prev_ping_score = ping_score;
        }

        int PING_AVERAGING_CONSTANT = policy.getValueInteger("qos-ping-averaging-constant");
        Hotspot.hotspotLog(TAG, String.format(Locale.US, "ping_score = %.3f + (%.3f - %.3f) / %d", prev_ping_score,
                ping_score, prev_ping_score, PING_AVERAGING_CONSTANT));
        // Moving average with the policy constant. Example: prev 0.8, new 0.4 and constant 4 give
        // 0.8 + (0.4 - 0.8) / 4 = 0.7; a constant of 1 takes the new value outright.
        ping_score = prev_ping_score + (ping_score - prev_ping_score) / PING_AVERAGING_CONSTANT;

        // Clamped below at 0 only; no upper bound is applied here.
        if (ping_score < 0)
            ping_score = 0;

        // The averaged score is returned but not stored; each caller decides whether to persist
        // it.
        return new PingTestResults(er, ping_score, first);
    }

    /**
     * Holds a test's echo results, its averaged score, and whether no earlier score existed.
     * doWiFiQosCheck may overwrite ping_score after a failed test.
     */
    private static class PingTestResults {
        double ping_score;

        EchoResults echo_results;

        private boolean first;

        public PingTestResults(EchoResults echoResults, double pingScore, boolean first) {
            this.echo_results = echoResults;
            this.first = first;
            this.ping_score = pingScore;
        }

        /**
         * Used when no test ran and a stored or assumed score is reused. echo_results stays null
         * and first stays false, so later code has to null-check echo_results.
         */
        public PingTestResults(double pingScore) {
            this.ping_score = pingScore;
            echo_results = null;
        }

        public boolean isFirst() {
            return first;
        }
    }

    /**
     * Returns the network id used to bind the ping. It returns -1 before Android M, and also when
     * the text is not an integer. It relies on Network.toString giving the numeric id. A null
     * network throws inside the try and also ends as -1.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int getNetworkId(Network network) {
        int networkId = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Hotspot.hotspotLog(TAG, "network Handle" + network.getNetworkHandle());
                Hotspot.hotspotLog(TAG, "network Id" + network.toString());
                networkId = Integer.parseInt(network.toString());
            } catch (NumberFormatException nfether) {
                // Stifling 
            } catch (Exception ether) {
                // Stifling exception 
            }
        }

        return networkId;
    }

    /**
     * Runs one Wi-Fi check only when the service status is 1 and no periodic alive check is in
     * progress; otherwise it returns SKIPPED. The steps in order: recent-reset guard, traffic
     * suppression, report-deadline decision, ping test, link score, RSSI and history score, then
     * publishing if the link is still online.
     */
    private int doWiFiQosCheck(ScanList sl, String ssid, String bssid) {
        HotspotService hotspotService = mService.get();
        Hotspot hotspot = hotspotService.getHotspot();
        HotspotPolicy policy = hotspotService.getHotspotPolicy();

        int cs = hotspotService.getCurrentStatus();
        long now = System.currentTimeMillis();

        SSID ssidToCheck = new SSID(ssid, bssid);
        Context ctx = HotspotService.getInstance();
        SSID.AddSecurity(ctx, ssidToCheck);

        // status 1 = online
        if (cs == 1
                && !hotspotService.mDoingPeriodicAliveCheck) {
            // Time since resetWiFiStats last stamped LAST_RESET; with no reset recorded the stamp
            // is 0, so the guard below passes.
            long timeSinceLastReset = now - getLastReset(TYPE_WIFI);


            if (timeSinceLastReset < MIN_TIME_SINCE_LAST_RESET) {
                IntelligentNetworkManager inm = hotspotService.getIntelligentNetworkManager();
                Hotspot.hotspotLog(TAG, "Insufficient time since last reset: " + timeSinceLastReset / 1000);
                double score = inm.currentWifiQoS();
                // Re-submits the current score unchanged, with this guard's flag pair, before
                // skipping.
                inm.setCurrentWifiQoS(score, false, true);

                return SKIPPED;
            }

            // The check is running now, so clear the request to run it at login completion
            hotspotService.mDoQoSCheckAtLoginComplete = false;

            // Last Wi-Fi rate in Kbps stored by calculateStats. When the rate was unknown it is
            // Integer.MAX_VALUE, which is at least any int threshold, so an unknown rate always
            // suppresses the check.
            double trafficDataRateKbps = getQoSCalcDataTraffic(TYPE_WIFI);

            // Do not run Qos check if data rate is above the threshold (suppress QoS check)
            Integer LowData = policy.getValueInteger("qos-low-data-traffic-threshold");
            Hotspot.hotspotLog(TAG, String.format(Locale.US, "doWiFiQosCheck @ validating traffic data rate value %.3f Kbps is above %d", trafficDataRateKbps, LowData));

            if (trafficDataRateKbps >= LowData) {

                IntelligentNetworkManager inm = hotspotService.getIntelligentNetworkManager();
                double score = inm.currentWifiQoS();
                // The score is kept rather than measured while the link is busy, and the rate that
                // caused it is passed on through setLastSuppressedWifiDataRate.
                inm.setCurrentWifiQoS(score, true, false);

                Hotspot.hotspotLog(TAG, String.format(Locale.US,
                        "doWiFiQosCheck skipping - current traffic data rate = %.3f is above suppression threshold",
                        trafficDataRateKbps));

                addWifiEvent(ssidToCheck);
                inm.setLastSuppressedWifiDataRate(trafficDataRateKbps);

                return SUPPRESSED;
            }

            long nextReportTime = nextQosReportTime();
            // The deadline is moved before the test runs, so a check that later returns
            // NETWORK_DOWN or NOT_ONLINE still uses up this report slot.
            boolean sendReport = (now >= nextReportTime);
            Hotspot.hotspotLog(TAG, "doWiFiQosCheck now = " + now + " ; nextReportTime = " +
                    nextReportTime + " send report = " + (sendReport ? "true" : "false"));
            if (sendReport) {
                // keepalive-period is in seconds; 300 schedules the next report 300000 ms from
                // now.
                long nextReportDelta = policy.getValueInteger("keepalive-period") * 1000;
                setNextQosReportTime(now + nextReportDelta);
                Hotspot.hotspotLog(TAG, "Sending report this time; next report in " + nextReportDelta + "ms");
            } else {
                Hotspot.hotspotLog(TAG, "Skipping report this time (" + (nextReportTime - now) + "ms remaining)");
            }

            String echoServer = ResourceHelper.getString(hotspotService.getContext(), "ECHO");
            PingTestResults ptr;
            // A DNS lookup of the "ECHO" resource; the result is null when the name cannot be
            // resolved.
            InetAddress echoServerIp = getIpAddress(echoServer);

            if (echoServerIp != null) {
                int networkId = -1;

                // From Android M the ping is bound to the Wi-Fi network's id; on earlier versions
                // -1 is passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ConnectivityManager cm = (ConnectivityManager) hotspotService.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network wifiNetwork = (cm == null ? null : hotspotService.getWiFiNetwork(cm));
                    networkId = getNetworkId(wifiNetwork);
                }
                ptr = runPingTest(hotspot, policy, TYPE_WIFI, echoServerIp, true, networkId);
                boolean setPreviousScores = true;
                Hotspot.hotspotLog(TAG, "Ping test ran " + (ptr.isFirst() ? "First time" : "Again"));
                // For an invalid echo result, a failure is always counted. The branches below then
                // either mark the echo as blocked, use a neutral score, return network-down, or
                // keep an unstored first result.
                if (!ptr.echo_results.valid()) {
                    incQosFailures(TYPE_WIFI);
                    // While the service reports an initial test, a failure is taken to mean the
                    // echo is blocked on this link; the computed score is kept and stored.
                    if (hotspotService.getInitialQosTest()) {
                        Hotspot.hotspotLog(TAG, "Assuming QoS blocked");
                        setQosBlocked(TYPE_WIFI, true);
                    } else if (qosBlocked(TYPE_WIFI)) {
                        Hotspot.hotspotLog(TAG, "Assuming wifi blocked");
                        ptr.ping_score = 1.0;      // Score = 1.0, don't exclude connection
                    } else if (!ptr.isFirst()) {
                        // With earlier history, a failure ends the check as NETWORK_DOWN before
                        // any score is stored or event added; runWiFiQosChecks then blacklists the
                        // network or disables Wi-Fi.
                        ptr.ping_score = 0.0;
                        return NETWORK_DOWN;
                    } else {
                        // A failed first test that is not blocked: the score is used for this
                        // check but not stored, so the next test again counts as first.
                        setPreviousScores = false;
                    }
                }
                // Storing a score also ends the service's initial-test phase.
                if (setPreviousScores) {
                    Hotspot.hotspotLog(TAG, "Setting previous ping score");
                    setPreviousPingScore(TYPE_WIFI, ptr.ping_score);
                    hotspotService.setInitialQosTest(false);
                } else {
                    Hotspot.hotspotLog(TAG, "Not setting previous ping score - as they were not valid & first");
                }

            } else {
                // An unresolvable echo server counts as a failure. Outside the initial test it
                // ends as NETWORK_DOWN; during the initial test a neutral 1.0 is assumed with no
                // echo results.
                incQosFailures(TYPE_WIFI);
                if (!hotspotService.getInitialQosTest()) {
                    addWifiEvent(ssidToCheck);
                    return NETWORK_DOWN;
                }
                ptr = new PingTestResults(1.0);
                hotspotService.setInitialQosTest(false);
            }

            int linkSpeed = HotspotRadioControl.getWifiLinkSpeed(hotspotService);
            double link_score;
            // A speed of zero or below is treated as unknown and gets a neutral 1.0, so it does
            // not lower the score.
            if (linkSpeed <= 0) {
                Hotspot.hotspotLog(TAG, String.format("Invalid link speed (%d) - ignoring link speed score", linkSpeed));
                link_score = 1.0;
            } else {
                link_score = hotspot.hotspotGetQosLinkScore(linkSpeed);
                Hotspot.hotspotLog(TAG, String.format(Locale.US, "Link score %.3f for speed %d", link_score, linkSpeed));
            }

            // Stored under the single link key shared by all networks.
            setPreviousLinkScore(link_score);

            // Looks up the scan entry by the hex SSID and the BSSID; qosScore returns 0 when there
            // is no entry.
            ScanEntry se = sl.entry(new SSID(ssid), bssid);

            // qosScore uses only the entry's RSSI and the scan list's estimate; the ping and link
            // scores are not passed to it.
            double qos_score = qosScore(sl, se);

            // Status is read again because the ping test and lookups ran in between. Status 0 is
            // accepted only during a periodic alive check.
            cs = hotspotService.getCurrentStatus();
            if (cs == 1 ||
                    (cs == 0 && hotspotService.mDoingPeriodicAliveCheck)) {
                hotspotService.getIntelligentNetworkManager().setCurrentWifiQoS(qos_score);
                hotspotService.getIntelligentNetworkManager().setCurrentWifiEchoResults(ptr.echo_results);
                setCurrentQosScore(TYPE_WIFI, qos_score);
                incQosTestCount(TYPE_WIFI);

                // echo_results is null when the echo server could not be resolved, so per-AP
                // congestion and bandwidth are updated only after a real test.
                if (ptr.echo_results != null) {
                    double congestion = ptr.echo_results.congestionScore();
                    double bandwidth = ptr.echo_results.bandwidth();
                    double bw_score = ptr.echo_results.bandwidthScore();
                    sl.updateScores(new SSID(ssid), bssid, congestion, bandwidth, bw_score, qos_score);
                }

                hotspotService.getHotspotStatistics().addQoeScore(ssid, bssid, now, "3", link_score, ptr.ping_score, qos_score);

                Hotspot.hotspotLog(TAG, String.format(Locale.US, "qos_report=%s,%.3f,%.3f,%.3f", new SSID(ssid).toString(), ptr.ping_score, link_score, qos_score));
                // The report is sent only if the deadline had passed earlier in this call.
                if (sendReport) {
                    sendQualityReport(ptr.echo_results, qos_score, linkSpeed);
                }
            } else {
                Hotspot.hotspotLog(TAG, "doWiFiQoSCheck exiting - not online");
                // Going offline sets the Wi-Fi score to 0 and records the event before returning
                // NOT_ONLINE.
                hotspotService.getIntelligentNetworkManager().setCurrentWifiQoS(0.0);
                addWifiEvent(ssidToCheck);
                return NOT_ONLINE;
            }

            Hotspot.hotspotLog(TAG, String.format(Locale.US, "WiFi Score: %.3f", qos_score));
            addWifiEvent(ssidToCheck);
            return OK;
        } else {
            Hotspot.hotspotLog(TAG, "doWiFiQosCheck skipping - status = " +
                    cs + " ; periodic alive check = " +
                    (hotspotService.mDoingPeriodicAliveCheck ? "true" : "false"));

            return SKIPPED;
        }
    }

    /**
     * Calculate and return a qos score based on historic values for the AP and the RSSI.
     * <p>
     *
     * @param sl    - a list of known scan entries and their scores
     * @param entry - the current entry to get a score for
     */
    public static double qosScore(ScanList sl, ScanEntry entry) {
        try {
            double score = 0;

            // Entries without a valid SSID score 0. The RSSI score is 1 - e^(-0.1 * (rssi -
            // floor)), clipped at 0: with floor -90 and rssi -70 it is 1 - e^-2 ≈ 0.865; at or
            // below the floor it is 0.
            if (entry != null && entry.ssid != null && entry.ssid.isValid()) {
                HotspotService hotspotService = HotspotService.getInstance();
                HotspotPolicy policy = hotspotService.getHotspotPolicy();
                final int RSSI_FLOOR = policy.getValueInteger("rssi-floor");
                // Any negative estimate, including the -1 used for a null list, counts as no
                // history.
                double historicScore = (sl == null ? -1 : sl.estimatedScore(entry.ssid, entry.bssid));
                double rssiScore = Math.max(1.0 - Math.exp(-0.1 * (entry.rssi - RSSI_FLOOR)), 0);

                // With history the result is the plain mean, e.g. (0.865 + 0.5) / 2 ≈ 0.68. Any
                // exception makes the method return 0.
                if (historicScore < 0) {
                    score = rssiScore;
                } else {
                    score = (rssiScore + historicScore) / 2.0;
                }

                Hotspot.hotspotLog(TAG, String.format(Locale.US, "Calculated Wi-Fi Score as %.3f (Historic: %.3f, RSSI: %.3f)", score, historicScore, rssiScore));
            }

            return score;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
            return 0.0;
        }
    }

    /**
     * Scores the LTE link as the RSRQ score times the mobile ping score and publishes the result.
     * It returns -1 instead when the mobile traffic rate reached the suppression threshold. A new
     * ping runs only when the object is active and the echo server resolves.
     */
    private double doLteQosCheck() {
        HotspotService hotspotService = mService.get();
        Hotspot hotspot = hotspotService.getHotspot();
        HotspotPolicy policy = hotspotService.getHotspotPolicy();

        String echoServer = ResourceHelper.getString(hotspotService.getContext(), "ECHO");
        InetAddress echoServerIp = getIpAddress(echoServer);

        double DEFAULT_RSRQ_SCORE = policy.getValueDouble("default-rsrq-score");
        double DEFAULT_PING_SCORE = policy.getValueDouble("default-ping-score");

        // Do not run Qos check if data rate is above the threshold (suppress QoS check)
        double trafficDataRateKbps = getQoSCalcDataTraffic(TYPE_MOBILE);
        Integer LowData = policy.getValueInteger("qos-low-data-traffic-threshold");
        Hotspot.hotspotLog(TAG, String.format(Locale.US, "doLteQosCheck @ validating if traffic data rate value %.3f Kbps is above %d", trafficDataRateKbps, LowData));
        // As for Wi-Fi, an unknown rate (Integer.MAX_VALUE) also suppresses; the previous mobile
        // score is re-submitted with the suppressed flag.
        if (trafficDataRateKbps >= LowData) {

            IntelligentNetworkManager inm = hotspotService.getIntelligentNetworkManager();
            double score = inm.currentMobileQoS();
            inm.setCurrentMobileQoS(score, true);

            Hotspot.hotspotLog(TAG, "doLteQosCheck skipping - current traffic data rate = " +
                    trafficDataRateKbps + " is above suppression threshold");

            inm.setLastSuppressedMobileDataRate(trafficDataRateKbps);

            // -1 tells runMobileQosChecks not to copy the score into the scan list.
            return -1;
        }

        double rsrqScore;
        int rsrq = LteStrengthMonitor.getLteRsrq();
        // RSRQ is used only within -20 to -3 dB. The score is 1 - e^(-0.3 * (rsrq + 19)) clamped
        // to 0..1: -10 gives 1 - e^-2.7 ≈ 0.93, -19 gives 0, and -20 gives a negative value
        // clamped to 0.
        if (rsrq <= -3 && rsrq >= -20) {
            rsrqScore = Math.min(Math.max(1.0 - Math.exp(-0.3 * (rsrq + 19)), 0.0), 1.0);
            setPreviousRsrqScore(rsrqScore);
        } else {
            Hotspot.hotspotLog(TAG, "doLteQosCheck: bad RSRQ value: " + rsrq);
            // An out-of-range reading reuses the last stored RSRQ score, or the
            // "default-rsrq-score" policy value when none is stored, and does not overwrite it.
            rsrqScore = getPreviousRsrqScore(DEFAULT_RSRQ_SCORE);
        }

        Hotspot.hotspotLog(TAG, String.format(Locale.US, "doLteQosCheck: RSRQ Score = %.3f for RSRQ = %d", rsrqScore, rsrq));

        PingTestResults ptr;
        boolean justCalculated = false;
        // Every path that does not ping reuses the stored mobile ping score, falling back to
        // "default-ping-score".
        if (!mPassive) {
            if (echoServerIp != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android M the ping is bound to the cellular network's id; with no
                    // cellular network the stored score is reused.
                    Network cellnet = hotspotService.getCellularNetwork();

                    if (cellnet == null) {
                        Hotspot.hotspotLog(TAG, "doLteQosCheck: cellnet is null, no cellular network detected, using old value");
                        ptr = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, DEFAULT_PING_SCORE));
                    } else {
                        int netid = getNetworkId(cellnet);
                        ptr = runPingTest(hotspot, policy, TYPE_MOBILE, echoServerIp, true, netid);
                        setPreviousPingScore(TYPE_MOBILE, ptr.ping_score);
                        justCalculated = true;
                    }
                } else if (enableHipriForAddress(hotspotService, echoServerIp)) {
                    // Before M, HIPRI is enabled with a host route to the echo server so the ping
                    // can go over mobile data; the feature is released right after the test.
                    ptr = runPingTest(hotspot, policy, TYPE_MOBILE, echoServerIp, true, -1);
                    setPreviousPingScore(TYPE_MOBILE, ptr.ping_score);
                    justCalculated = true;
                    disableHipriFeature(hotspotService);
                } else {
                    Hotspot.hotspotLog(TAG, "doLteQosCheck: failed to enable HIPRI");
                    ptr = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, DEFAULT_PING_SCORE));
                }
            } else {
                Hotspot.hotspotLog(TAG, "doLteQosCheck: failed to get echo server IP address");
                ptr = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, DEFAULT_PING_SCORE));
            }
        } else {
            Hotspot.hotspotLog(TAG, "doLteQosCheck: in passive mode; using previous score");
            ptr = new PingTestResults(getPreviousPingScore(TYPE_MOBILE, DEFAULT_PING_SCORE));
        }

        double qos_score;

        if (ptr != null) {
            IntelligentNetworkManager inm = hotspotService.getIntelligentNetworkManager();
            // Example: an RSRQ score of 0.93 and a ping score of 0.7 give 0.651.
            qos_score = rsrqScore * ptr.ping_score;

            inm.setCurrentMobileQoS(qos_score);
            // Echo results and the test count change only when a ping actually ran; reused scores
            // leave them as they were.
            if (justCalculated) {
                inm.setCurrentMobileEchoResults(ptr.echo_results);
                int cnt = incQosTestCount(TYPE_MOBILE);
                Hotspot.hotspotLog(TAG, "New Mobile QoS Count: " + cnt);
            }
            setCurrentQosScore(TYPE_MOBILE, qos_score);
        } else {
            qos_score = getCurrentQosScore(TYPE_MOBILE);
        }

        Hotspot.hotspotLog(TAG, String.format(Locale.US, "LTE Score: %.3f", qos_score));
        return qos_score;
    }

    /**
     * Registers mPhoneStateListener for signal strengths when the service holds phone-state
     * permission. The listener drops itself after one callback, so each doQoSCheck call requests
     * one new reading.
     */
    private void updateLteSignalStrength() {


        if (mService != null) {
            HotspotService hotspotService = mService.get();
            if (hotspotService.havePhoneStatePermission()) {

                Object tObj = hotspotService.getSystemService(Context.TELEPHONY_SERVICE);
                if (tObj != null) {
                    try {
                        android.telephony.TelephonyManager telephonyManager = (android.telephony.TelephonyManager) tObj;
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    } catch (Throwable t) {
                        Hotspot.hotspotLog(TAG, Log.ERROR, "Throwable trying to register for signal strength callbacks: " + t.toString());
                    }
                } else {
                    Hotspot.hotspotLog(TAG, Log.ERROR, "This devices does not have telephony capabilities");
                }
            } else {
                Hotspot.hotspotLog(TAG, Log.ERROR, "Phone state permission missing");
            }
        }

    }


    /**
     * LTE is detected with the package's TelephonyManager wrapper. On error, lte stays false and
     * the non-LTE path runs.
     */
    private void runMobileQosChecks(HotspotService hotspotService, ScanList sl, SSID ssid, boolean wifiConnected) {

        boolean lte = false;

        try {
            TelephonyManager telephonyManager = new TelephonyManager(hotspotService);
            lte = telephonyManager.isNetworkTypeLTE();
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        if (lte) {
            double score = doLteQosCheck();
            // A -1 from a suppressed check is not stored. The LTE score is attached to the
            // connected Wi-Fi entry, so it is stored only while Wi-Fi is connected.
            if (score >= 0 && wifiConnected) {
                sl.updateLteScore(ssid, ssid.getBssid(), score);
            }
            Hotspot.hotspotLog(TAG, "On LTE; score set");
        } else {
            // Set mobile score for non-LTE networks
            double score = getMobileScore();
            hotspotService.getIntelligentNetworkManager().setCurrentMobileQoS(score);
            setCurrentQosScore(TYPE_MOBILE, score);
            Hotspot.hotspotLog(TAG, "On non-LTE mobile; setting QoE to " + score);
        }
    }

    /**
     * Runs the Wi-Fi check and acts on its result. Returns true to let doQoSCheck go on to the
     * mobile check, or false to stop the pass. False is returned on SUPPRESSED and on
     * NETWORK_DOWN. On NETWORK_DOWN, an enterprise network with enterprise radio control enabled
     * gets Wi-Fi disabled; any other network is blacklisted by SSID and BSSID.
     */
    private boolean runWiFiQosChecks(HotspotService hotspotService, ScanList sl, SSID ssid) {
        int wifiQos;
        boolean exit = true;
        // check QoS for the current connection
        // either we are connected because of a persistent connection
        //       or we are because a match
        // both of those have qos to update and possibly a blacklist

        Hotspot.hotspotLog(TAG, "Wifi connected ");
        wifiQos = doWiFiQosCheck(sl, ssid.getHexSsid(), ssid.getBssid());
        String wifiResult = "OK";
        if (wifiQos == NETWORK_DOWN) wifiResult = "Network Down";
        if (wifiQos == SUPPRESSED) wifiResult = "SUPPRESSED";

        Hotspot.hotspotLog(TAG, "Wifi qos:" + wifiResult);

        HotspotRadioControl hotspotRadioControl = mService.get().getHotspotRadioControl();
        // Suppression skips the mobile check for this pass as well.
        if (wifiQos == SUPPRESSED) {
            exit = false;
        } else if (sl.isEnterprise(ssid) && hotspotRadioControl.isRadioControlEnterpriseEnabled() && (wifiQos == NETWORK_DOWN)) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Disabling WiFi, Enterprise connection QoS reports the network is down");
            // The disable period is set before the enterprise-triggered disable is started.
            hotspotRadioControl.setWifiDisableConnectionPeriod();
            hotspotRadioControl.triggerDisableWifi(HotspotRadioControl.TRIGGER_ENTERPRISE);
            exit = false;
        } else if (wifiQos == NETWORK_DOWN) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "Black listing because Qos --> NETWORK_DOWN");
            hotspotService.addToBlacklist(ssid, ssid.getBssid());
            exit = false;
        }
        return exit;
    }

    /**
     * Used when Wi-Fi is not connected: sets the Wi-Fi score to 0 and, in eval mode, records an
     * event for the SSID "<Unknown>" (hex-encoded) with zero traffic.
     */
    private void clearWifiQos(HotspotService hotspotService) {
        Hotspot.hotspotLog(TAG, "WiFi Not Connected; setting score to 0.0");
        IntelligentNetworkManager inm = hotspotService.getIntelligentNetworkManager();
        if (inm != null) {
            inm.setCurrentWifiQoS(0.0, false, false);
            // add a wifi null event
            if (hotspotService.isEvalModeEnabled()) {
                try {
                    SSID ssid = new SSID(SSID.toHex("<Unknown>"), "", false);

                    EvalModeManager.addWifiStatsEvent(
                            hotspotService.getContext(),
                            ssid,
                            inm.currentWifiQoS(),
                            0.0
                    );
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, Log.INFO, "Sending a blank wifi status");
                    Hotspot.hotspotLogStackTrace(TAG, e);
                }
            }
        }
    }

    /**
     * Perform QoS checks on the Wifi and mobile network.  This is the main entry point into the
     * the QoS logic and should be called on a frequent basis.
     *
     * @param ssid  may be null if no Wi-Fi is connected or if disconnecting
     * @param bssid may be null if no Wi-Fi is connected or if disconnecting
     */
    public void doQoSCheck(String ssid, String bssid) {
        // Checks only the field set in the constructor; the service behind it is fetched next.
        if (mService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return;
        }

        HotspotService hotspotService = mService.get();
        // Service passive mode and a disabled auto-connect both stop the whole pass, unlike
        // mPassive, which only affects the LTE ping.
        if (hotspotService.passiveMode()) {
            Hotspot.hotspotLog(TAG, "doQoSCheck @ passive mode, skipping");
            return;
        }

        // if the curator is turned off then we wont check QoS
        if (!hotspotService.autoConnectEnabled()) {
            Hotspot.hotspotLog(TAG, "doQoSCheck @ curator not enabled, skipping");
            return;
        }


        // Requests one fresh signal reading; it arrives through the listener callback, so this
        // pass may still see the reading cached earlier.
        updateLteSignalStrength();

        try {
            Hotspot.hotspotLog(TAG, "doQoSCheck @ " + new Date().toString());

            // One ScanList is built per pass and shared by the Wi-Fi and mobile checks.
            ScanList sl = new ScanList(hotspotService);


            SSID currentSSID = new SSID(ssid, bssid);

            // Counting as connected needs both identifiers and CoreUtils' own test. currentSSID is
            // built even from nulls, but the mobile check uses it only when connected.
            boolean wifiConnected = (ssid != null && bssid != null && CoreUtils.isWifiConnected(hotspotService, null));

            if (wifiConnected) {
                // false means the Wi-Fi result already settled this pass, so the mobile check is
                // skipped.
                boolean exit = runWiFiQosChecks(hotspotService, sl, currentSSID);
                if (!exit) return;
            } else {
                clearWifiQos(hotspotService);
            }

            // Errors from either check are caught below and logged, so they never reach the
            // caller.
            runMobileQosChecks(hotspotService, sl, currentSSID, wifiConnected);

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in doQoSCheck(): ");
            Hotspot.hotspotLogStackTrace(TAG, e);
        } catch (Throwable t) {
            Hotspot.hotspotLog(TAG, "Throwable in doQoSCheck(): " + t.toString());
            Hotspot.hotspotLogStackTrace(TAG, t);
        }
    }

    /**
     * Reads a boolean policy value through the service singleton; returns dflt when the service or
     * policy is missing or the lookup throws.
     */
    private boolean getBooleanFromPolicy(String policy, boolean dflt) {
        boolean result = dflt;

        try {
            HotspotService hotspotService = HotspotService.getInstance();
            if (hotspotService != null) {
                HotspotPolicy pol = hotspotService.getHotspotPolicy();
                if (pol != null) {
                    result = pol.getValueBoolean(policy, result);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "failed to get " + policy);
        }
        return result;
    }

    /**
     * Scores non-LTE mobile links as bars / 4 times a weight for the radio network type, with a
     * floor of 0.25. Returns 0 when "three-button-mode" is off or on error, and returns the stored
     * mobile score on LTE.
     */
    private double getMobileScore() {
        double score = 0.0;
        HotspotService hotspotService = mService.get();

        try {
            if (getBooleanFromPolicy("three-button-mode", false)) {

                TelephonyManager telephonyManager = new TelephonyManager(hotspotService);
                double weight = 0.0;
                // The cases are the Android network-type codes named beside them. Any unlisted
                // code keeps weight 0 and so ends at the 0.25 floor.
                switch (telephonyManager.getNetworkType()) {
                    case 0: // unknown
                        weight = 0.0;
                        break;
                    case 1: // GPRS
                    case 2: // EDGE
                        weight = 0.3;
                        break;
                    case 3: // UMTS
                    case 8: // HSDPA
                    case 9: // HSUPA
                    case 10: // HSPA
                    case 15: // HSPA+
                        weight = 0.8;
                        break;
                    case 4: // CDMA
                    case 5: // EVDO rev. 0
                    case 6: // EVDO rev. A
                    case 7: // 1xRTT
                    case 12: // EVDO rev. B
                    case 14: // eHRPD
                        weight = 0.6;
                        break;
                    case 11: // iDEN
                        weight = 0.2;
                        break;
                    case 13: // LTE
                        // LTE returns the stored score directly, without the bar formula or the
                        // floor.
                        return getCurrentQosScore(TYPE_MOBILE);
                    default:
                        break;
                }

                // Example: 3 bars on UMTS give 3 / 4 * 0.8 = 0.6; 1 bar on EDGE gives 0.075, which
                // is raised to 0.25.
                score = getMobileSignalBars() / (double) NUMBER_OF_BARS * weight;
                score = Math.max(score, 0.25);
                Hotspot.hotspotLog(TAG, Log.INFO, "Mobile Score " + score + " weight was" + weight);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        return score;
    }

    /**
     * Returns the combined RX plus TX rate in Kbps. When a counter is lower than its baseline, as
     * after a counter reset, the current value counts as the whole delta for that direction.
     */
    private double calcDataRate(double timeDelta, long lastTx, long lastRx, long tx, long rx) {
        long delta = 0;
        // Example: lastRx 5000 and rx 1200 add 1200, not a negative amount.
        if (rx >= lastRx) {
            delta += rx - lastRx;

        } else {
            delta += rx;
        }
        if (tx >= lastTx) {
            delta += tx - lastTx;
        } else {
            delta += tx;

        }

        // Bytes become bits, then are divided by seconds and by 1024: 1,280,000 bytes over 10 s
        // gives 8 * 1280000 / 10 / 1024 = 1000 Kbps.
        return (((double) 8 * delta) / timeDelta / 1024.0);
    }

    /**
     * Updates the stored rate for one link type from the difference between the current byte
     * counters and the stored baseline, then moves the baseline to now. For Wi-Fi it also records
     * the separate RX and TX rates in the scan list.
     */
    private void calculateStats(ScanList sl, TrafficStats tstats, String ssid, String bssid) {
        // A non-null SSID selects Wi-Fi; bssid is not checked here.
        boolean wiFi = (ssid != null);
        String type = wiFi ? TYPE_WIFI : TYPE_MOBILE;

        long now = System.currentTimeMillis();
        long lastRecordTS = getQoSDataTrafficRecordTime(type);

        // No baseline yet: one is written now and the rate is marked unknown until the next call.
        if (lastRecordTS <= 0) {
            Hotspot.hotspotLog(TAG, "Bad last record time for " + type + " QoS traffic: " + lastRecordTS);
            long tx = 0, rx = 0;
            if (wiFi) {
                tx = tstats.getWifiTxBytes();
                rx = tstats.getWifiRxBytes();

            } else {
                tx = tstats.getMobileTxBytes();
                rx = tstats.getMobileRxBytes();

            }

            setQoSDataTrafficInfo(type, now, tx, rx);
            Hotspot.hotspotLog(TAG, type + " RX: " + rx + " TX: " + tx);

            // Since there is not enough information to calculate data rate and
            // we have just written current date record time for given type of data traffic,
            // we don't want make any decisions based on transmission rate (set it to max to safe-side)
            setQoSCalcDataTraffic(type, Integer.MAX_VALUE);
        } else {
            // The baseline is left as it is, so the next call measures across the longer gap.
            if ((now - lastRecordTS) < MIN_TRAFFIC_TIME_WINDOW) {
                Hotspot.hotspotLog(TAG, String.format("calculateStats @ %s: insufficient time to calculate %s rate",
                        new Date(now).toString(), type));

                // Set calculated traffic rate at max (i.e. unknown) for safe-side decision making
                setQoSCalcDataTraffic(type, Integer.MAX_VALUE);
            } else {

                long lastTx = getQoSDataTrafficBytesTx(type);
                long lastRx = getQoSDataTrafficBytesRx(type);
                long tx = 0, rx = 0;
                if (wiFi) {
                    tx = tstats.getWifiTxBytes();
                    rx = tstats.getWifiRxBytes();
                } else {
                    tx = tstats.getMobileTxBytes();
                    rx = tstats.getMobileRxBytes();
                }

                Hotspot.hotspotLog(TAG, type + " RX: " + rx + " TX: " + tx);

                // Negative counters mean the platform gives no value; both the stored rate and the
                // baseline stay as they were.
                if (rx < 0 || tx < 0) {
                    //Rx/Tx counts are not accessible for this network type, leave QoSCalcDataTraffic alone
                } else {

                    // Seconds since the baseline; the window check makes this at least 1, so the
                    // division never uses zero.
                    double timeDelta = (now - lastRecordTS) / 1000.0; // in sec

                    double rateKbps = calcDataRate(timeDelta, lastTx, lastRx, tx, rx);
                    Hotspot.hotspotLog(TAG, String.format(Locale.US, "calculateStats @ %s: %s data rate: %.1f Kbps",
                            new Date(now).toString(), type, rateKbps));

                    setQoSCalcDataTraffic(type, rateKbps);

                    if (wiFi) {
                        SSID wifiSSID = new SSID(ssid);
                        // Passing zeros for the TX pair, and for the RX pair on the next line,
                        // isolates each direction; the two rates add up to rateKbps.
                        double rrx = calcDataRate(timeDelta, 0, lastRx, 0, rx);
                        double rtx = calcDataRate(timeDelta, lastTx, 0, tx, 0);
                        sl.updatePeakDataRates(wifiSSID, bssid, rrx, rtx);
                    }


                    // The baseline moves only after a real rate was computed.
                    setQoSDataTrafficInfo(type, now, tx, rx);
                }
            }
        }
    }


    /**
     * Calculate the data usage rate for Wi-Fi (when connected) and for mobile.
     *
     * @param ssid  may be null if no Wi-Fi is connected or if disconnecting
     * @param bssid may be null if no Wi-Fi is connected or if disconnecting
     */
    public void calcQoSTrafficStats(String ssid, String bssid) {
        if (mService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return;
        }

        Hotspot.hotspotLog(TAG, "calcQoSTrafficStats(" + ssid + ", " + bssid + ")");

        HotspotService hotspotService = mService.get();
        ScanList sl = new ScanList(hotspotService);

        TrafficStats tstats = new TrafficStats();

        // Same connected test as in doQoSCheck.
        boolean wifiConnected = (CoreUtils.isWifiConnected(hotspotService, null) && ssid != null && bssid != null);

        if (wifiConnected) {
            Hotspot.hotspotLog(TAG, "Calculating WiFi traffic");
            calculateStats(sl, tstats, ssid, bssid);
        } else {
            // Wi-Fi is not connected, reset rates to 0
            Hotspot.hotspotLog(TAG, "Forcing WiFi traffic to 0.0 (disconnected)");
            // Only the rate is zeroed; the Wi-Fi baseline stays, so the next connected call
            // measures from its old record time.
            setQoSCalcDataTraffic(TYPE_WIFI, 0.0);
        }

        // Always calculate mobile data traffic
        Hotspot.hotspotLog(TAG, "Calculating mobile traffic");
        // The mobile rate is computed whether or not Wi-Fi is connected.
        calculateStats(sl, tstats, null, null);

    }

    /**
     * Zeroes the Wi-Fi rate and takes a new baseline stamped as a reset, which starts the
     * MIN_TIME_SINCE_LAST_RESET guard in doWiFiQosCheck.
     */
    public void resetWiFiStats() {
        setQoSCalcDataTraffic(TYPE_WIFI, 0.0);

		/* Also add in the record */
        TrafficStats tstats = new TrafficStats();
        long now = System.currentTimeMillis();
        setQoSDataTrafficInfo(TYPE_WIFI, now, tstats.getWifiTxBytes(), tstats.getWifiRxBytes(), true);
    }


    /**
     * Same for mobile; the mobile checks here do not consult the reset stamp this writes.
     */
    public void resetMobileStats() {
        setQoSCalcDataTraffic(TYPE_MOBILE, 0.0);

		/* Also add in the record */
        TrafficStats tstats = new TrafficStats();
        long now = System.currentTimeMillis();
        setQoSDataTrafficInfo(TYPE_MOBILE, now, tstats.getMobileTxBytes(), tstats.getMobileRxBytes(), true);
    }

    /**
     * Zeroes only the Wi-Fi score; through setCurrentQosScore this also broadcasts the 0.
     */
    public void resetQosScore() {
        setCurrentQosScore(TYPE_WIFI, 0.0);
    }

    /**
     * A deadline of 0 makes the next online Wi-Fi check send a report.
     */
    public void resetQosReportTime() {
        setNextQosReportTime(0);
    }

    /**
     * Clears only the Wi-Fi failure counter; the blocked flag and the ping history stay.
     */
    public void resetQosFailures() {
        setQosFailures(TYPE_WIFI, 0);
    }

    /**
     * Clears failures and the blocked flag and sets the ping score to -1, so the next Wi-Fi test
     * counts as first.
     */
    public void resetQos() {
        setQosFailures(TYPE_WIFI, 0);
        setPreviousPingScore(TYPE_WIFI, -1);
        setQosBlocked(TYPE_WIFI, false);
    }

    /**
     * All settings live in the "hotspotservice" preferences; without a service this returns 0,
     * meaning a report is due now.
     */
    private long nextQosReportTime() {

        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ?
                settings.getLong(NEXT_QOS_REPORT_TIME, 0) : 0);
    }

    /**
     * commit writes synchronously and returns only when the value is saved; every setter below
     * uses the same pattern.
     */
    @SuppressLint("CommitPrefEdits")
    private void setNextQosReportTime(long nextQosReportTime) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(NEXT_QOS_REPORT_TIME, nextQosReportTime);
            editor.commit();
        }
    }

    /**
     * Stored per link type as a float, so the double loses precision.
     */
    @SuppressLint("CommitPrefEdits")
    private void setPreviousPingScore(String linkType, double ping_score) {
        Hotspot.hotspotLog(TAG, "Setting previous ping score" + linkType + "=" + ping_score);
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(SETTINGS_PREV_PING_SCORE + linkType, (float) ping_score);
            editor.commit();
        }
    }

    /**
     * Returns defaultScore when nothing is stored or the service is missing; runPingTest passes -1
     * to detect no history.
     */
    public float getPreviousPingScore(String linkType, double defaultScore) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return (settings == null ? (float) defaultScore :
                settings.getFloat(SETTINGS_PREV_PING_SCORE + linkType, (float) defaultScore));
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousLinkScore(double link_score) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(SETTINGS_PREV_LINK_SCORE, (float) link_score);
            editor.commit();
        }
    }

    /**
     * -1 when nothing has been stored, and likewise for the bandwidth and congestion getters
     * below.
     */
    public float getPreviousLinkScore() {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getFloat(SETTINGS_PREV_LINK_SCORE, -1.0f) : -1.0f);
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousBandwidthScore(double bw_score) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(SETTINGS_PREV_BANDWIDTH_SCORE, (float) bw_score);
            editor.commit();
        }
    }

    public float getPreviousBandwidthScore() {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getFloat(SETTINGS_PREV_BANDWIDTH_SCORE, -1.0f) : -1.0f);
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousCongestionScore(double congestion_score) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(SETTINGS_PREV_CONGESTION_SCORE, (float) congestion_score);
            editor.commit();
        }
    }

    public float getPreviousCongestionScore() {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getFloat(SETTINGS_PREV_CONGESTION_SCORE, -1.0f) : -1.0f);
    }

    @SuppressLint("CommitPrefEdits")
    private void setPreviousRsrqScore(double rsrq_score) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(SETTINGS_PREV_RSRQ_SCORE, (float) rsrq_score);
            editor.commit();
        }
    }

    /**
     * Falls back to the caller's default, which doLteQosCheck takes from "default-rsrq-score".
     */
    public float getPreviousRsrqScore(double defaultScore) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return (settings == null ? (float) defaultScore :
                settings.getFloat(SETTINGS_PREV_RSRQ_SCORE, (float) defaultScore));
    }

    /**
     * Last rate in Kbps from calculateStats, or 0 when unset; a stored Integer.MAX_VALUE (as a
     * float) means the rate is unknown.
     */
    public double getQoSCalcDataTraffic(String dataType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings == null ? 0.0 :
                settings.getFloat(QOS_CALCULATED_DATA_TRAFFIC + dataType, 0.0f));
    }

    @SuppressLint("CommitPrefEdits")
    private void setQoSCalcDataTraffic(String dataType, double dataRateKbps) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(QOS_CALCULATED_DATA_TRAFFIC + dataType, (float) dataRateKbps);
            editor.commit();
        }
    }

    /**
     * 0 when no reset has been recorded for the link type.
     */
    public long getLastReset(String linkType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getLong(LAST_RESET + linkType, 0) : 0);
    }

    public long getQoSDataTrafficBytesTx(String dataType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getLong(QOS_DATA_TRAFFIC_BYTES_TX + dataType, 0) : 0);
    }

    /**
     * Plain baseline update that leaves LAST_RESET untouched.
     */
    private void setQoSDataTrafficInfo(String dataType, long recordTime,
                                       long bytesTx, long bytesRx) {
        setQoSDataTrafficInfo(dataType, recordTime, bytesTx, bytesRx, false);
    }

    /**
     * Writes TX, RX and time in one commit so the three baseline values change together. With
     * dataTypeHasJustReset it also stamps LAST_RESET with the same time.
     */
    @SuppressLint("CommitPrefEdits")
    private void setQoSDataTrafficInfo(String dataType, long recordTime,
                                       long bytesTx, long bytesRx, boolean dataTypeHasJustReset) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(QOS_DATA_TRAFFIC_BYTES_TX + dataType, bytesTx);
            editor.putLong(QOS_DATA_TRAFFIC_BYTES_RX + dataType, bytesRx);
            editor.putLong(QOS_DATA_TRAFFIC_RECTIME + dataType, recordTime);
            if (dataTypeHasJustReset) {
                editor.putLong(LAST_RESET + dataType, recordTime);
            }
            editor.commit();
        }
    }

    public long getQoSDataTrafficBytesRx(String dataType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getLong(QOS_DATA_TRAFFIC_BYTES_RX + dataType, 0) : 0);
    }

    public long getQoSDataTrafficRecordTime(String dataType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getLong(QOS_DATA_TRAFFIC_RECTIME + dataType, 0L) : 0L);
    }

    /**
     * Stores the score for the link type and broadcasts it. Nothing is stored or sent when
     * mService is null or the preferences are unavailable.
     */
    @SuppressLint("CommitPrefEdits")
    private void setCurrentQosScore(String linkType, double qosScore) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (mService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
        } else {
            Context context = mService.get();

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat(SETTINGS_CURRENT_QOS_SCORE + linkType, (float) qosScore);
                editor.commit();

                // setPackage limits delivery to this app; the extra is named "score-" plus the
                // link type, e.g. "score-wifi".
                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.CurrentQosScore");
                i.setPackage(context.getPackageName());
                i.putExtra("score-" + linkType, (float) qosScore);
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * Set by a failed initial Wi-Fi test; resetQos clears it.
     */
    @SuppressLint("CommitPrefEdits")
    private void setQosBlocked(String linkType, boolean blocked) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(QOS_BLOCKED + linkType, blocked);
            editor.commit();
        }
    }

    private boolean qosBlocked(String linkType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null && settings.getBoolean(QOS_BLOCKED + linkType, false));
    }

    /**
     * Synchronized on this instance, like the counter methods below, so read-increment-write
     * sequences from one object do not interleave.
     */
    @SuppressLint("CommitPrefEdits")
    private synchronized void setQosFailures(String linkType, int value) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(QOS_FAILURES + linkType, value);
            editor.commit();
        }
    }

    /**
     * Returns the new count, or 0 when the preferences are unavailable.
     */
    @SuppressLint("CommitPrefEdits")
    public synchronized int incQosFailures(String linkType) {
        int value = 0;
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            value = settings.getInt(QOS_FAILURES + linkType, 0);
            value++;
            editor.putInt(QOS_FAILURES + linkType, value);
            editor.commit();
        }

        return value;
    }

    synchronized public int getQosTestCount(String linkType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getInt(QOS_TEST_COUNT + linkType, 0) : 0);
    }

    /**
     * Counts checks: Wi-Fi when a score was published online, mobile only when a ping actually
     * ran.
     */
    @SuppressLint("CommitPrefEdits")
    synchronized private int incQosTestCount(String linkType) {
        int value = 0;
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            value = settings.getInt(QOS_TEST_COUNT + linkType, 0);
            value++;
            editor.putInt(QOS_TEST_COUNT + linkType, value);
            editor.commit();
        }

        return value;
    }

    synchronized public int getQosFailures(String linkType) {
        int value;
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        value = (settings != null ? settings.getInt(QOS_FAILURES + linkType, 0) : 0);
        return value;
    }

    /**
     * Static, so callers need no instance; 0 when unset.
     */
    public static float getCurrentQosScore(String linkType) {
        SharedPreferences settings = HotspotQoE.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);

        return (settings != null ? settings.getFloat(SETTINGS_CURRENT_QOS_SCORE + linkType, 0.0f) : 0.0f);
    }

    /**
     * Resolves preferences through the service singleton rather than mService. With no running
     * service it returns null, so getters return their defaults and setters do nothing.
     */
    @Nullable
    private static SharedPreferences getSharedPreferences(String name, int mode) {
        HotspotService hotspotService = HotspotService.getInstance();
        if (hotspotService == null) {
            Hotspot.hotspotLog(TAG, "HotspotService unavailable");
            return null;
        }

        return hotspotService.getSharedPreferences(name, mode);
    }

    /**
     * A blocking DNS lookup; any failure returns null, which callers treat as an unreachable echo
     * server.
     */
    private InetAddress getIpAddress(String echoServer) {
        InetAddress ip = null;
        try {
            ip = InetAddress.getByName(echoServer);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, Log.ERROR, "could not connect to " + echoServer);
        }

        return ip;
    }

    /**
     * Pre-M path. When HIPRI is not already connected or connecting, it starts the feature, waits
     * for it, and asks for a route to the host. Returns true if HIPRI was already up or the route
     * was granted.
     */
    private boolean enableHipriForAddress(Context ctx, InetAddress ia) {
        boolean res = false;

        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        byte[] addressBytes = ia.getAddress();
        int addrInt = ((addressBytes[3] & 0xFF) << 24) |
                ((addressBytes[2] & 0xFF) << 16) |
                ((addressBytes[1] & 0xFF) << 8) |
                (addressBytes[0] & 0xFF);

        NetworkInfo.State state = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
        Hotspot.hotspotLog(TAG, "TYPE_MOBILE_HIPRI network state: " + state);
        if (0 != state.compareTo(android.net.NetworkInfo.State.CONNECTED) &&
                0 != state.compareTo(android.net.NetworkInfo.State.CONNECTING)) {
            int startResult = conMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            Hotspot.hotspotLog(TAG, "startUsingNetworkFeature for enableHIPRI result: " + startResult);
            // 0 and 1 mean the feature is running; -1 and any other value end the attempt with
            // false.
            switch (startResult) {
                case 0:
                    Hotspot.hotspotLog(TAG, "HIPRI already enabled");
                    break;
                case 1:
                    Hotspot.hotspotLog(TAG, "HIPRI enabled successfully");
                    break;
                case -1:
                    Log.e(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
                    return res;
                default:
                    Hotspot.hotspotLog(TAG, "Unexpected result from enabling HIPRI: " + startResult);
                    return res;
            }

            // Polls once a second for up to 30 s. An interrupt ends the wait early, but the route
            // is still requested.
            for (int i = 0; i < 30; i++) {
                try {
                    state = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
                    if (0 == state.compareTo(android.net.NetworkInfo.State.CONNECTED)) {
                        Hotspot.hotspotLog(TAG, "HIPRI Connected");
                        break;
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // stifling exception 
                    break;
                }
            }

            res = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, addrInt);
            Hotspot.hotspotLog(TAG, "requestRouteToHost result: " + res);
            if (!res) {
                Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
            }
        } else {
            // Already connected or connecting, so no route request is made.
            res = true;
        }

        return res;
    }

    /**
     * Releases the feature started by enableHipriForAddress; doLteQosCheck calls it after the
     * ping.
     */
    private void disableHipriFeature(Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        conMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
    }

    /**
     * Policy override that answers lookups from the parameter dictionary of the QoE algorithm
     * version named by the "qos-algorithm-version" policy.
     */
    public static class WifiQoEOverride implements HotspotPolicy.PolicyOverride {
        private static final String VERSION = "version";
        public static final int ALGORITHM_QOE_UNKNOWN = 0;
        private int mCurrentAlgorithm = ALGORITHM_QOE_UNKNOWN;

        /**
         * Maps version number to its parameter dictionary; updatePolicy rebuilds it.
         */
        private Hashtable<Integer, NSDictionary> mParameters = new Hashtable<>();

        private static final String TAG = "WifiQoEOverride";

        private final Object mSyncObj = new Object();

        public int getCurrentAlgorithm() {
            return mCurrentAlgorithm;
        }

        /**
         * Rebuilds the table under mSyncObj. The table is cleared first, so a missing service
         * leaves it empty with mCurrentAlgorithm unchanged.
         */
        public void updatePolicy() {
            synchronized (mSyncObj) {
                mParameters.clear();
                HotspotService hotspotService = HotspotService.getInstance();
                if (hotspotService == null) {
                    Hotspot.hotspotLog(TAG, "HotspotService unavailable");
                    return;
                }

                HotspotPolicy policy = hotspotService.getHotspotPolicy();
                // Values below 1 become ALGORITHM_QOE_UNKNOWN (0). Since only versions above 0 are
                // stored, objectForKey then returns null.
                mCurrentAlgorithm = policy.getValueInteger("qos-algorithm-version");
                if (mCurrentAlgorithm < 1) { //Wrong value
                    mCurrentAlgorithm = ALGORITHM_QOE_UNKNOWN;
                }

                NSObject[] paramsArray = policy.getValueArray("qos-algorithm-parameters");
                if (paramsArray != null) {
                    for (NSObject obj : paramsArray) {
                        NSDictionary alg = (NSDictionary) obj;
                        int version = NSDictUtils.intValueForKey(alg, VERSION);
                        // Dictionaries without a positive "version" are skipped; a later
                        // dictionary with the same version replaces an earlier one.
                        if (version > 0) {
                            mParameters.put(version, alg);
                        }
                    }
                }
            }
        }

        public void reloadPolicy() {

        }

        /**
         * Null when the current version has no dictionary or the key is absent from it.
         */
        public NSObject objectForKey(String key) {
            NSDictionary alg = mParameters.get(mCurrentAlgorithm);
            return alg == null ? null : getPolicyValueAsObject(alg, key);
        }

        @Nullable
        private NSObject getPolicyValueAsObject(NSDictionary dictionary, String key) {
            return NSDictUtils.keyExists(dictionary, key) ? NSDictUtils.objectValueForKey(dictionary, key) : null;
        }
    }


    /**
     * Makes doLteQosCheck reuse stored ping scores until setActive is called.
     */
    public void setPassive() {
        mPassive = true;
    }

    /**
     * Re-reads "mobile-qos-allowed", defaulting to true: if allowed, mobile checks become active;
     * otherwise they stay passive.
     */
    public void setActive() {
        HotspotService hotspotService = mService.get();
        HotspotPolicy policy = hotspotService.getHotspotPolicy();

        boolean lteQosAllowed = policy.getValueBoolean("mobile-qos-allowed", true);

        if (lteQosAllowed) {
            mPassive = false;
        } else {
            Hotspot.hotspotLog(TAG, "Mobile QoS Not Allowed by Policy");
            mPassive = true;
        }
    }

    public boolean isPassive() {
        return mPassive;
    }

}
