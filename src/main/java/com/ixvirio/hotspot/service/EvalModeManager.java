/*
 * Records evaluation-mode events: routing decisions, OS Wi-Fi and network state changes, hotspot,
 * feature and blackhole actions, scanning changes, and Wi-Fi or mobile signal and traffic samples.
 * Most entry points fill in a missing SSID from WifiManager and read the current connection
 * preference and isInCvn result. They then store the event through EvalProviderHelper and append a
 * timestamped line to a text log in the app's external files directory. Decision and system
 * events, and scanning changes, also send a broadcast limited to this app's package. Static fields
 * carry state between calls: the last decision reason shapes later network-event descriptions, and
 * each Wrc flag is consumed by the next matching Wi-Fi on/off event.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.EvalContentProvider.EvalMsgType;
import com.ixvirio.EvalContentProvider.EvalProviderHelper;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class EvalModeManager {
    private static final String TAG = "EvalModeManager";
    /**
     * Action broadcast after a decision or system event is stored; the "eval-msg-type" extra
     * carries the EvalMsgType value so receivers can tell which kind of event was added.
     */
    public static final String EVAL_UPDATE = "com.ixvirio.hotspot.EvalModeManager.EvalUpdate";
    /**
     * Action broadcast when scanning starts or stops; the boolean extra "eval-scanning-started"
     * tells which.
     */
    public static final String EVAL_SCANNING = "com.ixvirio.hotspot.EvalModeManager.EvalScanning";

    /**
     * Written at the end of every addDecisionEvent and read by processOsNetworkInfo, so each
     * network-state description reflects the most recent decision; it stays REASON_UNKNOWN until
     * the first decision.
     */
    private static EvalModeReason mLastReason = EvalModeReason.REASON_UNKNOWN;
    /**
     * Set through setEnabledByWrcFlag; the next WIFI_STATE_ENABLED event passes it into its
     * description and then clears it, so one setting affects exactly one enable event.
     */
    private static boolean mEnabledByWrc = false;
    /**
     * Counterpart of mEnabledByWrc for WIFI_STATE_DISABLED, cleared by the next disable event
     * after its description is built.
     */
    private static boolean mDisabledByWrc = false;

    private static String sLogFilename = null;

    /**
     * Resolving the SSID here, before delegating, means addDecisionEvent receives the real SSID
     * and stores its text; addDecisionEvent's own fallback only swaps the object after capturing
     * the text.
     */
    public static void processReason(Context context, EvalModeReason reason, 
            SSID ssid, long now, double connPrefValue) {

        if (ssid == null || ssid.toString().equals("<Unknown>")) {
            ssid = EvalModeManager.getCurrentSsid(context);
            Hotspot.hotspotLog(TAG, "processReason: SSID was null from INM - value from android = " + ssid.toString());
        }

        addDecisionEvent(context, reason, ssid, now, connPrefValue);
    }

    /**
     * Falls back to false when the service singleton is absent or the query throws, so callers
     * treat an unavailable service as "not in CVN"; the SSID's secure() flag is passed along with
     * it.
     */
    private static boolean isInCvn(SSID ssid) {
        boolean isInCvn = false;
        if (null != HotspotService.getInstance()) {
            try {
                isInCvn = 
                    HotspotService.getInstance().isInCvn(ssid, ssid.secure());
            } catch (Exception e) {
                Hotspot.hotspotLogStackTrace(TAG, e);
            }
        } else {
            Hotspot.hotspotLog(TAG, "isInCvn: HotspotService.getInstance() returned null ");
        }
        return isInCvn;
    }

    /**
     * ssidString is captured before the null/"<Unknown>" fallback, so a direct call without an
     * SSID stores and logs "<Unknown>" while the resolved SSID is used only for isInCvn. Steps run
     * in order: store, broadcast, append to log, then record the reason.
     */
    public static void addDecisionEvent(Context context, EvalModeReason reason, 
            SSID ssid, long now, double connPrefValue) {
        String ssidString = "<Unknown>";
        if (null != ssid) {
            ssidString = ssid.toString(); 
        }
        Hotspot.hotspotLog(TAG, "addDecisionEvent: " + reason + " on " + ssid);
        if (ssid == null || ssid.toString().equals("<Unknown>")) {
            ssid = EvalModeManager.getCurrentSsid(context);
            Hotspot.hotspotLog(TAG, "addDecisionEvent: SSID was null from INM - value from android = " + ssid.toString());
        }
        // Read once so the stored reason text and the log line are both built from the same LTE
        // value.
        boolean lte = HotspotConnectivityActions.getInstance().getMobile4G();
        boolean inCvn = isInCvn(ssid);

        EvalProviderHelper.addDecisionEvent(context, now, 
                EvalModeReason.getDecisionString(context, reason),
                EvalModeReason.getReasonForModeAndLte(context, reason, connPrefValue, lte), 
                ssidString, connPrefValue, inCvn);

        // broadcast that we added a decision event...
        sendEvalIntent(EvalMsgType.EVAL_TYPE_DECISION, context);

        String logline = buildReasonLogString(context, reason, 
                ssidString, now, connPrefValue, lte, inCvn);
        appendToEvalLog(context, logline);
        // Updated only after storing and logging, so later network-state events are described
        // against this decision.
        mLastReason = reason;
    }

    /**
     * Unlike the other entry points, nothing is stored in the provider; only the broadcast and one
     * log line are produced.
     */
    public static void reportScanning(Context context, Boolean started) {
        // broadcast that we started/stopped Wi-Fi scanning...
        sendEvalScanningIntent(started,context);

        String scannerStatusStr = started ? "Scanning started" : "Scanning stopped";

        String logline = buildScanningLogString(scannerStatusStr);
        appendToEvalLog(context, logline);

    }

    /**
     * ssid is dereferenced without a null check, so callers must pass a non-null SSID; in this
     * class they pass getCurrentSsid. The callers here pass 0 for a lost connection and -1 for a
     * value that is not available.
     */
    public static void addWifiStatsEvent(Context context, SSID ssid, 
            double signalStr, double wifiThru) {
        // Remains false if the service singleton is missing or the connectivity check throws.
        boolean isWifiActive = false;
        try {
            isWifiActive = CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null);
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        // The preference is read fresh at call time rather than passed in, so stats rows carry
        // whatever preference is current.
        double connPref = getCurrentConnectionPref();
        long now = System.currentTimeMillis();
        boolean inCvn = isInCvn(ssid);

        EvalProviderHelper.addWifiStatsEvent(context, now, 
                ssid.toString(), signalStr, wifiThru, connPref, inCvn, isWifiActive);

        String logline = buildWifiStatsLogString(signalStr, wifiThru,
                ssid.toString(), now, connPref, inCvn);
        appendToEvalLog(context, logline);
    }

    /**
     * Mobile samples carry the SSID of whatever Wi-Fi connection WifiManager currently reports,
     * plus the cellular description used as the operator name.
     */
    public static void addMobileStatsEvent(Context context, String networkType,
            double signalStr, double mobileStr) {
        boolean isCellularActive = false;
        // cellular counts as active when Wi-Fi isn't connected
        // -OR- when the last bearer chosen was 1.
        try {
            if (!CoreUtils.isWifiConnected(HotspotService.getInstance().getContext(), null)) {
                isCellularActive = true;
            } else {
                isCellularActive = false;
            }

            // ORs in the bearer check. For example, with Wi-Fi connected (false from above) and
            // last bearer 1, the result is true. With Wi-Fi disconnected it is already true. If
            // the first call throws, the value stays false.
            isCellularActive |= HotspotService.
                getInstance().getIntelligentNetworkManager().getLastBearerChosen() == 1;
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        SSID ssid = EvalModeManager.getCurrentSsid(context);
        double connPref = getCurrentConnectionPref();
        long now = System.currentTimeMillis();
        String operatorName = HotspotConnectivityActions.getInstance().getCellularNetworkDescription();

        EvalProviderHelper.addMobileStatsEvent(context, now, ssid.toString(), 
                operatorName, networkType, signalStr, mobileStr, connPref, isCellularActive);

        String logline = buildMobileStatsLogString(signalStr, mobileStr,
                operatorName, networkType, now, connPref);
        appendToEvalLog(context, logline);
    }

    /**
     * ssid must be non-null because toString() is called on it. isInCvn is evaluated at store
     * time, so the stored flag reflects the service state when the event is written.
     */
    private static void addSystemEvent(String eventType, String description, 
            long now, Context context, SSID ssid, double connPrefValue) {

        EvalProviderHelper.addSystemEvent(context, now, 
                eventType, description, ssid.toString(), connPrefValue, isInCvn(ssid));

        // broadcast that we added a system event...
        sendEvalIntent(EvalMsgType.EVAL_TYPE_SYSTEM_CHANGE, context);

        String logline = buildSystemLogString(eventType, description,
                ssid.toString(), now, connPrefValue);
        appendToEvalLog(context, logline);

    }

    /**
     * Passes an empty SSID, so a line reads "[<date>] (No SSID) , Scanning: Scanning started".
     */
    private static String buildScanningLogString(String scannerStatusStr) {
        String ret = "";
        String placeholder = "";
        // an empty SSID is logged as "(No SSID)"
        ret = buildLogString(placeholder, System.currentTimeMillis());
        ret += (", Scanning: " + scannerStatusStr);
        return ret;
    }

    /**
     * Line layout: header, then ", ConnPref: <value>", then ", <eventType>, <desc>".
     */
    private static String buildSystemLogString(String eventType, String desc,
            String ssidName, long timestamp, double connPref) {
        String ret = "";
        ret = buildLogString(ssidName, timestamp);
        ret += (", ConnPref: " + connPref);
        ret += (", " + eventType + ", " + desc);
        return ret;
    }

    /**
     * Produces "[<date>] SSID: <name>, Wi-Fi Quality: <q>, Wi-Fi Traffic: <t>"; zeros and -1
     * sentinels are written as ordinary numbers, such as 0.0 or -1.0.
     */
    private static String buildWifiStatsLogString(double signalStrength,
            double wifiStats, String ssidName, long timestamp, double connPref,
            boolean inCvn) {
        String ret = "";
        ret = buildLogString(ssidName, timestamp);
        ret += (", Wi-Fi Quality: " + signalStrength);
        ret += (", Wi-Fi Traffic: " + wifiStats);

        return ret;
    }

    /**
     * A null SSID is passed, so every mobile line shows "(No SSID)" even while Wi-Fi is connected.
     * Fields are separated by a comma and two spaces, and traffic is suffixed with " kbps ".
     */
    private static String buildMobileStatsLogString(double signalStrength,
            double mobileStats, String networkOperator, 
            String networkType, long now, double connPref) {
        String ret = "";
        ret = buildLogString(null, now);
        ret += (",  Mobile Operator: " + networkOperator);
        ret += (",  Mobile Quality: " + signalStrength);
        ret += (",  Mobile Traffic: " + mobileStats + " kbps ");
        return ret;
    }

    /**
     * Recomputes the decision and reason strings with the same arguments addDecisionEvent stores,
     * so the log line matches the stored row.
     */
    private static String buildReasonLogString(Context context, 
            EvalModeReason reason, String ssidName, long timestamp, 
            double connPref, boolean lte, boolean inCvn) {
        String ret = "";
        ret = buildLogString(ssidName, timestamp);
        ret += (", ConnPref: " + connPref + ", isLte: " + lte + ", isInCvn: " + inCvn);
        ret += (", DECISION: " + EvalModeReason.getDecisionString(context, reason) +
                ", REASON: " + EvalModeReason.getReasonForModeAndLte(context, reason, connPref, lte));
        return ret;
    }

    /**
     * Shared line header, with the timestamp formatted to millisecond precision. With ssidName
     * "HomeNet" the result is "[<date>] SSID: HomeNet". Null or "" yields "[<date>] (No SSID) ",
     * whose trailing space shows up before the next comma.
     */
    private static String buildLogString(String ssidName, long timestamp) {
        String ret = "";
        String dateStr = HotspotUtil.getDateString(timestamp, "yyyy/MM/dd-HH:mm:ss.SSS");
        ret = "[" + dateStr + "]";
        if ((null != ssidName) && !ssidName.equals("")) {
            ret += " SSID: " + ssidName;
        } else {
            ret += " (No SSID) ";
        }
        return ret;
    }

    /**
     * Does nothing when getExternalFilesDir returns null, such as when external storage is
     * unavailable. Each call opens the file in append mode, writes one line, and closes it, so
     * entries accumulate across calls and app runs. IO failures are only printed and never reach
     * the caller.
     */
    private static void appendToEvalLog(Context context, String logline) {
        File externalFilesDirectory = context.getExternalFilesDir(null);
        if (null != externalFilesDirectory) {
            String filename = String.format("%s%sds_eval_mode.txt",
                    externalFilesDirectory.getAbsolutePath(), File.separator);
            File logfile = new File(filename);
            // A failed create is printed and the append is still attempted below.
            if (!logfile.exists()) {
                try {
                    logfile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true));
                buf.append(logline);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private static void sendEvalIntent(EvalMsgType msgType, Context context) {
        Intent intent = new Intent(EVAL_UPDATE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("eval-msg-type", msgType.getValue());
        context.sendBroadcast(intent);
    }

    /**
     * Same package restriction as sendEvalIntent; started is unboxed into the extra.
     */
    private static void sendEvalScanningIntent(Boolean started, Context context) {
        Intent intent = new Intent(EVAL_SCANNING);
        intent.setPackage(context.getPackageName());
        intent.putExtra("eval-scanning-started",started.booleanValue());
        context.sendBroadcast(intent);
    }

    /**
     * Only the ENABLED and DISABLED states are acted on; any other state value leaves the flags
     * untouched and records nothing.
     */
    public static void processWifiOnOff(int wifiState, Context context) {
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            Hotspot.hotspotLog(TAG, "processWifiOnOff @ WifiManager.WIFI_STATE_ENABLED" + ", mEnabledByWrc = " + mEnabledByWrc);
            EvalModeManager.addSystemEvent(
                    EvalModeEvent.getTitleString(context, EvalModeEvent.OS_WIFI_ENABLED),
                    EvalModeEvent.getWifiOnOffDescString(context, EvalModeEvent.OS_WIFI_ENABLED, mEnabledByWrc),
                    System.currentTimeMillis(),
                    context,
                    getCurrentSsid(context),
                    getCurrentConnectionPref()); 
            
            // Enabling Wi-Fi is reported as the start of scanning, after the system event is
            // stored.
            reportScanning(context, Boolean.TRUE);
            // Cleared after its value has gone into the description, so the next enable is treated
            // as not from Wrc unless the setter is called again.
            mEnabledByWrc = false;
        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            Hotspot.hotspotLog(TAG, "processWifiOnOff @ WifiManager.WIFI_STATE_DISABLED" + ", mDisabledByWrc = " + mDisabledByWrc);
            EvalModeManager.addSystemEvent(
                    EvalModeEvent.getTitleString(context, EvalModeEvent.OS_WIFI_DISABLED),
                    EvalModeEvent.getWifiOnOffDescString(context, EvalModeEvent.OS_WIFI_DISABLED, mDisabledByWrc),
                    System.currentTimeMillis(),
                    context,
                    getCurrentSsid(context),
                    getCurrentConnectionPref()); 
            
            // Cleared before the scanning and stats calls, so only this disable event's
            // description uses the flag.
            mDisabledByWrc = false;
            reportScanning(context, Boolean.FALSE);
            // lastly, record wi-fi stats as zero values...
            // to clearly indicate that it is/was invalid at some point...
            updateStatsOnNoWifi(context);
        }
    }

    /**
     * Looks up the EvalModeEvent constant whose name equals the DetailedState name, such as
     * CONNECTED or DISCONNECTED. Only events whose isEnabled check passes are recorded.
     * DISCONNECTED follows the system event with zeroed Wi-Fi stats, and CONNECTED follows it with
     * -1 Wi-Fi stats.
     */
    public static void processOsNetworkInfo(NetworkInfo.DetailedState state, Context context) {
        EvalModeEvent event = EvalModeEvent.valueOf(state.toString());
        if (EvalModeEvent.isEnabled(event)) {
            EvalModeManager.addSystemEvent(
                    EvalModeEvent.getTitleString(context, event),
                    EvalModeEvent.getDescString(context, event, mLastReason),
                    System.currentTimeMillis(),
                    context,
                    getCurrentSsid(context),
                    getCurrentConnectionPref());
            if (event == EvalModeEvent.DISCONNECTED) {
                updateStatsOnNoWifi(context);
            } else if (event == EvalModeEvent.CONNECTED) {
                updateStatsOnWifiConnect(context);
            }
        }
    }

    /**
     * The event string must name an EvalModeEvent constant. When ssidObject is null nothing is
     * recorded; unlike processFeatureAction, there is no fallback to the current SSID.
     */
    public static void processHotspotAction(String event, SSID ssidObject, Context context) {
        EvalModeEvent evt = EvalModeEvent.valueOf(event);
        if (null != evt) {
            if (EvalModeEvent.isEnabled(evt)) {
                Hotspot.hotspotLog(TAG, "processHotspotAction adding hotspot/system event: "
                        + evt);
                if (null != ssidObject) {
                    EvalModeManager.addSystemEvent(
                            EvalModeEvent.getTitleString(context, evt),
                            EvalModeEvent.getUniqueDesc(context, evt),
                            System.currentTimeMillis(),
                            context,
                            ssidObject,
                            getCurrentConnectionPref());
                }
            }
        } else {
            Hotspot.hotspotLog(TAG, "processHotspotAction WARNING: no EvalModeEvent found for " + event);
        }
    }

    /**
     * The integer reason is passed only to getBlackholeString for the description; the SSID always
     * comes from the current Wi-Fi connection.
     */
    public static void processBlackhole(String event, int reason, Context context) {
        EvalModeEvent evt = EvalModeEvent.valueOf(event);
        if (null != evt) {
            if (EvalModeEvent.isEnabled(evt)) {
                Hotspot.hotspotLog(TAG, "processBlackhole adding Blackhole event: "
                        + evt);
                EvalModeManager.addSystemEvent(
                        EvalModeEvent.getTitleString(context, evt),
                        EvalModeEvent.getBlackholeString(context, evt, reason),
                        System.currentTimeMillis(),
                        context,
                        getCurrentSsid(context),
                        getCurrentConnectionPref());
            }
        } else {
            Hotspot.hotspotLog(TAG, "processBlackhole WARNING: no EvalModeEvent found for " + event);
        }
    }

    /**
     * A null or "<Unknown>" SSID is replaced before the lookup. The SSID is used both for the
     * title and for the stored event.
     */
    public static void processFeatureAction(String event, 
            SSID ssid, Context context) {
        if (ssid == null || ssid.toString().equals("<Unknown>")) {
            ssid = getCurrentSsid(context);
        }

        EvalModeEvent evt = EvalModeEvent.valueOf(event);
        if (null != evt) {
            if (EvalModeEvent.isEnabled(evt)) {
                // The log label names differ from the method name, but the path is the same.
                Hotspot.hotspotLog(TAG, "processProfileAction adding Unique event: "
                        + evt);
                EvalModeManager.addSystemEvent(
                        EvalModeEvent.getTitleString(context, evt, ssid),
                        EvalModeEvent.getUniqueDesc(context, evt),
                        System.currentTimeMillis(),
                        context,
                        ssid,
                        getCurrentConnectionPref());
            }
        } else {
            Hotspot.hotspotLog(TAG, "processUniqueAction WARNING: no EvalModeEvent found for " + event);
        }
    }

    /**
     * Reads the live connection through WifiManager on every call, so each event reflects the
     * connection at the moment it is recorded. SSID.AddSecurity receives the wrapped connection
     * info before it is returned.
     */
    public static SSID getCurrentSsid(Context appContext) {
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        SSID ssid = new SSID(wi);
        return (SSID.AddSecurity(appContext, ssid));
    }

    /**
     * Delegates to HotspotConnectivityActions.doGetPreference each time; no value is cached here.
     */
    public static double getCurrentConnectionPref() {
        double connPref = 0;
        connPref = HotspotConnectivityActions.getInstance().doGetPreference();
        return connPref; 
    }

    /**
     * Writes a Wi-Fi row of zeros, then a mobile row with the current cellular QoS and throughput.
     * That gives the log a cellular sample at the point Wi-Fi went away. The mobile row is skipped
     * if the telephony service is unavailable, and any Throwable from it is logged rather than
     * propagated.
     */
    private static void updateStatsOnNoWifi(Context context) {
        // clear out/set wi-fi sig/thru values to zero...
        EvalModeManager.addWifiStatsEvent(
                context, 
                getCurrentSsid(context),
                0,
                0);

        Object tObj = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tObj) {
            try {
                android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) tObj;
                String networkType = TelephonyManager.
                    networkTypeToName(tm.getNetworkType());
                double signalStrengthValue = HotspotConnectivityActions.
                    getInstance().getCellularQoS();
                double mobileThroughputValue = HotspotConnectivityActions.
                    getInstance().getCellularThroughput();

                EvalModeManager.addMobileStatsEvent(
                        context,
                        networkType,
                        signalStrengthValue,
                        mobileThroughputValue);

            } catch (Throwable t) {
                Hotspot.hotspotLog(TAG, "Throwable in updateStatsOnNoWifi: " + t.toString());
            }
        }            
    }

    /**
     * Same shape as updateStatsOnNoWifi, but -1 marks the Wi-Fi values as not yet available
     * instead of lost. A mobile row with current cellular values follows.
     */
    private static void updateStatsOnWifiConnect(Context context) {
        // clear out/set wi-fi sig/thru values to N/A...
        EvalModeManager.addWifiStatsEvent(
                context, 
                getCurrentSsid(context),
                -1,
                -1);

        Object tObj = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tObj) {
            try {
                android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) tObj;
                String networkType = TelephonyManager.
                    networkTypeToName(tm.getNetworkType());
                double signalStrengthValue = HotspotConnectivityActions.
                    getInstance().getCellularQoS();
                double mobileThroughputValue = HotspotConnectivityActions.
                    getInstance().getCellularThroughput();

                EvalModeManager.addMobileStatsEvent(
                        context,
                        networkType,
                        signalStrengthValue,
                        mobileThroughputValue);

            } catch (Throwable t) {
                Hotspot.hotspotLog(TAG, "Throwable in updateStatsOnWifiConnect: " + t.toString());
            }
        }            
    }

    /**
     * When Wi-Fi is suppressed, records signal -1 with the suppressed Wi-Fi throughput. Otherwise
     * it records a mobile row with signal -1 and the suppressed mobile throughput, only when
     * getMobile4G is true.
     */
    private static void updateStatsSuppressed(Context context, boolean isWifiSuppressed) {
        if (isWifiSuppressed) {
            // clear out/set wi-fi sig values to N/A...
            double wifiThroughput = HotspotConnectivityActions.
                getInstance().getWifiSuppressedThroughput();

            EvalModeManager.addWifiStatsEvent(
                    context, 
                    getCurrentSsid(context),
                    -1,
                    wifiThroughput);
        } else {
            boolean is4g = HotspotConnectivityActions.getInstance().getMobile4G();
            // mobile suppression is only recorded while on 4G
            if (is4g) {
                Object tObj = context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tObj) {
                    try {
                        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) tObj;
                        String networkType = TelephonyManager.
                            networkTypeToName(tm.getNetworkType());
                        double mobileThroughputValue = HotspotConnectivityActions.
                            getInstance().getMobileSuppressedThroughput();

                        EvalModeManager.addMobileStatsEvent(
                                context,
                                networkType,
                                -1,
                                mobileThroughputValue);

                    } catch (Throwable t) {
                        Hotspot.hotspotLog(TAG, "Throwable in updateStatsSuppressed: " + t.toString());
                    }
                }
            }
        }
    }


    /**
     * Call before the Wi-Fi state changes; the next WIFI_STATE_ENABLED event reads and resets the
     * flag.
     */
    public static void setEnabledByWrcFlag(boolean value) {
        mEnabledByWrc = value;
    }

    /**
     * Call before the Wi-Fi state changes; the next WIFI_STATE_DISABLED event reads and resets the
     * flag.
     */
    public static void setDisabledByWrcFlag(boolean value) {
        mDisabledByWrc = value;
    }
}
