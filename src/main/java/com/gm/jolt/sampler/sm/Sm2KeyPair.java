package com.gm.jolt.sampler.sm;

/**
 * An SM2 key pair: the 32-byte private value and the 64-byte public key X||Y.
 */
public class Sm2KeyPair {

    private final byte[] priKey;

    private final byte[] pubKey;

    public Sm2KeyPair(byte[] priKey, byte[] pubKey) {
        this.priKey = priKey;
        this.pubKey = pubKey;
    }

    public byte[] getPriKey() {
        return priKey;
    }

    public byte[] getPubKey() {
        return pubKey;
    }
}
