/*
 * Checks how the resource provider settles a name's value, through ResourceHelper calls and direct
 * ContentResolver queries on the Robolectric application. providerOn builds a zip of assets
 * holding a key-carrying PNG and Base64 config files, then attaches a ResourceProvider to a
 * context that serves those assets. The tests write names into provider state that outlives each
 * test, so forgetTestResources looks up every name in NAMES and deletes it by id afterwards. It
 * also restores the default locale, which the language tests change.
 */
package com.ixvirio.resourcecontentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.ixvirio.security.DSPublicKey;
import com.ixvirio.security.Imagery;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Which value a resource name gets: default config, language config, registered resources, saved state. */
@RunWith(RobolectricTestRunner.class)
public class ResourceProviderRulesTest {
    /**
     * Every name a test may register, including the '#' config key, so the cleanup removes them
     * whichever test ran.
     */
    private static final String[] NAMES = {"H7_BASE", "H7_LANG", "H7_REG", "H7_EMPTY", "#H7_NOTE", "H7_ID", "H7_SAVED"};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    private Integer idOf(String name) {
        // The selection is the NAME column with the name as its argument; the id comes from column
        // 0 of the first row, and null means no row matched.
        Cursor c = app.getContentResolver().query(ResourceProvider.CONTENT_URI, null, ResourceProvider.NAME, new String[] {name}, null);
        return c.moveToFirst() ? c.getInt(0) : null;
    }

    private void forget(Integer id) {
        // Deletion goes by the id path, so a name must first be turned into an id with idOf.
        app.getContentResolver().delete(Uri.parse("content://com.ixvirio.provider.ResourceProv/id/" + id), null, null);
    }

    @After
    public void forgetTestResources() {
        // This comes first because aNewLanguageReloadsItsConfig leaves the default locale French,
        // and the next test's language config path is built from the default locale.
        Locale.setDefault(locale);
        for (String name : NAMES) {
            Integer id = idOf(name);
            if (id != null) forget(id);
        }
    }

    /** A provider on assets made of the given config files (path, then its lines), as the provider's own does. */
    private ResourceProvider providerOn(String... files) throws Exception {
        // A 1x1 PNG is reopened by Imagery, given the key and rewritten in place at the same path
        // before it is zipped.
        File png = tmp.newFile("logo.png");
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        Imagery imagery = new Imagery();
        imagery.open(png.getPath());
        // exponent 1: a line opens to its own bytes, so the test needs no key pair
        imagery.insertKey(new DSPublicKey(BigInteger.ONE.shiftLeft(2048), BigInteger.ONE));
        imagery.write(png.getPath());
        File apk = tmp.newFile("assets.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/images/logo.png"));
        zip.write(Files.readAllBytes(png.toPath()));
        // The arguments alternate between a path and its text, so i steps by two; an odd count
        // fails at files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            zip.putNextEntry(new ZipEntry("assets/" + files[i]));
            for (String line : files[i + 1].split("\n")) {
                // Each config line is written as its own bytes in NO_WRAP Base64 followed by a
                // newline, so each file line holds one encoded config line.
                zip.write((Base64.encodeToString(line.getBytes(), Base64.NO_WRAP) + "\n").getBytes());
            }
        }
        zip.close();
        final AssetManager assets = new AssetManager();
        // The manager reads its assets from the zip's assets/ entries, for example
        // assets/config/h7.cfg as config/h7.cfg.
        assets.addAssetPath(apk.getPath());
        ResourceProvider provider = new ResourceProvider();
        // attachInfo gives the provider a context whose getAssets answers from the zip; the tests
        // then read values through the application's resolver, not through this instance.
        provider.attachInfo(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, null);
        return provider;
    }

    @Test
    public void languageConfigOverridesTheDefaultConfigWhichKeepsRegisteredValues() throws Exception {
        // The name is registered before the config loads, and it still keeps "registered" over the
        // config's "base".
        ResourceHelper.insertString(app, "H7_REG", 0x00FE0001, "registered");
        // The default file has base values, a '#' line and a key with nothing after '='; the file
        // under the default language's folder overrides only H7_LANG.
        providerOn("config/h7.cfg", "H7_BASE=base\nH7_LANG=base\nH7_REG=base\n#H7_NOTE=note\nH7_EMPTY=",
                Locale.getDefault().getLanguage() + "/config/h7.cfg", "H7_LANG=local");
        assertEquals("base", ResourceHelper.getString(app, "H7_BASE"));
        assertEquals("local", ResourceHelper.getString(app, "H7_LANG"));
        assertEquals("registered", ResourceHelper.getString(app, "H7_REG"));
        // "H7_EMPTY=" yields an empty string, not null.
        assertEquals("", ResourceHelper.getString(app, "H7_EMPTY"));
        // The '#' line produces no entry at all.
        assertNull(ResourceHelper.getString(app, "#H7_NOTE"));
    }

    @Test
    public void aNewLanguageReloadsItsConfig() throws Exception {
        // English is set first so that the fr/ file is not the one loaded at first.
        Locale.setDefault(Locale.ENGLISH);
        ResourceProvider provider = providerOn("config/h7.cfg", "H7_LANG=base", "fr/config/h7.cfg", "H7_LANG=fr");
        assertEquals("base", ResourceHelper.getString(app, "H7_LANG"));
        Locale.setDefault(Locale.FRENCH);
        // A plain query after the locale change is enough for the next lookup to see the French
        // value.
        provider.query(ResourceProvider.CONTENT_URI, null, null, null, null);
        assertEquals("fr", ResourceHelper.getString(app, "H7_LANG"));
    }

    @Test
    public void registeredValuesOverrideUnlessRegisteredIfAbsent() {
        ResourceHelper.insertString(app, "H7_REG", 0x00FE0001, "first");
        // The IfAbsent variant leaves an existing registration unchanged, while a second
        // insertString replaces it.
        ResourceHelper.insertStringIfAbsent(app, "H7_REG", 0x00FE0001, "ignored");
        assertEquals("first", ResourceHelper.getString(app, "H7_REG"));
        ResourceHelper.insertString(app, "H7_REG", 0x00FE0001, "second");
        assertEquals("second", ResourceHelper.getString(app, "H7_REG"));
        ResourceHelper.insertIdIfAbsent(app, "H7_ID", 0x00FE0002);
        assertEquals(0x00FE0002, ResourceHelper.getId(app, "H7_ID"));
    }

    @Test
    public void aNameRegisteredUnderANewIdNoLongerAnswersByItsOldId() {
        ResourceHelper.insertString(app, "H7_REG", 0x00FE0003, "old");
        // The same name is re-registered under a new id, and the query by the old id must find no
        // row.
        ResourceHelper.insertString(app, "H7_REG", 0x00FE0004, "new");
        Cursor c = app.getContentResolver().query(ResourceProvider.CONTENT_URI, null, ResourceProvider.ID,
                new String[] {String.valueOf(0x00FE0003)}, null);
        assertFalse(c.moveToFirst());
    }

    @Test
    public void savedValuesComeBackUntilTheAppHasRegisteredItsOwn() {
        // External storage reports mounted before saveIds runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The marker is removed so that saved values are served; the finally block puts it back
        // under its old id.
        Integer marker = idOf("ixvirio-test"); // registered by the app after its resources
        if (marker != null) forget(marker);
        try {
            ResourceHelper.insertString(app, "H7_SAVED", 0x00FE0003, "kept");
            ResourceHelper.saveIds(app);
            // Once the registered row is gone, only the saved copy can supply "kept".
            forget(0x00FE0003);
            assertEquals("kept", ResourceHelper.getString(app, "H7_SAVED"));
            // A fresh registration wins over the saved copy.
            ResourceHelper.insertString(app, "H7_SAVED", 0x00FE0003, "newer");
            assertEquals("newer", ResourceHelper.getString(app, "H7_SAVED"));
            forget(0x00FE0003);
            // After the marker is registered, the saved value is no longer returned, so the name
            // has no value.
            ResourceHelper.insertString(app, "ixvirio-test", 0x00FE0004, "ixvirio-test");
            assertNull(ResourceHelper.getString(app, "H7_SAVED"));
        } finally {
            // This is the test's id for the marker.
            forget(0x00FE0004);
            if (marker != null) ResourceHelper.insertString(app, "ixvirio-test", marker, "ixvirio-test");
        }
    }

    /** A cursor of the provider reads with Android's usual loops: moveToNext from the start, then moveToFirst again. */
    @Test
    public void aCursorReadsWithTheUsualLoops() {
        ResourceHelper.insertString(app, "H7_REG", 0x00FE0001, "registered");
        Cursor c = app.getContentResolver().query(ResourceProvider.CONTENT_URI, null, ResourceProvider.NAME, new String[] {"H7_REG"}, null);
        int rows = 0;
        // Starting before the first row, moveToNext visits each row once; one row is expected.
        while (c.moveToNext()) {
            rows++;
        }
        assertEquals(1, rows);
        assertTrue(c.isAfterLast());
        // From after-last the cursor can return to row 0, and the value column is then read by its
        // name.
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getPosition());
        assertEquals("registered", c.getString(c.getColumnIndex("value")));
    }
}
