/*
 * Round-trips config lines through ResourceSecurity with a freshly generated key pair. readConfig
 * encrypts each line with the private key, Base64-encodes it, embeds the public key in a PNG
 * through Imagery, zips both as assets, and has getConfig read config/test.cfg with
 * images/logo.png. A leading '!' on a test line marks that line to be corrupted after encryption.
 */
package com.ixvirio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.ixvirio.resourcecontentprovider.ResourceSecurity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** A config made with a generated pair, its public key carried in a PNG, read back by ResourceSecurity. */
@RunWith(RobolectricTestRunner.class)
public class ConfigSecurityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String encryptLine(RSAPrivateKey key, String line) {
        // The line's bytes are taken as an unsigned number, raised to the private exponent and
        // reduced by the modulus, with no padding; toByteArray may add a leading zero byte.
        byte[] block = new BigInteger(1, line.getBytes()).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        return Base64.encodeToString(block, Base64.NO_WRAP);
    }

    private List<String> readConfig(String... cfgLines) throws Exception {
        KeyPair pair = KeyGenerator.createPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        File png = tmp.newFile("plain.png");
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        Imagery imagery = new Imagery();
        imagery.open(png.getPath());
        imagery.insertKey(new DSPublicKey(pub.getModulus(), pub.getPublicExponent()));
        File logo = tmp.newFile("logo.png");
        // The key-bearing image goes to a separate file from the plain one that was opened.
        imagery.write(logo.getPath());

        StringBuilder cfg = new StringBuilder();
        for (String line : cfgLines) {
            // Every '!' is stripped before encryption, so a damaged line starts as the same text
            // as an undamaged one.
            String encrypted = encryptLine((RSAPrivateKey) pair.getPrivate(), line.replace("!", ""));
            if (line.startsWith("!")) { // damage the line
                // The Base64 character at index 20 becomes 'B' if it was 'A' and 'A' otherwise,
                // which changes the encrypted value but keeps the length.
                char c = encrypted.charAt(20);
                encrypted = encrypted.substring(0, 20) + (c == 'A' ? 'B' : 'A') + encrypted.substring(21);
            }
            cfg.append(encrypted).append('\n');
        }
        File apk = tmp.newFile("assets.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/images/logo.png"));
        zip.write(Files.readAllBytes(logo.toPath()));
        zip.putNextEntry(new ZipEntry("assets/config/test.cfg"));
        zip.write(cfg.toString().getBytes());
        zip.close();

        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // getConfig reads through a context whose getAssets serves the zip.
        return new ResourceSecurity().getConfig(ctx, "config/test.cfg", "images/logo.png");
    }

    @Test
    public void readsConfigLinesWithTheKeyFromTheImage() throws Exception {
        List<String> lines = readConfig("DEVAPI=devapi.localhost", "LOGGING=true");
        assertEquals(2, lines.size());
        assertEquals("DEVAPI=devapi.localhost", lines.get(0));
        assertEquals("LOGGING=true", lines.get(1));
    }

    @Test
    public void damagedLineDoesNotReadBack() throws Exception {
        List<String> lines = readConfig("!DEVAPI=devapi.localhost", "WEBAPI=webapi.localhost");
        // Only inequality is checked; the damaged line still takes index 0, since the second line
        // reads back at index 1.
        assertNotEquals("DEVAPI=devapi.localhost", lines.get(0));
        assertEquals("WEBAPI=webapi.localhost", lines.get(1));
    }
}
