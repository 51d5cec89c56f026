/*
 * Checks what PopwifiMain does from a launcher start, with PopwifiStart.Host playing Android's
 * part and a local PopwifiBackend started before each test. Each test sets the device state,
 * launches, answers the permission request and settles the main looper before it asserts on views,
 * started intents or the app's log lines.
 */
package com.ixvirio.popwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.popwifi.backend.PopwifiBackend;
import com.ixvirio.resourcecontentprovider.ResourceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** PopwifiMain's jobs from the launch, as the host starts the app. */
@RunWith(RobolectricTestRunner.class)
public class PopwifiMainJobsTest {
    /**
     * A fresh replacement backend is started before each test and stopped after it, so the venues
     * a test adds last only for that test.
     */
    private PopwifiBackend backend;
    private final PopwifiStart.Host host = new PopwifiStart.Host();

    @Before
    public void setUp() throws Exception {
        backend = BackendClientsTest.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // The order matters: settle runs leftover work, and finish gives a fix and waits until the
        // static key-fetch lock is free. Only then is the backend that the fetch talks to stopped.
        host.settle();
        host.finish();
        backend.stop();
    }

    @Test
    public void launchRegistersResourcesAsksPermissionsAndStartsTheService() throws Exception {
        Activity main = host.launch();
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("init with key"));
        TextView status = (TextView) main.findViewById(R.id.popwifi_status);
        assertEquals(main.getString(R.string.initializing), status.getText().toString());
        assertEquals(main.getString(R.string.app_name), ResourceHelper.getString(main, "app_name"));
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        host.allowPermissions(main);
        // HotspotService is asked for only once permissions are granted, and its intent carries an
        // explicit package equal to the app's.
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(HotspotService.class.getName(), service.getComponent().getClassName());
        assertEquals(host.app.getPackageName(), service.getPackage());
    }

    @Test
    public void wallOnWifiEndsOnErrorStateWithoutTheEngineAndRetryReturns() throws Exception {
        // WiFi is set before launch and no location fix is ever given. After settling, the last
        // activity the host showed must be ErrorStateActivity.
        host.wifi("\"PopCafe\"", "00:11:22:33:44:55");
        host.allowPermissions(host.launch());
        host.settle();
        Activity error = host.shown.get(host.shown.size() - 1);
        assertTrue(error instanceof ErrorStateActivity);

        error.findViewById(R.id.error_state_retry_button).performClick();
        Intent retry = shadowOf(host.app).getNextStartedActivity();
        assertEquals(PopwifiMain.class.getName(), retry.getComponent().getClassName());
    }

    @Test
    public void wifiKeysAroundTheFixAreFetchedAndParsed() throws Exception {
        // The first venue lies about 0.0004 degrees of latitude (some 45 m) from the fix given
        // below, and the second about 0.64 degrees (some 70 km). The log must report exactly one
        // received.
        backend.addVenue("506f7043616665", "001122334455", true, 48.8570, 2.3525, CoreUtils.hexString("popcafe-key"));
        backend.addVenue("466172", "001122334466", true, 49.5000, 2.3525, CoreUtils.hexString("far-key"));
        host.wifi("\"PopCafe\"", "00:11:22:33:44:55");
        host.allowPermissions(host.launch());
        host.settle();
        host.location(48.8566, 2.3522);
        host.settle();
        String log = host.appLog().toString();
        assertTrue(log, log.contains("fetchEncryptionKeys() - received 1 aps."));
        assertTrue(log, log.contains("received 506f7043616665,001122334455."));
        assertTrue(log, log.contains("provisionEncryptionKeys() - couldn't get service."));
    }
}
