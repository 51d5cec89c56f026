/*
 * Exercises the core value rules through their public calls under Robolectric, where WifiManager
 * and WifiInfo are framework shadows and each test gets a fresh application. Each test builds its
 * inputs directly, calls one unit and checks the results. The validation test edits the global
 * count map, so it snapshots the map first and puts it back in finally. The last test sends HTTPS
 * requests to a local address and checks only that a result comes back and that the process-wide
 * default socket factory is unchanged.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The rules of the core package: SSID forms, CoreUtils, Validation and EchoResults. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void configuredNetworkGivesTheSecurityOfAnSsid() {
        // The saved network's name is quoted as WifiConfiguration holds it, and WPA_PSK marks it
        // secured. AddSecurity then reports Cafe, which has this saved entry, as secure, and Bar,
        // which has none, as not secure.
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe\"";
        cafe.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        Context ctx = RuntimeEnvironment.getApplication();
        ((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).addNetwork(cafe);
        assertTrue(SSID.AddSecurity(ctx, SSID.fromSsidString("Cafe")).secure());
        assertFalse(SSID.AddSecurity(ctx, SSID.fromSsidString("Bar")).secure());
    }

    @Test
    public void ssidStringsInQuotedHexAndPlainFormsGiveTheSameSsid() {
        // fromSsidString accepts three forms: a fully quoted name loses its quotes, a 0x prefix
        // marks hex bytes, and anything else is plain text. So quoted and plain Cafe both give
        // 43616665.
        assertEquals("43616665", SSID.fromSsidString("\"Cafe\"").getHexSsid());
        assertEquals("Cafe", SSID.fromSsidString("0x43616665").getReadableSsid());
        assertEquals("43616665", SSID.fromSsidString("Cafe").getHexSsid());
        // Only a quote at both ends counts as quoting, so this lone leading quote stays in the
        // bytes as 22.
        assertEquals("22436166", SSID.fromSsidString("\"Caf").getHexSsid()); // one quote: plain bytes
        assertEquals("c3a9ff", SSID.fromSsidString("0xC3A9FF").getHexSsid()); // bytes, lower-case hex
        // A bare prefix gives an SSID of no bytes rather than an error, and null gives an SSID
        // that reports itself invalid.
        assertEquals(0, SSID.fromSsidString("0x").length());
        assertFalse(SSID.fromSsidString(null).isValid());
    }

    @Test
    public void hexFormReadsBackAsTheReadableName() {
        // toHex writes upper-case digit pairs, while fromSsidString output is lower-case. The
        // single-argument constructor takes hex and reads it back as the same text.
        String hex = SSID.toHex("<Unknown>");
        assertEquals("3C556E6B6E6F776E3E", hex);
        assertEquals("<Unknown>", new SSID(hex).getReadableSsid());
        // removeQuotes strips only a pair that encloses the whole string, so a lone quote or a
        // trailing quote alone comes back unchanged.
        assertEquals("Cafe", SSID.removeQuotes("\"Cafe\""));
        assertEquals("\"", SSID.removeQuotes("\""));
        assertEquals("Cafe\"", SSID.removeQuotes("Cafe\""));
    }

    @Test
    public void connectionSsidDropsBssidColonsAndTheZeroBssid() {
        // SSID(WifiInfo) turns the name into hex and the colon-separated BSSID into 12 hex digits,
        // so 0a:1b:2c:3d:4e:5f becomes 0a1b2c3d4e5f.
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setSSID("Cafe");
        shadowOf(wi).setBSSID("0a:1b:2c:3d:4e:5f");
        SSID ssid = new SSID(wi);
        assertEquals("43616665", ssid.getHexSsid());
        assertEquals("0a1b2c3d4e5f", ssid.getBssid());
        // An all-zero BSSID counts as none, so getBssid returns null. Passed straight to the
        // two-argument constructor, it makes the SSID invalid.
        shadowOf(wi).setBSSID("00:00:00:00:00:00");
        assertNull(new SSID(wi).getBssid());
        assertFalse(new SSID("43616665", "000000000000").isValid());
    }

    @Test
    public void comparisonNeedsBssidAndSecurityKnownOnBothSides() {
        // compareTo fails when either side lacks a field the mode needs. MODE_ALL fails against an
        // unknown security, and MODE_SSID_BSSID fails against a missing BSSID. MODE_NETWORK fails
        // when the two securities differ.
        SSID cafe = new SSID("43616665", "0a1b2c3d4e5f", true);
        assertTrue(cafe.compareTo(new SSID("43616665", "0a1b2c3d4e5f", true), SSID.MODE_ALL));
        assertFalse(cafe.compareTo(new SSID("43616665", "0a1b2c3d4e5f"), SSID.MODE_ALL));
        assertFalse(cafe.compareTo(new SSID("43616665", true), SSID.MODE_SSID_BSSID));
        assertFalse(cafe.compareTo(new SSID("43616665", "0a1b2c3d4e5f", false), SSID.MODE_NETWORK));
        assertTrue(cafe.equals(new SSID("43616665"))); // security unknown: the name decides
        // Once both sides know their security, equals requires it to match, so a secure Cafe
        // differs from a Cafe marked not secure.
        assertFalse(cafe.equals(new SSID("43616665", false)));
    }

    @Test
    public void hexStringDropsQuotesAndUnhexStringReadsItBack() {
        // hexString strips enclosing quotes before encoding and returns null for null, and
        // unhexString decodes the hex back to text.
        assertEquals("4361666521", CoreUtils.hexString("\"Cafe!\""));
        assertEquals("4361666521", CoreUtils.hexString("Cafe!"));
        assertEquals("Cafe!", CoreUtils.unhexString("4361666521"));
        assertNull(CoreUtils.hexString(null));
    }

    @Test
    public void capabilitiesShowSecureAndEnterpriseNetworks() {
        // PSK, SAE and WEP entries count as secure and a lone [ESS] as open. Of the secure forms,
        // only the EAP one counts as enterprise.
        assertTrue(CoreUtils.hasSecureCapabilities("[WPA2-PSK-CCMP][ESS]"));
        assertTrue(CoreUtils.hasSecureCapabilities("[RSN-SAE-CCMP][ESS]"));
        assertTrue(CoreUtils.hasSecureCapabilities("[WEP][ESS]"));
        assertFalse(CoreUtils.hasSecureCapabilities("[ESS]"));
        assertTrue(CoreUtils.hasEnterpriseSecureCapabilities("[WPA2-EAP-CCMP][ESS]"));
        assertFalse(CoreUtils.hasEnterpriseSecureCapabilities("[WPA2-PSK-CCMP][ESS]"));
    }

    @Test
    public void onlyFailedValidationsAreCounted() {
        // The test relies on getValueMap handing back the live map, since it removes an entry from
        // it and then reads counts through it.
        Map<Validation.Id, Long> counts = Validation.getValidationMap();
        Map<Validation.Id, Long> before = new HashMap<Validation.Id, Long>(counts);
        try {
            counts.remove(Validation.Id.NULL_IMEI);
            // A passing check (true) adds nothing and each failure adds one, so two failures give
            // 2. getStringValidationMap keys the same counts by the Id's name.
            Validation.perform(Validation.Id.NULL_IMEI, true);
            assertNull(counts.get(Validation.Id.NULL_IMEI));
            Validation.perform(Validation.Id.NULL_IMEI, false);
            Validation.perform(Validation.Id.NULL_IMEI, false);
            assertEquals(Long.valueOf(2), Validation.getStringValidationMap().get("NULL_IMEI"));
        } finally {
            counts.clear();
            counts.putAll(before);
        }
    }

    @Test
    public void echoResultsAreValidOnlyWithSmallPingReplies() {
        // The constructor alone leaves the results invalid. valid() needs a small-ping block with
        // at least one reply time, so an empty array still fails and {18, 22} passes.
        EchoResults er = new EchoResults(10, 0.5, 0, 0);
        assertFalse(er.valid());
        er.setSmallPings(20, 2, new double[0]);
        assertFalse(er.valid());
        er.setSmallPings(20, 2, new double[] {18, 22});
        assertTrue(er.valid());
    }

    @Test
    public void echoScoresAreCappedAtOneAndAnUnmeasuredBandwidthScoresOne() {
        // The second and fourth constructor values become the congestion and bandwidth scores,
        // capped at 1.0. So 1.7 and 2.5 give 1.0, while 0.4 and 0.3 pass through. A fourth value
        // of 0 scores 1.0.
        EchoResults high = new EchoResults(10, 1.7, 0, 2.5);
        assertEquals(1.0, high.congestionScore(), 0);
        assertEquals(1.0, high.bandwidthScore(), 0);
        EchoResults mid = new EchoResults(10, 0.4, 0, 0.3);
        assertEquals(0.4, mid.congestionScore(), 0);
        assertEquals(0.3, mid.bandwidthScore(), 0);
        assertEquals(1.0, new EchoResults(10, 0.4, 0, 0).bandwidthScore(), 0);
    }

    @Test
    public void bandwidthComesFromTheEstimateOrThePingTimes() {
        // A non-zero third value (2e6) is returned as the bandwidth as it stands. Otherwise the
        // figure comes from the ping blocks, and with none set it is 0.
        assertEquals(2e6, new EchoResults(10, 0, 2e6, 0).bandwidth(), 0);
        EchoResults er = new EchoResults(10, 0, 0, 0);
        assertEquals(0, er.bandwidth(), 0); // no ping blocks
        er.setSmallPings(30, 1, new double[] {30});
        // Here the big-ping time of 25 is below the small-ping time of 30, and bandwidth() then
        // gives the fixed 1e8.
        er.setBigPings(25, 1, new double[] {25});
        assertEquals(1e8, er.bandwidth(), 0); // big pings no slower: a fast link
    }

    /** The engine fetches and posts without extra headers; a request that ignores certificates does so alone. */
    @Test
    public void requestsGoOutWithoutHeadersAndIgnoreCertificatesForThemselvesOnly() {
        // The default factory is captured before the requests. Their flags include skipping
        // certificate checks, and assertSame shows that this left the process-wide default in
        // place.
        SSLSocketFactory checking = HttpsURLConnection.getDefaultSSLSocketFactory();
        assertNotNull(HotspotHttp.httpFetchUrl("https://localhost:1/", false, true, true, null, null));
        assertNotNull(HotspotHttp.httpPostForm("https://localhost:1/", "a=1", false, true, null, null));
        assertSame(checking, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
