/*
 * Checks how TrafficStats and HotspotSessionReporter turn the platform byte counters into WiFi and
 * mobile figures. The counters are set through Robolectric's ShadowTrafficStats. They are static,
 * so restoreCounters resets them after each test.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatsTest {
    @After
    public void restoreCounters() {
        ShadowTrafficStats.restoreDefaults();
    }

    @Test
    public void countsWifiAndMobileApart() {
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(700);
        ShadowTrafficStats.setMobileRxBytes(1200);
        ShadowTrafficStats.setMobileTxBytes(300);

        // The WiFi figures are the totals minus mobile: 5000 − 1200 = 3800 received and 700 − 300
        // = 400 sent.
        TrafficStats stats = new TrafficStats();

        assertEquals(1200, stats.getMobileRxBytes());
        assertEquals(300, stats.getMobileTxBytes());
        assertEquals(3800, stats.getWifiRxBytes());
        assertEquals(400, stats.getWifiTxBytes());
    }

    /** The aggregate report books a WiFi session's bytes so far; the session's end books only what came after. */
    @Test
    public void aWifiSessionIsBookedOnceAcrossAnAggregateReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A completed supplicant state, an address and this BSSID give WifiManager a connected
        // network that matches the session's SSID and BSSID below.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        info.setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Both counters start at 0, so the session's start values are 0.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
        AnalyticsReporter report = new AnalyticsReporter(app);
        HotspotSessionReporter reporter = new HotspotSessionReporter(app, true, report);
        reporter.updateSessionStartValues(0, new SSID(SSID.toHex("Cafe"), "001122334455"), false, true, false);

        // The first aggregate update books the 1000 new bytes. Ending the session and updating
        // again must not add them a second time, so srorx ends at 1000, not 2000.
        ShadowTrafficStats.setTotalRxBytes(1000);
        reporter.updateAggregateTrafficStats(true);
        reporter.sessionEnded();
        reporter.updateAggregateTrafficStats(true);

        assertEquals(1000, report.getValue("srorx"));
    }
}
