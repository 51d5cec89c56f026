/*
 * Checks that Imagery.extractPublicKey gives null for a PNG without the public-key chunk, both
 * before and after a private key is inserted.
 */
package com.ixvirio.security;

import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;

import javax.imageio.ImageIO;

/** Imagery never touches Hotspot: a plain JUnit test. */
public class SecurityRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imageWithoutThePublicKeyChunkGivesNoKey() throws Exception {
        File png = tmp.newFile("plain.png");
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        Imagery imagery = new Imagery();
        // Here the image is opened from a stream rather than a path.
        imagery.open(new FileInputStream(png));
        assertNull(imagery.extractPublicKey());
        // Inserting a private key's chunk still gives no public key.
        imagery.insertKey(new DSPrivateKey(BigInteger.TEN, BigInteger.ONE)); // the other key's chunk
        assertNull(imagery.extractPublicKey());
    }
}
