/*
 * Checks that HotspotScriptStore keeps each id's credentials in a BKS keystore file under
 * files/ixvirio, opened with a password derived from the static device id. Setup plants a known id
 * in Hotspot by reflection and sets the default keystore type. Teardown restores both, since they
 * are shared by the whole process. New store instances are used to show that values survive a
 * reopen.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

/** Scripts kept in preferences, credentials kept encrypted in a keystore tied to the device id. */
@RunWith(RobolectricTestRunner.class)
public class HotspotScriptStoreRulesTest {
    /**
     * A fixed id, so that the keystore password derived from it can be recomputed in the test.
     */
    private static final String DEVICE = "8123456789012345";
    private final Application app = RuntimeEnvironment.getApplication();
    private Field deviceId;
    private Object oldDeviceId;
    private String oldKeystoreType;

    @Before
    public void deviceAsTheEngineLeavesIt() throws Exception {
        // The engine's start (Hotspot's constructor) sets the device id and makes its store directory;
        // Android's default keystore type is BKS (the JVM's PKCS12 refuses the store's non-secret keys).
        deviceId = Hotspot.class.getDeclaredField("deviceId");
        deviceId.setAccessible(true);
        // The previous values are saved for restore(), because the static field and the security
        // property outlive this test.
        oldDeviceId = deviceId.get(null);
        deviceId.set(null, DEVICE);
        oldKeystoreType = Security.getProperty("keystore.type");
        Security.setProperty("keystore.type", "BKS");
        app.getFileStreamPath("ixvirio").mkdirs();
    }

    @After
    public void restore() throws Exception {
        deviceId.set(null, oldDeviceId);
        Security.setProperty("keystore.type", oldKeystoreType);
    }

    @Test
    public void credentialsAreKeptEncryptedReadBackAndDeleted() throws Exception {
        assertTrue(new HotspotScriptStore(app).credStoreCredSet("alice", "s3cret", 7));
        HotspotScriptStore store = new HotspotScriptStore(app);
        assertEquals("alice", store.credStoreGetUsername(7));
        assertEquals("s3cret", store.credStoreGetPassword(7));
        assertNull(store.credStoreGetPassword(8));

        // Opening the file directly with md5 of the device id plus a suffix shows where the
        // credentials live. The password for id 7 sits under the alias 7-password, with its own
        // md5-derived key password.
        KeyStore file = KeyStore.getInstance("BKS");
        file.load(new FileInputStream(new File(app.getFileStreamPath("ixvirio"), "creds.keystore")),
                CoreUtils.md5(DEVICE + "eureka").toCharArray());
        byte[] kept = file.getKey("7-password", CoreUtils.md5("akerue").toCharArray()).getEncoded();
        // The stored key bytes differ from the plain password, so the value is kept transformed
        // rather than as written.
        assertFalse(Arrays.equals("s3cret".getBytes(), kept));

        assertTrue(store.credStoreCredDelete(7));
        // A fresh store finds nothing after the delete, so the removal reached the file.
        assertNull(new HotspotScriptStore(app).credStoreGetUsername(7));
    }

    @Test
    public void credentialsDoNotOpenUnderAnotherDeviceId() throws Exception {
        assertTrue(new HotspotScriptStore(app).credStoreCredSet("alice", "s3cret", 7));
        deviceId.set(null, "8999999999999999");
        // Under another device id the keystore password no longer matches, and the store answers
        // null rather than throwing.
        assertNull(new HotspotScriptStore(app).credStoreGetPassword(7));
    }
}
