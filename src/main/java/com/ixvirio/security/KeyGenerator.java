/*
 * Static helpers that supply a random source, generate a 2048-bit RSA key pair from it, and save a
 * modulus and exponent to a file as two serialized BigIntegers.
 */
package com.ixvirio.security;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class KeyGenerator {
    public KeyGenerator() {
    }

    /**
     * Prefers the SHA1PRNG algorithm from the SUN provider and falls back to the platform default
     * SecureRandom if either is unavailable, so a generator is returned in both cases.
     */
    public final static SecureRandom getRandom() {
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            random = new SecureRandom();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            random = new SecureRandom();
        }

        return random;
    }

    /**
     * Returns null if the platform has no RSA key pair generator.
     */
    public static KeyPair createPair() {
        KeyPair kp = null;

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048, getRandom());
            kp = kpg.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return kp;
    }

    /**
     * Writes mod and then exp, so a reader must read them back in that order. I/O errors are
     * printed and rethrown, and closing the ObjectOutputStream also closes the buffered and file
     * streams beneath it.
     */
    public static void saveKeys(String fileName, BigInteger mod,
            BigInteger exp) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(fileName);
            oos = new ObjectOutputStream(new BufferedOutputStream(fos));

            oos.writeObject(mod);
            oos.writeObject(exp);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (oos != null) {
                oos.close();
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }
}
