/*
 * Each new instance reads the WiFi and mobile byte counters once, in its constructor. It uses the
 * first policy in the shared static map whose version range contains the running API level. The
 * two known policy names parse kernel interface tables. Any other result, including no match,
 * falls back to android.net.TrafficStats and derives WiFi as total minus mobile. The static
 * setters change the policy map and mobile prefixes only for instances created afterwards.
 */
package com.ixvirio.hotspot.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A snapshot of the cumulative WiFi and mobile byte counters, taken when it is
 * made. The counters come from android.net.TrafficStats, or from the kernel
 * file that the "traffic-stats" policy names for this Android version.
 * A negative count means the counter is not supported.
 */
public class TrafficStats
{
    private final static String TAG = "TrafficStats";

    private final static String POLICY_PROC_NET_DEV = "proc-net-dev";
    private final static String POLICY_PROC_NET_XT_QTAGUID = "proc-net-xt-qtaguid";
    private final static String PROC_NET_DEV = "/proc/net/dev";
    private final static String PROC_NET_XT_QTAGUID = "/proc/net/xt_qtaguid/iface_stat_fmt";
    private final static String WIFI_INTERFACE_PREFIX = "wlan";

    /**
     * Interface name prefixes whose bytes count as mobile; setMobileInterfaces replaces this list.
     */
    private static String[] sMobileInterfaces = { "rmnet", "ppp", "pdp", "ccmni" };
    /**
     * HashMap iteration order is unspecified, so when the ranges of two policies both contain the
     * running API level, which one is chosen is not defined.
     */
    private static HashMap<String, HashMap<String, Object>> sStatsPolicies = new HashMap<String, HashMap<String, Object>>();

    private long mWifiRxBytes = -1;
    private long mWifiTxBytes = -1;
    private long mMobileRxBytes = -1;
    private long mMobileTxBytes = -1;

    public TrafficStats()
    {
        String policy = selectStatsPolicy();
        if (POLICY_PROC_NET_DEV.equals(policy)) {
            readProcFile(PROC_NET_DEV, false);
        } else if (POLICY_PROC_NET_XT_QTAGUID.equals(policy)) {
            readProcFile(PROC_NET_XT_QTAGUID, true);
        } else {
            mMobileRxBytes = android.net.TrafficStats.getMobileRxBytes();
            mMobileTxBytes = android.net.TrafficStats.getMobileTxBytes();
            long totalRx = android.net.TrafficStats.getTotalRxBytes();
            long totalTx = android.net.TrafficStats.getTotalTxBytes();
            // Example: 1000 bytes received in total and 300 on mobile gives 700 for WiFi. If
            // either counter is unsupported (-1), WiFi becomes -1 too instead of a meaningless
            // difference.
            mWifiRxBytes = (totalRx < 0 || mMobileRxBytes < 0) ? -1 : totalRx - mMobileRxBytes;
            mWifiTxBytes = (totalTx < 0 || mMobileTxBytes < 0) ? -1 : totalTx - mMobileTxBytes;
        }
    }

    /** Comma separated names (or name prefixes) of the mobile data interfaces. */
    public static void setMobileInterfaces(String interfaces)
    {
        if (interfaces != null && interfaces.trim().length() > 0) {
            // Example: " rmnet , ccmni " is trimmed and split on commas with their surrounding
            // spaces into rmnet and ccmni. Null or blank input keeps the previous list.
            sMobileInterfaces = interfaces.trim().split("\\s*,\\s*");
        }
    }

    /** Policies by name, each with optional "from-android-version" and "to-android-version". */
    public static void setAllStatsPolicies(HashMap<String, HashMap<String, Object>> policies)
    {
        // A null map matches no policy, so later snapshots use android.net.TrafficStats.
        sStatsPolicies = (policies != null) ? policies : new HashMap<String, HashMap<String, Object>>();
    }

    private static String selectStatsPolicy()
    {
        for (Map.Entry<String, HashMap<String, Object>> entry : sStatsPolicies.entrySet()) {
            Object from = entry.getValue().get("from-android-version");
            Object to = entry.getValue().get("to-android-version");
            // A bound that is missing or not a Number does not restrict, and both bounds are
            // inclusive. Example: from 14 and to 23 match SDK_INT 14 through 23.
            if ((!(from instanceof Number) || Build.VERSION.SDK_INT >= ((Number) from).intValue())
                    && (!(to instanceof Number) || Build.VERSION.SDK_INT <= ((Number) to).intValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static boolean isMobileInterface(String name)
    {
        for (String prefix : sMobileInterfaces) {
            // Empty prefixes are skipped because every name starts with the empty string.
            if (prefix.length() > 0 && name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * /proc/net/dev lines are "iface: rx_bytes (7 more rx fields) tx_bytes ...";
     * iface_stat_fmt lines are "iface total_rx_bytes total_rx_packets total_tx_bytes ..."
     * under a header line.
     */
    private void readProcFile(String fileName, boolean qtaguid)
    {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(fileName));
            // Counters are set to 0 only after the file has opened. If opening fails they keep -1,
            // and the catch below sets -1 again.
            mWifiRxBytes = mWifiTxBytes = mMobileRxBytes = mMobileTxBytes = 0;
            String line;
            while ((line = br.readLine()) != null) {
                // Replacing the colon with a space splits both "wlan0:123" and "wlan0: 123" into
                // the name and the first number. Header lines fail the digit test on their second
                // field and are skipped.
                String[] fields = line.replace(':', ' ').trim().split("\\s+");
                // /proc/net/dev lines need at least 10 fields, because tx is read at index 9.
                // iface_stat_fmt lines need at least 5, because tx is read at index 3.
                if ((fields.length < 10 && !qtaguid) || fields.length < 5 || !fields[1].matches("\\d+")) {
                    continue;
                }
                long rx = Long.parseLong(fields[1]);
                long tx = Long.parseLong(fields[qtaguid ? 3 : 9]);
                // Interfaces that are neither WiFi nor mobile, such as loopback, are ignored.
                // Several matching interfaces, such as wlan0 and wlan1, are summed.
                if (fields[0].startsWith(WIFI_INTERFACE_PREFIX)) {
                    mWifiRxBytes += rx;
                    mWifiTxBytes += tx;
                } else if (isMobileInterface(fields[0])) {
                    mMobileRxBytes += rx;
                    mMobileTxBytes += tx;
                }
            }
        } catch (IOException e) {
            Hotspot.hotspotLog(TAG, "can't read " + fileName + ": " + e.toString());
            // A failure part way through the file marks all four counters unsupported rather than
            // keeping partial sums.
            mWifiRxBytes = mWifiTxBytes = mMobileRxBytes = mMobileTxBytes = -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public long getWifiRxBytes()
    {
        return mWifiRxBytes;
    }

    public long getWifiTxBytes()
    {
        return mWifiTxBytes;
    }

    public long getMobileRxBytes()
    {
        return mMobileRxBytes;
    }

    public long getMobileTxBytes()
    {
        return mMobileTxBytes;
    }
}
