/*
 * Supplies Bouncy Castle with an SM3 digest whose stream buffers all written bytes for getDigest
 * to hash together, taking its ready-made AlgorithmIdentifier from SM3.
 */
package com.gm.jolt.sampler.sm;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

public class SM3DigestCalculator implements DigestCalculator {

    private byte[] sm3Digest;

    private SM3DigestOutputStream digestOutPutStream = new SM3DigestOutputStream();

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return SM3.SM3_DIGEST_IDENTIFIER;
    }

    @Override
    public OutputStream getOutputStream() {
        return digestOutPutStream;
    }

    @Override
    public byte[] getDigest() {
        return digestOutPutStream.getDigest();
    }
}
