/*
 * Each test writes any downloaded config first and then builds HotspotPolicy, so the constructor
 * reads it. It then checks which source each key's value came from. Expected shipped values, such
 * as -80 for rssi-floor and 15 for retry-wifi-initial, are those of the shipped plist, and keys
 * missing from a download fall through to them. User values are stored, so a second HotspotPolicy
 * sees them.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where HotspotPolicy takes a value from: downloaded config, user policy, shipped client-policy.plist. */
@RunWith(RobolectricTestRunner.class)
public class HotspotPolicyRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes a downloaded config (files/ixvirio/config or config.old) holding the given policies. */
    private void download(String file, NSDictionary policies) throws Exception {
        File dir = app.getFileStreamPath("ixvirio");
        dir.mkdirs();
        PropertyListParser.saveAsXML(policies, new File(dir, file));
    }

    /**
     * Needs an even number of arguments, alternating key and value. put converts plain Java values
     * such as Integer, Boolean and String into plist objects.
     */
    private static NSDictionary dict(Object... keysAndValues) {
        NSDictionary d = new NSDictionary();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            d.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return d;
    }

    @Test
    public void downloadedConfigComesFirstThenTheShippedDefault() throws Exception {
        download("config", dict("default", dict("rssi-floor", -70)));
        HotspotPolicy policy = new HotspotPolicy(app);

        // getValueInteger takes the downloaded -70, while getValueIntegerDefault skips the
        // download and reads the shipped -80. Keys the download lacks come from the shipped values
        // of each type.
        assertEquals(-70, policy.getValueInteger("rssi-floor"));
        assertEquals(-80, policy.getValueIntegerDefault("rssi-floor"));
        assertEquals(15, policy.getValueInteger("retry-wifi-initial"));
        assertEquals(0.75, policy.getValueDouble("connectivity-prefer-mobile"), 0);
        assertEquals(604800000L, policy.getValueLong("managed-max-age"));
        assertEquals("EAP", policy.getValueString("enterprise-security-string"));
        // The one-argument keyExists finds the downloaded rssi-floor but not gps-timeout, which
        // this download lacks. With true as the second argument it finds gps-timeout too.
        assertTrue(policy.keyExists("rssi-floor"));
        assertFalse(policy.keyExists("gps-timeout"));
        assertTrue(policy.keyExists("gps-timeout", true));
    }

    @Test
    public void namedPolicyFallsBackToTheDownloadedDefaultPolicy() throws Exception {
        download("config", dict("default", dict("rssi-floor", -70, "gps-timeout", 10),
                "Paris, IDF", dict("rssi-floor", -60)));
        HotspotPolicy policy = new HotspotPolicy(app);
        // A named policy wins for its own keys (-60), falls back to the download's default policy
        // (10), then to shipped values (15). An unknown name reads the default policy alone,
        // giving -70.
        policy.setPolicyName("Paris, IDF");

        assertEquals(-60, policy.getValueInteger("rssi-floor"));
        assertEquals(10, policy.getValueInteger("gps-timeout"));
        assertEquals(15, policy.getValueInteger("retry-wifi-initial"));

        policy.setPolicyName("Nowhere, XX");
        assertEquals(-70, policy.getValueInteger("rssi-floor"));
    }

    @Test
    public void localOverridePutsTheShippedDefaultBeforeTheDownloadedConfig() throws Exception {
        // With local-policy-override-enabled in the download, rssi-floor reads the shipped -80
        // over the downloaded -70, while wifi-hysteresis still reads the downloaded 9.
        download("config", dict("default", dict("local-policy-override-enabled", true,
                "rssi-floor", -70, "wifi-hysteresis", 9)));
        HotspotPolicy policy = new HotspotPolicy(app);

        assertEquals(-80, policy.getValueInteger("rssi-floor"));
        assertEquals(9, policy.getValueInteger("wifi-hysteresis"));
    }

    @Test
    public void userOverridesOfSettableKeysAreSavedAndRemoved() {
        HotspotPolicy policy = new HotspotPolicy(app);

        // Only keys on the user-configurable list can be set. cvn-disabled is accepted, while
        // rssi-floor is refused and keeps -80. After removeValue, a lookup with true as its second
        // argument still gives false, from a lower source, for both instances.
        assertTrue(policy.setValueBoolean("cvn-disabled", true));
        assertFalse(policy.setValueInteger("rssi-floor", -50));
        assertTrue(policy.getValueBoolean("cvn-disabled"));
        assertEquals(-80, policy.getValueInteger("rssi-floor"));
        assertTrue(new HotspotPolicy(app).getValueBoolean("cvn-disabled"));

        assertTrue(policy.removeValue("cvn-disabled"));
        assertFalse(policy.getValueBoolean("cvn-disabled", true));
        assertFalse(new HotspotPolicy(app).getValueBoolean("cvn-disabled", true));
    }

    @Test
    public void downloadedListOfUserSettableKeysReplacesTheShippedOne() throws Exception {
        // The downloaded comma-separated list replaces the shipped one, so rssi-floor becomes
        // settable and cvn-disabled stops being settable. clearUserPolicy removes the saved -50,
        // so a new instance reads the shipped -80.
        download("config", dict("default", dict("user-configurable-policy", "rssi-floor, gps-timeout")));
        HotspotPolicy policy = new HotspotPolicy(app);

        assertTrue(policy.setValueInteger("rssi-floor", -50));
        assertFalse(policy.setValueBoolean("cvn-disabled", true));
        assertEquals(-50, policy.getValueInteger("rssi-floor"));

        policy.clearUserPolicy();
        assertEquals(-80, new HotspotPolicy(app).getValueInteger("rssi-floor"));
    }

    @Test
    public void temporaryOverridesComeBeforeEverythingAndHearReloads() throws Exception {
        HotspotPolicy policy = new HotspotPolicy(app);
        final int[] reloads = {0};
        // The override answers only rssi-floor and returns null otherwise, so other keys fall
        // through to the usual sources.
        policy.addOverride(new HotspotPolicy.PolicyOverride() {
            public void reloadPolicy() { reloads[0]++; }
            public NSObject objectForKey(String key) {
                return "rssi-floor".equals(key) ? new NSNumber(-40) : null;
            }
        });
        assertEquals(-40, policy.getValueInteger("rssi-floor"));

        download("config", dict("default", dict("gps-timeout", 12)));
        // reloadPolicy rereads the config written after construction (gps-timeout 12) and calls
        // the added override's reloadPolicy once.
        assertTrue(policy.reloadPolicy());
        assertEquals(1, reloads[0]);
        assertEquals(12, policy.getValueInteger("gps-timeout"));

        // clearOverride removes the override, and rssi-floor returns to the shipped -80.
        policy.clearOverride();
        assertEquals(-80, policy.getValueInteger("rssi-floor"));
    }

    @Test
    public void oldPolicyReadsThePreviousDownload() throws Exception {
        download("config", dict("default", dict("gps-timeout", 12)));
        download("config.old", dict("default", dict("gps-timeout", 11)));

        // With true, the second constructor argument reads config.old, the previous download,
        // instead of config.
        assertEquals(11, new HotspotPolicy(app, true).getValueInteger("gps-timeout"));
        assertEquals(12, new HotspotPolicy(app, false).getValueInteger("gps-timeout"));
    }

    @Test
    public void nestedPolicyValuesKeepTheirTypes() {
        HotspotPolicy policy = new HotspotPolicy(app);

        // getDictOfDicts keeps nested plist integers as Integer, so they equal int literals. The
        // shipped user-configurable list holds eight keys. The flat XML round trip keeps the
        // nesting, but values come back as strings such as 28.
        HashMap<String, HashMap<String, Object>> stats = policy.getDictOfDicts("traffic-stats");
        assertEquals(18, stats.get("proc-net-xt-qtaguid").get("from-android-version"));
        assertEquals(17, stats.get("proc-net-dev").get("to-android-version"));
        assertEquals(8, policy.getValueArray("user-configurable-policy").length);

        String xml = policy.encodeFlatXml(stats, "TrafficStats");
        assertEquals("28", policy.parseFlatXml(xml).get("proc-net-xt-qtaguid").get("to-android-version"));
    }
}
