/*
 * Encrypts bytes with Crypto.RSAEncrypt under a public key that Crypto.readPublicKey reads from
 * its X.509 encoding, then checks that a standard RSA/ECB/PKCS1Padding cipher with the matching
 * private key gives the original bytes back.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

public class CryptoTest {
    @Test
    public void encryptedKeyStringOpensWithThePrivateKey() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        byte[] secret = "native key string".getBytes();

        byte[] encrypted = Crypto.RSAEncrypt(secret,
                Crypto.readPublicKey("RSA", new ByteArrayInputStream(pair.getPublic().getEncoded())));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(secret, cipher.doFinal(encrypted));
    }
}
