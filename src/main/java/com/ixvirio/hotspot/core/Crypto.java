/*
 * Static helpers that load a public key from a stream and encrypt bytes with RSA. readPublicKey
 * buffers the whole stream, closes it and decodes the bytes as an X.509 SubjectPublicKeyInfo.
 * RSAEncrypt uses PKCS#1 v1.5 padding, so data must be at least 11 bytes shorter than the key's
 * modulus.
 */
package com.ixvirio.hotspot.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Crypto {

    /** Reads a DER encoded X.509 public key of the given algorithm. */
    public static PublicKey readPublicKey(String algorithm, InputStream is)
            throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        // The stream is closed here once it has been read, so the caller can't read from it again
        // afterwards.
        is.close();
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(bos.toByteArray()));
    }

    public static byte[] RSAEncrypt(byte[] data, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
