/*
 * Checks rules kept by HotspotConnectionHistory, HysteresisHelper and HotspotUtil under
 * Robolectric. These are the history's capacity limits and its purge by age, its accuracy and
 * staleness tests for locations, how a hysteresis update intent overrides the policy value, hex
 * SSIDs, and whole-name matching against the static blacklist. Each test builds its own objects
 * against the Robolectric application.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixvirio.popwifi.R;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules the SDK's added classes hold. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    /**
     * One day in milliseconds, 86,400,000. Because it is a long, products such as 100 * DAY
     * (8.64e9) do not overflow the int range.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectionHistoryKeepsItsCapacityAndPurgesByLifetime() {
        // The asserts below treat 2 and 1 as the limits reported by currentCapacity and
        // currentCapacityWithSecurity.
        HotspotConnectionHistory history = new HotspotConnectionHistory(app, 2, 1, true, false, "device");
        long now = System.currentTimeMillis();
        // Timestamps one second apart make cafe the oldest entry and library the newest; home is
        // the only entry with a WPA2 capability string.
        history.addHistoryEntry("00:00:00:00:00:01", "cafe", "[ESS]", now - 3000);
        history.addHistoryEntry("00:00:00:00:00:02", "bar", "[ESS]", now - 2000);
        history.addHistoryEntry("00:00:00:00:00:03", "home", "[WPA2-PSK-CCMP][ESS]", now - 1000);
        history.addHistoryEntry("00:00:00:00:00:04", "library", "[ESS]", now);
        assertEquals(2, history.currentCapacity());
        assertEquals(1, history.currentCapacityWithSecurity());
        // After four additions the oldest open entry, cafe, is expected to be gone, while bar is
        // still kept.
        assertNull(history.fetchHistoryEntry("00:00:00:00:00:01", "cafe"));
        assertNotNull(history.fetchHistoryEntry("00:00:00:00:00:02", "bar"));

        // A 100-day-old secured entry is added so that purgeExceededLifetime has something past
        // its lifetime to drop; the fresh library entry must survive the same purge.
        history.addHistoryEntry("00:00:00:00:00:05", "old", "[WPA2-PSK-CCMP][ESS]", now - 100 * DAY);
        history.purgeExceededLifetime();
        assertNull(history.fetchHistoryEntry("00:00:00:00:00:05", "old"));
        assertNotNull(history.fetchHistoryEntry("00:00:00:00:00:04", "library"));
    }

    @Test
    public void connectionHistoryChecksAccuracyAndStaleness() {
        // Capacities of 10 keep eviction out of this test.
        HotspotConnectionHistory history = new HotspotConnectionHistory(app, 10, 10, true, false, "device");
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setTime(System.currentTimeMillis());
        gps.setAccuracy(30);
        assertTrue(history.locationIsAccurate(gps));
        assertFalse(history.locationIsStale(gps));
        // 30 m passes and 120 m fails for a GPS fix.
        gps.setAccuracy(120);
        assertFalse(history.locationIsAccurate(gps));
        Location network = new Location(gps);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        // The copy keeps the 120 m accuracy but counts as accurate under the network provider, so
        // the accuracy threshold depends on the provider.
        assertTrue(history.locationIsAccurate(network));
        // A network fix 31 days old counts as stale, while the fresh GPS fix above did not.
        network.setTime(System.currentTimeMillis() - 31 * DAY);
        assertTrue(history.locationIsStale(network));
    }

    @Test
    public void hysteresisTakesTheUsersChoiceOverThePolicyDefault() {
        // The service is created through the shared helper, and it is destroyed at the end so
        // later tests start without it.
        ServiceController<HotspotService> service = HotspotServiceStartTest.createUntilLicenceCheck();
        // Before any user choice, the value for mode 0 is 5.
        assertEquals(5, HysteresisHelper.getHysteresis(app, 0));
        // A HYSTERESIS_UPDATE intent whose "hysteresis" extra is 15 must win over that default.
        HysteresisHelper.handleHysteresisState(new Intent("com.ixvirio.hotspot.hotspotService.action.HYSTERESIS_UPDATE")
                .putExtra("hysteresis", 15));
        assertEquals(15, HysteresisHelper.getHysteresis(app, 0));
        service.destroy();
    }

    @Test
    public void hexSsidIsLowerCaseHexOfTheReadableName() {
        // Surrounding quotes are stripped first, so the quoted and unquoted names give the same
        // hex: 'A' 0x41, 'b' 0x62, 'C' 0x43.
        assertEquals("416243", HotspotUtil.hexSSID("\"AbC\""));
        assertEquals("416243", HotspotUtil.hexSSID("AbC"));
    }

    @Test
    public void staticBlacklistMatchesWholeNames() {
        // Stores a comma-separated list under the resource name, so the lookup reads this value
        // instead of the packaged one.
        ResourceHelper.insertString(app, "statically_blacklisted_ssids", R.string.statically_blacklisted_ssids, "Airport Free, Cafe");
        assertTrue(HotspotUtil.isStaticallyBlacklisted(app, "Cafe"));
        // "Cafe Two" does not match even though it starts with the listed "Cafe", so matching is
        // by whole entry and not by prefix.
        assertFalse(HotspotUtil.isStaticallyBlacklisted(app, "Cafe Two"));
    }
}
