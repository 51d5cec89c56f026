/*
 * Drives HotspotOftSeenStore directly, and HND over a HotspotService halted at its licence check,
 * to follow a secure network through the learning, reporting, monitoring and ignoring states.
 * seenOn records one sighting at a chosen time, hndWithScan fills a ScanList with the named
 * networks, and offers reads the broadcasts HND sends. Teardown closes the store, destroys the
 * service and puts back the static HND.popupMode.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotOftSeenStore.OftSeenHotspot;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Home network detection: HotspotOftSeenStore learns secure networks seen on several days, HND offers one. */
@RunWith(RobolectricTestRunner.class)
public class HomeNetworkRulesTest {
    /**
     * One day in milliseconds, used to date sightings on distinct days before now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The store is keyed by hex SSIDs, while the scans use the readable names home and other.
     */
    private static final String HOME = HotspotUtil.hexSSID("home");
    private static final String OTHER = HotspotUtil.hexSSID("other");
    private static final String BSSID = "001122334455";
    private final Application app = RuntimeEnvironment.getApplication();
    private final int popupMode = HND.popupMode;
    /**
     * now is taken once per test, so every sighting and day count in a test shares one reference
     * time.
     */
    private final long now = System.currentTimeMillis();
    private HotspotOftSeenStore store;
    private ScanList scan;
    private ServiceController<HotspotService> controller;

    @After
    public void closeStoreAndDestroyService() {
        HND.popupMode = popupMode;
        if (store != null) {
            store.dbClose();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    private HotspotOftSeenStore openStore() {
        store = new HotspotOftSeenStore(app);
        assertTrue(store.dbOpen());
        return store;
    }

    private void seenOn(String hexSsid, long time) {
        // The store's clock is set first so the sighting is dated at time rather than by the real
        // clock. Every sighting uses the same BSSID and WPA2-PSK capabilities.
        store.setCurrentTime(time);
        store.submit(new ScanEntry(new SSID(hexSsid), BSSID, "[WPA2-PSK-CCMP][ESS]", -50, time));
    }

    /** HotspotService stopped by its licence check, a scan list holding the given secure networks, and an HND. */
    private HND hndWithScan(String... ssids) {
        // Each result gets its own BSSID ending 55, 56 and so on, a falling level, and a timestamp
        // in microseconds since boot. Results are fed to the ScanList one update at a time.
        controller = HotspotServiceStartTest.createUntilLicenceCheck();
        scan = new ScanList(controller.get());
        for (int i = 0; i < ssids.length; i++) {
            ScanResult r = new ScanResult();
            r.SSID = ssids[i];
            r.BSSID = "00:11:22:33:44:5" + (5 + i);
            r.capabilities = "[WPA2-PSK-CCMP][ESS]";
            r.level = -50 - i;
            r.timestamp = SystemClock.elapsedRealtime() * 1000;
            scan.update(Arrays.asList(r));
        }
        HND hnd = new HND();
        // The test's store is the one HND owns, so seenOn and the asserts work on the same data
        // HND reads.
        store = hnd.getStore();
        return hnd;
    }

    private List<Intent> offers() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void aLearningNetworkQualifiesOnceSeenOnEnoughDistinctDays() {
        openStore();
        // Two sightings on one day count once. Days 4 and 2 before now make two distinct days,
        // short of three within 14, and today's sighting makes the third.
        seenOn(HOME, now - 4 * DAY);
        seenOn(HOME, now - 4 * DAY);
        seenOn(HOME, now - 2 * DAY);
        assertEquals(0, store.getQualifyingLearning(3, 14).length);

        seenOn(HOME, now);
        OftSeenHotspot[] learning = store.getQualifyingLearning(3, 14);
        assertEquals(1, learning.length);
        assertEquals(HOME, learning[0].ssid);
        // A WPA2-PSK capabilities string is recorded as ENTRY_SECURE_WPA.
        assertEquals(HotspotOftSeenStore.ENTRY_SECURE_WPA, store.getSecurity(HOME, BSSID));
    }

    @Test
    public void learningNetworksNotSeenWithinThePeriodAreForgotten() {
        openStore();
        // A sighting 20 days old still qualifies within 30 days. Asking with 14 days drops it, and
        // its entry is then gone, which getState shows as -1.
        seenOn(HOME, now - 20 * DAY);
        store.setCurrentTime(now);
        assertEquals(1, store.getQualifyingLearning(1, 30).length);
        assertEquals(0, store.getQualifyingLearning(1, 14).length);
        assertEquals(-1, store.getState(HOME, BSSID));
    }

    @Test
    public void aSecureNetworkSeenOnThreeDaysIsOfferedOnceAtATime() {
        HND hnd = hndWithScan("home");
        // With only the sighting four days back, the network stays learning. Adding two days back
        // gives, together with the current scan, three days, and HND broadcasts one offer carrying
        // the hex SSID and the BSSID.
        seenOn(HOME, now - 4 * DAY);
        hnd.processHndNotifications(scan);
        assertTrue(offers().isEmpty());
        assertEquals(HotspotOftSeenStore.STATE_LEARNING, store.getState(HOME, BSSID));

        seenOn(HOME, now - 2 * DAY);
        hnd.processHndNotifications(scan);
        assertEquals(1, offers().size());
        assertEquals("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT", offers().get(0).getAction());
        assertEquals(HOME, offers().get(0).getStringExtra("ssid"));
        assertEquals(BSSID, offers().get(0).getStringExtra("bssid"));
        assertEquals(HotspotOftSeenStore.STATE_REPORTING, store.getState(HOME, BSSID));
        // The network is now reporting with a notification pending, so the next pass sends no
        // second offer.
        assertTrue(store.isNotificationPending());

        hnd.processHndNotifications(scan);
        assertEquals(1, offers().size());
    }

    @Test
    public void nothingIsOfferedWhileTheUserHasASavedSecureNetwork() {
        HND hnd = hndWithScan("home");
        // A saved WPA_PSK network under another name blocks offers: home qualifies, yet nothing is
        // broadcast and nothing is left pending.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"work\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);
        seenOn(HOME, now - 4 * DAY);
        seenOn(HOME, now - 2 * DAY);

        hnd.processHndNotifications(scan);
        assertTrue(offers().isEmpty());
        assertFalse(store.isNotificationPending());
    }

    @Test
    public void offeredNetworksGoToMonitoringOnceSavedAndAreDroppedOtherwise() {
        HND hnd = hndWithScan("other");
        seenOn(HOME, now);
        seenOn(OTHER, now);
        // The states are set by hand: home is reporting and is then saved as secure, while other
        // is ignored. After one pass home is monitoring and other's entry is removed (-1).
        store.setState(HOME, BSSID, HotspotOftSeenStore.STATE_REPORTING);
        store.setState(OTHER, BSSID, HotspotOftSeenStore.STATE_IGNORING);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"home\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);

        hnd.processHndNotifications(scan);
        assertEquals(HotspotOftSeenStore.STATE_MONITORING, store.getState(HOME, BSSID));
        assertEquals(-1, store.getState(OTHER, BSSID));
    }

    @Test
    public void anIgnoredNetworkUnseenForTheIgnorePeriodIsLearnedAgain() {
        HND hnd = hndWithScan("other");
        // An ignored network last seen eight days ago goes back to STATE_LEARNING on the next
        // pass.
        seenOn(HOME, now - 8 * DAY);
        store.setState(HOME, BSSID, HotspotOftSeenStore.STATE_IGNORING);

        hnd.processHndNotifications(scan);
        assertEquals(HotspotOftSeenStore.STATE_LEARNING, store.getState(HOME, BSSID));
    }
}
