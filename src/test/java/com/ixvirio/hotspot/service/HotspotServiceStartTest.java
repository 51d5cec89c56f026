/*
 * Builds HotspotService under Robolectric the way the app starts it and checks that onCreate stops
 * at the licence check with one exact message. The other test classes reuse
 * createUntilLicenceCheck to get a service that is set up only as far as that check. The test
 * shows that the policy, the scheduler and the static instance already exist at that point, and
 * that destroy clears the instance.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.ixvirio.popwifi.HotspotResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HotspotServiceStartTest {
    /** Creates HotspotService as the app starts it, after registering its resources; the licence check stops it. */
    public static ServiceController<HotspotService> createUntilLicenceCheck() {
        Application app = RuntimeEnvironment.getApplication();
        HotspotResources.init(app);
        Intent intent = new Intent(app, HotspotService.class).setPackage(app.getPackageName());
        ServiceController<HotspotService> controller = Robolectric.buildService(HotspotService.class, intent);
        try {
            // create() runs onCreate, which must throw. fail() raises an AssertionError, which is
            // not a RuntimeException, so it escapes the catch and ends the test.
            controller.create();
            fail("HotspotService passed its licence check");
        } catch (RuntimeException e) {
            assertEquals("license or server domain absent. Have you placed the config file in assets/config?", e.getMessage());
        }
        // The controller is returned even though create threw, so its service is the partly
        // created object left behind by onCreate.
        return controller;
    }

    @Test
    public void setUpRunsAndStopsAtTheLicenceCheck() {
        ServiceController<HotspotService> controller = createUntilLicenceCheck();
        HotspotService service = controller.get();
        assertNotNull(service.getHotspotPolicy());
        assertNotNull(service.getHotspotScheduler());
        assertEquals(service, HotspotService.getInstance());
        controller.destroy();
        // Destroying the service clears the static instance, so no instance carries over into the
        // next test.
        assertNull(HotspotService.getInstance());
    }
}
