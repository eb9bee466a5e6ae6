package com.gm.jolt.sampler.sm;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3Utils {

    /**
     * create the 32-byte sm3 digest of the data.
     */
    public static byte[] doSM3Hash(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }
}
