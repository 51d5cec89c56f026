/*
 * Puts PopwifiMain on a pushed page before each test by building it from an
 * ACTION_SHOW_NOTIFICATION intent with a url extra. Each test then feeds it a second such intent
 * through onNewIntent and checks what the WebView loads next. No backend is started, and the After
 * step only lets the key fetch end.
 */
package com.ixvirio.popwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PopwifiMain's state machine on a new intent while it shows a pushed page. */
@RunWith(RobolectricTestRunner.class)
public class PopwifiMainRulesTest {
    private static final String PAGE = "https://walls.wallhost.example/venue-message/42";
    private final PopwifiStart.Host host = new PopwifiStart.Host();
    private ActivityController<PopwifiMain> main;

    private static Intent show(String extra, String value) {
        return new Intent(PopwifiMain.ACTION_SHOW_NOTIFICATION).putExtra(extra, value);
    }

    @Before
    public void showAPushedPage() throws Exception {
        main = Robolectric.buildActivity(PopwifiMain.class, show("url", PAGE)).setup();
        // Set so that webViewUrl reads this activity rather than one started by launch.
        host.main = main.get();
        host.allowPermissions(host.main);
        host.settle();
        assertEquals(PAGE, host.webViewUrl());
    }

    @After
    public void keyFetchEnds() throws Exception {
        host.finish();
    }

    @Test
    public void aNewUrlLoadsThatUrl() throws Exception {
        main.newIntent(show("url", PAGE + "/next"));
        host.settle();
        assertEquals(PAGE + "/next", host.webViewUrl());
    }

    @Test
    public void aNewTargetLoadsTheWallAtThatTarget() throws Exception {
        main.newIntent(show("target", "7_photos"));
        host.settle();
        // A target extra loads the wall address with the target as its first query value,
        // launchLocation, and further parameters after the ampersand.
        assertTrue(host.webViewUrl(), host.webViewUrl().startsWith("https://walls.wallhost.example?launchLocation=7_photos&"));
    }
}
