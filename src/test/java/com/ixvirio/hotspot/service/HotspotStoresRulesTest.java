/*
 * Runs the service's three stores against real SQLite under Robolectric: the profile database, the
 * scan list with its blacklisting and managed flags, and the connectivity-state store. Tests that
 * need a service take the partly created one from HotspotServiceStartTest. The @After hook closes
 * any profile db a test left open and destroys that service. download() writes policy keys into
 * the service's config file and reloads them. openExternalDb() makes the writable profile db, and
 * seen() builds scan results whose age is measured against the Robolectric clock.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.popwifi.HotspotResources;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The service's stores: the profile db (HotspotDB), the scan list (ScanList), the connectivity state store. */
@RunWith(RobolectricTestRunner.class)
public class HotspotStoresRulesTest {
    /**
     * This is one minute in milliseconds. It is used both for scan-result ages and for the bounds
     * on blacklist expiry times.
     */
    private static final long MINUTE = 60 * 1000L;
    /**
     * This is "cafe" in the form HotspotUtil.hexSSID returns. The db calls and new SSID(...) take
     * that form, while seen() and SSID.fromSsidString take the plain name.
     */
    private static final String CAFE = HotspotUtil.hexSSID("cafe");
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HotspotService> controller;
    private HotspotDB db;

    /** HotspotService as the app creates it, stopped by its licence check; destroyed after the test. */
    private HotspotService service() {
        // Each call replaces the controller, and every test here calls it at most once, so the one
        // service is the one destroyed.
        controller = HotspotServiceStartTest.createUntilLicenceCheck();
        return controller.get();
    }

    /** Closes what a test left open: HotspotDB tracks open connections per thread in a static table. */
    @After
    public void closeDbAndDestroyService() {
        if (db != null && db.isOpen()) {
            db.dbClose();
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Puts settings into the downloaded config (files/ixvirio/config) and reloads the service's policy. */
    private static void download(HotspotService service, Object... keysAndValues) throws Exception {
        NSDictionary policy = new NSDictionary();
        // Arguments alternate key then value. An odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            policy.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        NSDictionary config = new NSDictionary();
        // The settings go under "default", and the whole dictionary is written as an XML plist
        // over the file named by getConfigFileName.
        config.put("default", policy);
        PropertyListParser.saveAsXML(config, new File(service.getHotspotPolicy().getConfigFileName()));
        // Reloading makes the new values take effect in the running service without creating it
        // again.
        service.getHotspotPolicy().reloadPolicy();
    }

    /**
     * Opens the profile db read-write as the app's profile updates do: external_db is on (HotspotResources),
     * so that is the db on external storage (placed there as a download would), the internal copy being read-only.
     */
    private void openExternalDb() throws Exception {
        HotspotResources.init(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This first construction creates the internal profile.db from the shipped asset, which is
        // then copied as the external file.
        new HotspotDB(app);
        File external = new File(app.getExternalFilesDir(null), "databases/profile.db");
        external.getParentFile().mkdirs();
        Files.copy(app.getDatabasePath("profile.db").toPath(), external.toPath());
        // The external file now exists and storage reports mounted, so this second instance opens
        // the external copy, as the usingExternal assertion checks.
        db = new HotspotDB(app);
        assertTrue(db.dbOpen(0));
        assertTrue(db.usingExternal());
    }

    private static ScanResult seen(String ssid, String bssid, String capabilities, int rssi, long ageMs) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = capabilities;
        r.level = rssi;
        // ScanResult.timestamp counts microseconds since boot, so the age in ms is subtracted from
        // elapsedRealtime before scaling by 1000. For example, ageMs = 10 * MINUTE gives a
        // timestamp 600,000,000 µs before now.
        r.timestamp = (SystemClock.elapsedRealtime() - ageMs) * 1000;
        return r;
    }

    @Test
    public void profileDbIsSetUpOnceFromTheShippedAssetAndForcedBackToIt() {
        HotspotResources.init(app);
        // No db file exists before the first HotspotDB, and its constructor creates one from the
        // shipped asset.
        assertFalse(HotspotDB.databaseFileExists(app));
        db = new HotspotDB(app);
        assertTrue(HotspotDB.databaseFileExists(app));
        assertFalse(db.initialDbCorrupt());
        assertTrue(db.dbOpen(0));
        assertFalse(db.usingExternal());
        assertTrue(db.getIsInitialDb());
        // A freshly shipped db reports last update id "0" and is flagged as the initial db.
        assertEquals("0", db.getLastUpdateId());
        db.dbClose();

        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("profile.db").getPath(), null, 0);
        // Editing meta directly stands for an applied update: jid 17 and no longer initial.
        raw.execSQL("UPDATE meta SET jid='17', initial_db=0");
        raw.close();
        // A plain reopen keeps the existing file, so the edited values are read back.
        db = new HotspotDB(app);
        db.dbOpen();
        assertEquals("17", db.getLastUpdateId());
        assertFalse(db.getIsInitialDb());
        db.dbClose();

        // Passing true forces the file back to the shipped asset, which undoes the edit: "0" and
        // initial again.
        db = new HotspotDB(app, true);
        db.dbOpen();
        assertEquals("0", db.getLastUpdateId());
        assertTrue(db.getIsInitialDb());
        db.dbClose();
    }

    @Test
    public void profileLookupsMatchSecurityAndWildcards() throws Exception {
        openExternalDb();
        String home = HotspotUtil.hexSSID("home");
        String airport = HotspotUtil.hexSSID("Airport Free");
        db.addProfile(home, 3, false, "secret", null, 5);
        db.addProfile(CAFE, 1, false, null, null, 5);
        // The trailing "%" makes this entry a pattern. The lookup for "Airport Free" below finds
        // it and returns the looked-up SSID with this entry's cpid 6.
        db.addProfile(HotspotUtil.hexSSID("Airport") + "%", 2, true, null, null, 6);

        // The boolean argument decides which profiles match. home, which has a psk, is found only
        // with true, and the Airport pattern only with false.
        HotspotProfile homeProfile = db.getProfile(new SSID(home), true);
        assertEquals("secret", homeProfile.psk);
        assertEquals(3, homeProfile.priority);
        assertNull(db.getProfile(new SSID(home), false));
        assertEquals(airport, db.getProfile(new SSID(airport), false).ssid);
        assertEquals(6, db.getProfile(new SSID(airport), false).cpid);
        assertNull(db.getProfile(new SSID(airport), true));
        assertNull(db.getProfile(new SSID(HotspotUtil.hexSSID("library")), false));

        // addWildcard adds a catch-all profile, so a name with no profile of its own ("library")
        // now resolves, with priority 100.
        assertTrue(db.addWildcard());
        assertTrue(db.wildCardExists());
        assertEquals(100, db.getProfile(new SSID(HotspotUtil.hexSSID("library")), false).priority);
        db.deleteWildcard();
        assertFalse(db.wildCardExists());

        // cpid 5 holds home and cafe; the Airport pattern is under cpid 6.
        assertEquals(2, db.getProfilesForCpid(5).size());
        // Deletion is keyed by both SSID and cpid, and the cafe profile under the same cpid is
        // left in place.
        assertTrue(db.deleteProfile(home, 5));
        assertFalse(db.profileExists(home, 5));
        assertTrue(db.profileExists(CAFE, 5));
        assertFalse(db.errors());
        db.dbClose();
    }

    @Test
    public void encProfilesAreUpdatedInBatchesAndLookedUpBySsidAndBssid() throws Exception {
        openExternalDb();
        List<HotspotEncProfile> keys = new ArrayList<HotspotEncProfile>();
        // There are 1100 keys for one SSID. The BSSID is "0011223" plus i in five hex digits, so i
        // = 1099 (0x44b) gives "00112230044b", the entry checked below.
        for (int i = 0; i < 1100; i++) {
            keys.add(new HotspotEncProfile(CAFE, String.format("0011223%05x", i), "key" + i));
        }
        assertTrue(db.updateEncProfile(keys));
        // An empty list still reports success.
        assertTrue(db.updateEncProfile(Collections.<HotspotEncProfile>emptyList()));

        assertEquals("key1099", db.getEncProfile(CAFE, "00112230044b").getKey());
        // Writing the same SSID/BSSID pair again replaces its key rather than adding a second row.
        assertTrue(db.updateEncProfile(Collections.singletonList(new HotspotEncProfile(CAFE, "00112230044b", "new"))));
        assertEquals("new", db.getEncProfile(CAFE, "00112230044b").getKey());
        // The one-argument lookup goes by BSSID alone and returns the SSID stored with it.
        assertEquals(CAFE, db.getEncProfile("001122300000").getSsid());
        // With two arguments the SSID must match as well, and a null SSID finds nothing.
        assertNull(db.getEncProfile(HotspotUtil.hexSSID("home"), "001122300000"));
        assertNull(db.getEncProfile(null, "001122300000"));

        // While a transaction opened by transStart is running, the batch update returns false, as
        // it also does after dbClose.
        db.transStart();
        assertFalse(db.updateEncProfile(keys));
        db.transEnd();
        db.dbClose();
        assertFalse(db.updateEncProfile(keys));
    }

    @Test
    public void connectivityStateEntriesExpireAnHourAfterTheyAreAdded() {
        HotspotConnectivityStateStore store = new HotspotConnectivityStateStore(app);
        // Writes fail until dbOpen has been called.
        assertFalse(store.addConnectionStateEntry(CAFE, "001122334455", 3, 1));
        assertTrue(store.dbOpen());
        assertTrue(store.addConnectionStateEntry(CAFE, "001122334455", 3, 1));
        assertTrue(store.addConnectionStateEntry(CAFE, "001122334466", 2, 0));

        Hotspot.WiFiNetwork state = store.getConnectionState(CAFE, "001122334455");
        assertEquals(3, state.getStatus());
        assertEquals(1, state.getSecure());
        // With nothing expired the result is null, not an empty list.
        assertNull(store.getExpiredEntries());

        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("connstatestore.db").getPath(), null, 0);
        // Setting the stored time of one entry to a minute ago is enough to make getExpiredEntries
        // return it, while the untouched entry stays unexpired.
        raw.execSQL("UPDATE connstatestore SET time=datetime('now', '-1 minute') WHERE bssid='001122334466'");
        raw.close();
        // Expired entries come back as maps keyed by column name.
        assertEquals("001122334466", store.getExpiredEntries().get(0).get("bssid"));
        assertEquals(1, store.getExpiredEntries().size());

        assertTrue(store.deleteConnectionStateEntry(CAFE, "001122334466"));
        assertFalse(store.isInConnectionStateStore(CAFE, "001122334466"));
        // A null SSID deletes nothing and reports false.
        assertFalse(store.deleteConnectionStateEntry(null, "001122334455"));
        assertTrue(store.clearConnectionStateStore());
        assertNull(store.getConnectionState(CAFE, "001122334455"));
        store.dbClose();
    }

    @Test
    public void scanUpdatesAddValidEntriesAndAgeOutOldOnes() {
        ScanList sl = new ScanList(service());
        String home = HotspotUtil.hexSSID("home");
        // Six results, of which only cafe and home become active. weak (-90) is kept but not
        // active. old (10 minutes), the empty SSID and the all-zero BSSID are not added at all.
        sl.update(Arrays.asList(
                seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 0),
                seen("home", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -60, 0),
                seen("weak", "00:11:22:33:44:77", "[ESS]", -90, 0),
                seen("old", "00:11:22:33:44:88", "[ESS]", -50, 10 * MINUTE),
                seen("", "00:11:22:33:44:99", "[ESS]", -50, 0),
                seen("zero", "00:00:00:00:00:00", "[ESS]", -50, 0)));

        assertEquals(2, sl.getActive().size());
        assertFalse(sl.isInScanList("000000000000"));
        assertTrue(sl.isInScanList("001122334477"));
        assertNull(sl.entry(SSID.fromSsidString("old"), "001122334488"));
        assertFalse(sl.isInScanList("001122334499"));
        SSID homeSsid = new SSID(home);
        assertTrue(sl.isInScanList(homeSsid));
        // Looking up the SSID sets its security from the entry's WPA2 capabilities, so secure() is
        // true afterwards.
        assertTrue(homeSsid.secure());

        assertTrue(sl.setLastConnect(new SSID(home), "001122334466"));
        // Both results are now 10 minutes old. home's entry survives because it was the last
        // connection, but only as a stored entry: it is neither in the scan list nor active.
        sl.update(Arrays.asList(
                seen("home", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -60, 10 * MINUTE),
                seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 10 * MINUTE)));
        assertNotNull(sl.entry(new SSID(home), "001122334466"));
        assertNull(sl.entry(new SSID(CAFE), "001122334455"));
        assertFalse(sl.isInScanList(new SSID(home)));
        assertNull(sl.getActive());

        sl.update(Arrays.asList(seen("library", "00:11:22:33:44:aa", "[ESS]", -50, 0)));
        // clear() drops the library entry, so nothing is active, but the last-connected home entry
        // survives.
        sl.clear();
        assertNull(sl.getActive());
        assertNotNull(sl.entry(new SSID(home), "001122334466"));
    }

    @Test
    public void blacklistingBacksOffPerSsidAndIsInheritedByNewAccessPoints() {
        ScanList sl = new ScanList(service());
        SSID cafe = new SSID(CAFE);
        sl.update(Arrays.asList(seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 0)));

        long before = System.currentTimeMillis();
        // The first blacklisting expires about 15 minutes ahead, and blacklisting again doubles it
        // to about 30. Both times are measured from before and read from the "time" field of
        // blacklistedEntries.
        assertTrue(sl.setBlacklisted(cafe, "001122334455"));
        assertTrue(sl.isBlacklisted(cafe, "001122334455"));
        assertNull(sl.getActive());
        long first = Long.parseLong(sl.blacklistedEntries().get(0).get("time")) - before;
        assertTrue(first >= 15 * MINUTE && first < 16 * MINUTE);

        assertTrue(sl.setBlacklisted(cafe, "001122334455"));
        long second = Long.parseLong(sl.blacklistedEntries().get(0).get("time")) - before;
        assertTrue(second >= 30 * MINUTE && second < 31 * MINUTE);

        // A new BSSID of an SSID that is already blacklisted starts out blacklisted.
        sl.update(Arrays.asList(seen("cafe", "00:11:22:33:44:66", "[ESS]", -50, 0)));
        assertTrue(sl.isBlacklisted(cafe, "001122334466"));

        // Clearing through the original BSSID also clears the inherited blacklisting, so both
        // access points become active.
        assertTrue(sl.clearBlacklist(cafe, "001122334455"));
        assertFalse(sl.isBlacklisted(cafe, "001122334466"));
        assertEquals(2, sl.getActive().size());

        // With no BSSID the whole SSID is blacklisted, which covers the original access point too.
        assertTrue(sl.setBlacklisted(cafe));
        assertTrue(sl.isBlacklisted(cafe, "001122334455"));
    }

    @Test
    public void permanentBlacklistingSurvivesAnOrdinaryClear() {
        ScanList sl = new ScanList(service());
        SSID cafe = new SSID(CAFE);
        sl.update(Arrays.asList(seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 0)));

        assertTrue(sl.setBlacklistedPermanently(cafe, "001122334455"));
        // An ordinary clear reports false and leaves the permanent entry in place, and it still
        // counts as blacklisted.
        assertFalse(sl.clearBlacklist());
        assertTrue(sl.isPermanentlyBlacklisted(cafe, "001122334455"));
        assertTrue(sl.isBlacklisted(cafe, "001122334455"));

        // Only clearBlacklist(true) removes the permanent blacklisting.
        assertTrue(sl.clearBlacklist(true));
        assertFalse(sl.isBlacklisted(cafe, "001122334455"));
    }

    @Test
    public void expiredBlacklistingIsClearedSoTheAccessPointIsActiveAgain() throws Exception {
        HotspotService service = service();
        // With both initial retry intervals set to 0, a new blacklisting is already expired when
        // it is set.
        download(service, "retry-wifi-initial", 0, "retry-offload-initial", 0);
        ScanList sl = new ScanList(service);
        SSID cafe = new SSID(CAFE);
        sl.update(Arrays.asList(seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 0)));

        assertTrue(sl.setBlacklisted(cafe, "001122334455"));
        assertNull(sl.getActive());
        // clearExpiredBlacklisting removes it, so the access point is active again without any
        // waiting.
        assertTrue(sl.clearExpiredBlacklisting());
        assertEquals(1, sl.getActive().size());
    }

    @Test
    public void managedFlagsComeFromProfilesKeysPartnersAndSavedNetworks() throws Exception {
        openExternalDb();
        // Each network gets one source of a managed flag: cafe a profile, venue an encryption key
        // for its BSSID, partner the preferred-partners policy key, and home a saved
        // configuration.
        db.addProfile(CAFE, 1, false, null, null, 5);
        db.updateEncProfile(Arrays.asList(new HotspotEncProfile(HotspotUtil.hexSSID("venue"), "001122334499", "k")));
        db.dbClose();
        HotspotService service = service();
        download(service, "preferred-partners-networks", HotspotUtil.hexSSID("partner"));
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in double quotes, and scans of "home" are matched
        // against it.
        saved.SSID = "\"home\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(saved);

        ScanList sl = new ScanList(service);
        sl.update(Arrays.asList(
                seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 0),
                seen("partner", "00:11:22:33:44:66", "[ESS]", -50, 0),
                seen("home", "00:11:22:33:44:77", "[WPA2-PSK-CCMP][ESS]", -50, 0),
                seen("library", "00:11:22:33:44:88", "[ESS]", -50, 0),
                seen("venue", "00:11:22:33:44:99", "[WPA2-PSK-CCMP][ESS]", -50, 0)));

        // library has none of these sources and stays unmanaged. home is reported as private
        // rather than as managed.
        assertTrue(sl.entry(new SSID(CAFE), "001122334455").isManaged());
        assertTrue(sl.entry(SSID.fromSsidString("venue"), "001122334499").isManaged());
        ScanEntry partner = sl.entry(SSID.fromSsidString("partner"), "001122334466");
        assertTrue(partner.isManaged() && partner.isPreferred());
        assertTrue(sl.entry(SSID.fromSsidString("home"), "001122334477").getPrivate());
        assertFalse(sl.entry(SSID.fromSsidString("library"), "001122334488").isManaged());

        db.dbOpen(0);
        db.deleteProfile(CAFE, 5);
        db.dbClose();
        // Deleting the profile and scanning again leaves cafe flagged as managed. Only
        // updateManagedFlags recomputes the flag from the db.
        sl.update(Arrays.asList(seen("cafe", "00:11:22:33:44:55", "[ESS]", -50, 0)));
        assertTrue(sl.entry(new SSID(CAFE), "001122334455").isManaged());
        assertTrue(sl.updateManagedFlags());
        assertFalse(sl.entry(new SSID(CAFE), "001122334455").isManaged());
    }
}
