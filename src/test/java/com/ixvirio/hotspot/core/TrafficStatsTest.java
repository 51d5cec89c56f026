package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class TrafficStatsTest {
    @Test
    public void countsWifiAndMobileApart() {
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(700);
        ShadowTrafficStats.setMobileRxBytes(1200);
        ShadowTrafficStats.setMobileTxBytes(300);

        TrafficStats stats = new TrafficStats();

        assertEquals(1200, stats.getMobileRxBytes());
        assertEquals(300, stats.getMobileTxBytes());
        assertEquals(3800, stats.getWifiRxBytes());
        assertEquals(400, stats.getWifiTxBytes());
    }
}
