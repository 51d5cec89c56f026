package com.ixvirio.security;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Public half of a config key pair. Imagery carries it serialized in the
 * "dsPu" chunk of a PNG; ResourceSecurity opens config lines with it.
 */
public class DSPublicKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigInteger mModulus;
    private final BigInteger mExponent;

    public DSPublicKey(BigInteger modulus, BigInteger exponent) {
        mModulus = modulus;
        mExponent = exponent;
    }

    /**
     * Raw RSA with the public key: opens a block made with the private key.
     * The padding bytes are left in; callers filter them out.
     */
    public byte[] decryptDataAsByteArray(byte[] data) {
        return new BigInteger(1, data).modPow(mExponent, mModulus).toByteArray();
    }
}
