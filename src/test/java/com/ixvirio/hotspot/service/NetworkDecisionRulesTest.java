/*
 * Checks the choice between WiFi and mobile against a HotspotService created up to its licence
 * check, with HotspotStatistics, HotspotQoE and an IntelligentNetworkManager put into its private
 * fields by reflection. Scans are faked by feeding ScanResults into ScanList, a managed network is
 * one given a HotspotDB profile, and a connection is faked through the WifiManager shadow. Tests
 * set WiFi and mobile scores directly, call evaluateNetwork and compare the text of lastDecision;
 * others check HotspotQoE's score and rate arithmetic, EvalModeReason lookups and
 * IntelligentNetworkQOE levels. Teardown clears the inserted SSID, destroys the service and
 * restores the traffic counters and the external database switch.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.popwifi.R;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;

/** HotspotQoE's scores and rates, IntelligentNetworkManager's choice between WiFi and mobile, EvalModeReason. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDecisionRulesTest {
    /**
     * One BSSID serves every scan; ScanEntry keys and decision texts show it without colons, as
     * 001122334455.
     */
    private static final String BSSID = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HotspotService> controller;
    private HotspotService svc;
    private IntelligentNetworkManager inm;

    @Before
    public void createServiceUpToItsLicenceCheck() throws Exception {
        // Anything onCreate would build after the licence check is missing, so the collaborators
        // are set by reflection below.
        controller = HotspotServiceStartTest.createUntilLicenceCheck();
        // the test's profiles go into the internal database, writable while the external one is off
        ResourceHelper.insertString(app, "external_db", R.bool.external_db_enabled, false);
        svc = controller.get();
        // the collaborators onCreate makes after the licence check
        setField("mHotspotStatistics", new HotspotStatistics());
        setField("mHotspotQoE", new HotspotQoE(svc));
        // Held by the test and also injected into the service, so both work on the same manager.
        inm = new IntelligentNetworkManager(svc);
        setField("mIntelligentNetworkManager", inm);
    }

    @After
    public void destroyService() {
        new ScanList(svc).clearInserted(); // the inserted SSID is kept in a static field too
        controller.destroy();
        ShadowTrafficStats.restoreDefaults();
        // Turns the external database back on so the switch made in setup does not carry into
        // other tests.
        ResourceHelper.insertString(app, "external_db", R.bool.external_db_enabled, true);
    }

    private void setField(String name, Object value) throws Exception {
        // Looks up private fields by name, so renaming one of them in HotspotService makes setup
        // fail with NoSuchFieldException.
        Field f = HotspotService.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(svc, value);
    }

    /** Scans {@code name}; {@code managed} gives it a profile. */
    private SSID scan(String name, int rssi, boolean managed) {
        // elapsedRealtime is in milliseconds; ×1000 gives the microsecond timestamp of a scan seen
        // just now.
        return scan(name, rssi, managed, SystemClock.elapsedRealtime() * 1000);
    }

    /** Scans {@code name} at {@code timestamp}, in microseconds since boot as ScanResult has it. */
    private SSID scan(String name, int rssi, boolean managed, long timestamp) {
        SSID ssid = SSID.fromSsidString(name);
        if (managed) {
            // The profile goes into the internal database, because setup turned the external one
            // off.
            HotspotDB db = new HotspotDB(svc);
            db.dbOpen();
            db.addProfile(ssid.getString(), 0, false, null, null, 1);
            db.dbClose();
        }
        ScanResult sr = new ScanResult();
        sr.SSID = name;
        sr.BSSID = BSSID;
        sr.capabilities = "[ESS]";
        sr.level = rssi;
        sr.timestamp = timestamp;
        // Each call passes a one-entry list; the hysteresis test relies on repeated calls for one
        // name adding up to a scan history.
        new ScanList(svc).update(Collections.singletonList(sr));
        // Marks the SSID open, matching the "[ESS]" capabilities and the "[open]" in the decision
        // texts.
        ssid.setSecurity(false);
        return ssid;
    }

    private void connectTo(String name) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // Gives the connection an IP address along with the COMPLETED supplicant state set above.
        info.setInetAddress(InetAddress.getByName("192.168.1.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Connected to the managed network Cafe that the manager inserted. */
    private void onInsertedManagedWifi(double wifiQoS) throws Exception {
        // Records Cafe as the network the manager inserted, which the decision logic treats
        // differently from a network it did not insert.
        new ScanList(svc).markInserted(scan("Cafe", -60, true));
        connectTo("Cafe");
        inm.setCurrentWifiQoS(wifiQoS);
    }

    @Test
    public void wifiScoreIsTheRssiScoreAboveTheFloorWithoutHistory() {
        ScanEntry near = new ScanEntry(new SSID(SSID.toHex("Cafe"), "001122334455"), "001122334455", "[ESS]", -70, 0);
        // Without a ScanList, RSSI −70 alone gives 1 − e⁻¹ ≈ 0.632.
        assertEquals(1 - Math.exp(-1), HotspotQoE.qosScore(null, near), 1e-9);
        near.rssi = -85;
        // At −85 the RSSI score is exactly 0.
        assertEquals(0.0, HotspotQoE.qosScore(null, near), 0.0);
    }

    @Test
    public void wifiScoreAveragesRssiAndHistoricScore() {
        SSID cafe = scan("Cafe", -70, false);
        ScanList sl = new ScanList(svc);
        sl.updateScores(cafe, "001122334455", 0.8, 2048, 0.5, 0.4);
        ScanEntry se = sl.entry(cafe, "001122334455");
        // Expected is the mean of the RSSI score 0.632 and the product 0.8 × 0.5 = 0.4, about
        // 0.516.
        assertEquals((1 - Math.exp(-1) + 0.8 * 0.5) / 2, HotspotQoE.qosScore(sl, se), 1e-6);
    }

    @Test
    public void mobileDataRateComesFromCounterDeltasAndDisconnectedWifiCountsZero() {
        HotspotQoE qoe = svc.getHotspotQoE();
        ShadowTrafficStats.setMobileRxBytes(100000);
        ShadowTrafficStats.setMobileTxBytes(20000);
        // Resetting records the current mobile counters and the time as the baseline.
        qoe.resetMobileStats();
        long recorded = qoe.getQoSDataTrafficRecordTime(HotspotQoE.TYPE_MOBILE); // moved 10 s back:
        // Moving the stored time 10 s back makes the next calculation see a 10 s interval.
        svc.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit()
                .putLong("qos-data-traffic-rectime-mobile", recorded - 10000).commit();
        // Deltas are 1,024,000 received plus 256,000 sent, 1,280,000 bytes in all.
        ShadowTrafficStats.setMobileRxBytes(100000 + 1024000);
        ShadowTrafficStats.setMobileTxBytes(20000 + 256000);

        qoe.calcQoSTrafficStats(null, null);

        // 1,280,000 × 8 / 10 s / 1024 = 1000 kbit/s, with a tolerance of 10.
        assertEquals(8.0 * 1280000 / 10 / 1024, qoe.getQoSCalcDataTraffic(HotspotQoE.TYPE_MOBILE), 10.0);
        // No WiFi connection is set up in this test, and the WiFi rate reads 0.
        assertEquals(0.0, qoe.getQoSCalcDataTraffic(HotspotQoE.TYPE_WIFI), 0.0);
    }

    @Test
    public void dataRateIsUnknownWithinOneSecondOfTheLastRecord() {
        HotspotQoE qoe = svc.getHotspotQoE();
        qoe.resetMobileStats();
        // Called right after the reset, under a second later, so the rate is reported as
        // Integer.MAX_VALUE.
        qoe.calcQoSTrafficStats(null, null);
        assertEquals(Integer.MAX_VALUE, qoe.getQoSCalcDataTraffic(HotspotQoE.TYPE_MOBILE), 1.0);
    }

    @Test
    public void mobileScoreNeverFallsBelowThePolicyMinimum() {
        inm.setCurrentMobileQoS(0.05);
        // A score of 0.05 is raised to the minimum of 0.2.
        assertEquals(0.2, inm.currentMobileQoS(), 1e-9);
    }

    @Test
    public void currentWifiKeepsItsPaddingAgainstABetterMobileScore() throws Exception {
        onInsertedManagedWifi(0.4);
        inm.setCurrentMobileQoS(0.9); // prefer-wifi: mobile rank 2*0.25*0.9 = 0.45 < 0.4 + 0.1
        inm.evaluateNetwork();
        // The current WiFi is kept, and the text names its SSID, BSSID and security.
        assertEquals("Staying on managed WiFi Cafe/001122334455[open]", inm.lastDecision());
    }

    @Test
    public void preferMobileSliderSwitchesToMobileAndRemovesTheInsertedNetwork() throws Exception {
        onInsertedManagedWifi(0.4);
        inm.setCurrentMobileQoS(0.9);
        // At 0.75 the same scores lead to mobile, and the inserted SSID is cleared.
        inm.setConnectivityPreference(0.75);
        inm.evaluateNetwork();
        assertEquals("Switching to mobile", inm.lastDecision());
        assertNull(new ScanList(svc).insertedSsid());
    }

    @Test
    public void wifiBelowItsMinimumSwitchesToMobileWhateverTheRanks() throws Exception {
        onInsertedManagedWifi(0.15);
        inm.setCurrentMobileQoS(0.3); // mobile rank 0.15 < wifi rank 0.25
        inm.evaluateNetwork();
        assertEquals("Switching to mobile", inm.lastDecision());
    }

    @Test
    public void weakWifiStaysWhenMobileHasNoScoreEither() throws Exception {
        onInsertedManagedWifi(0.15);
        // No mobile score is set here, so the weak WiFi is not left.
        inm.evaluateNetwork();
        assertEquals("Not switching (equal or both networks bad)", inm.lastDecision());
    }

    @Test
    public void trafficOnWifiSuppressesSwitching() throws Exception {
        onInsertedManagedWifi(0.15);
        inm.setCurrentMobileQoS(0.9);
        // With these extra flags the decision reports suppression by traffic, even with mobile at
        // 0.9.
        inm.setCurrentWifiQoS(0.15, true, false);
        inm.evaluateNetwork();
        assertEquals("Switching suppressed by traffic", inm.lastDecision());
    }

    @Test
    public void unmanagedWifiIsLeftAlone() throws Exception {
        // Without a profile, Home is unmanaged and is kept even against a mobile score of 0.9.
        scan("Home", -60, false);
        connectTo("Home");
        inm.setCurrentMobileQoS(0.9);
        inm.evaluateNetwork();
        assertEquals("Staying on unmanaged WiFi Home/001122334455[open]", inm.lastDecision());
    }

    @Test
    public void hysteresisKeepsANewlySeenNetworkOut() {
        HysteresisHelper.overrideHysteresis(app, true); // the policy's hysteresis-default: 5 minutes
        // Cafe is first seen 60 s ago and again now, a history well short of the 5 minutes, so it
        // is still kept out.
        scan("Cafe", -50, true, (SystemClock.elapsedRealtime() - 60000) * 1000);
        scan("Cafe", -50, true);
        inm.setCurrentMobileQoS(0.5);
        inm.evaluateNetwork();
        assertEquals("No managed WiFi networks; staying on mobile", inm.lastDecision());
    }

    @Test
    public void offWifiAUsersOwnNetworkInRangeKeepsTheDeviceOnMobile() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(home);
        scan("Home", -55, false);
        scan("Cafe", -50, true);
        inm.setCurrentMobileQoS(0.5);
        inm.evaluateNetwork();
        // The user's saved Home network keeps the device on mobile, even though the managed Cafe
        // has the stronger signal.
        assertEquals("No managed WiFi networks; staying on mobile", inm.lastDecision());
    }

    @Test
    public void offWifiABetterManagedNetworkIsInserted() {
        SSID cafe = scan("Cafe", -50, true);
        inm.setCurrentMobileQoS(0.5); // 2*0.25*0.5 + 0.1 < rssi score 0.95
        inm.evaluateNetwork();
        assertEquals("Trying to switch to Cafe/001122334455[open]", inm.lastDecision());
        // Being inserted, Cafe is now the SSID that ScanList reports as inserted.
        assertTrue(cafe.equals(new ScanList(svc).insertedSsid()));
    }

    @Test
    public void offWifiTheStrongestOfSeveralManagedNetworksIsInserted() {
        SSID cafe = scan("Cafe", -50, true);
        scan("Bar", -70, true);
        inm.setCurrentMobileQoS(0.5);
        inm.evaluateNetwork();
        // Cafe at −50 wins over Bar at −70.
        assertTrue(cafe.equals(new ScanList(svc).insertedSsid()));
    }

    @Test
    public void evalReasonTextFollowsTheSliderAndLte() {
        int[] ids = {R.string.eval_lte_b_managed_mobile, R.string.eval_nonlte_b_managed_mobile,
                R.string.eval_lte_pm_managed_mobile};
        String[] names = {"eval_lte_b_managed_mobile", "eval_nonlte_b_managed_mobile", "eval_lte_pm_managed_mobile"};
        try {
            for (int i = 0; i < ids.length; i++) {
                // Each string is registered with its own name as text, so the returned text shows
                // which resource was picked.
                ResourceHelper.insertString(app, names[i], ids[i], names[i]);
            }
            EvalModeReason r = EvalModeReason.REASON_MANAGED_MOBILE;
            assertEquals("eval_lte_b_managed_mobile", EvalModeReason.getReasonForModeAndLte(app, r, 0.5, true));
            assertEquals("eval_nonlte_b_managed_mobile", EvalModeReason.getReasonForModeAndLte(app, r, 0.5, false));
            // A slider at 0.5 picks the "b" strings, split by LTE; 0.75 picks the "pm" one.
            assertEquals("eval_lte_pm_managed_mobile", EvalModeReason.getReasonForModeAndLte(app, r, 0.75, true));
            // A slider value with no string gives this error text.
            assertEquals("Error: Unknown value of 0.3 for connectivity preference",
                    EvalModeReason.getReasonForModeAndLte(app, r, 0.3, true));
        } finally {
            for (int i = 0; i < ids.length; i++) {
                // In the finally block, so the two-argument form runs for each id even when an
                // assertion fails.
                ResourceHelper.insertString(app, names[i], ids[i]);
            }
        }
    }

    @Test
    public void evalReasonOfADecisionFollowsTheBearer() {
        // On WiFi, decision 1 maps to the suppressed-on-WiFi reason, whose network type reads
        // "WiFi".
        EvalModeReason suppressedOnWifi = inm.getEvalReasonFromINMDecision(1, true); // DECISION_SUPPRESSED
        assertEquals(EvalModeReason.REASON_SUPPRESSED_WIFI, suppressedOnWifi);
        assertEquals("WiFi", EvalModeReason.getNetworkType(suppressedOnWifi));
        EvalModeReason bothBadOnMobile = inm.getEvalReasonFromINMDecision(8, false); // DECISION_BOTH_BAD
        assertEquals(EvalModeReason.REASON_BOTH_BAD_MOBILE, bothBadOnMobile);
        assertEquals(2, EvalModeReason.getNetworkValueType(bothBadOnMobile));
        // A decision number with no mapping gives REASON_UNKNOWN.
        assertEquals(EvalModeReason.REASON_UNKNOWN, inm.getEvalReasonFromINMDecision(99, true));
    }

    @Test
    public void loweringAQualityLevelGivesTheLevelBelowAndLeavesTheConstant() {
        assertEquals(IntelligentNetworkQOE.NONE, IntelligentNetworkQOE.BASIC.decrement());
        // NONE is the bottom level, so lowering it returns NONE again.
        assertEquals(IntelligentNetworkQOE.NONE, IntelligentNetworkQOE.NONE.decrement());
        // Lowering to the current level returns that level unchanged.
        assertEquals(IntelligentNetworkQOE.DECENT, IntelligentNetworkQOE.DECENT.decrementTo(IntelligentNetworkQOE.DECENT));
        assertEquals(1, IntelligentNetworkQOE.BASIC.getValue());
        assertEquals(2, IntelligentNetworkQOE.DECENT.getValue());
    }
}
