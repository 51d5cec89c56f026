package com.ixvirio.security;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Private half of a config key pair; Imagery can carry it serialized in the
 * "dsPr" chunk of a PNG.
 */
public class DSPrivateKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigInteger mModulus;
    private final BigInteger mExponent;

    public DSPrivateKey(BigInteger modulus, BigInteger exponent) {
        mModulus = modulus;
        mExponent = exponent;
    }
}
