/*
 * Builds a PKCS#10 certification request for an SM2 key pair, with an SM2 signature stream serving
 * as the Bouncy Castle content signer. The request builder writes the encoded request info into
 * the stream from getOutputStream and only then calls getSignature, so the signature covers
 * exactly those bytes.
 */
package com.gm.jolt.sampler.sm;

import java.io.OutputStream;
import java.security.SignatureException;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Arrays;

public final class SM2PKCS10Utils {

    /**
     * Create a PKCS#10 request for the dn with the sm2 public key, signed sm3 with sm2.
     */
    public static PKCS10CertificationRequest createSM2P10(String dn, Sm2KeyPair keyPair) {
        // The key is stored as an uncompressed point: 0x04 is put before the 64-byte X||Y, under
        // the ecPublicKey algorithm with the sm2p256v1 curve as its parameter.
        SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
                Arrays.prepend(keyPair.getPubKey(), (byte) 0x04));
        final SM2SignatureOutputStream signatureOutputStream = new SM2SignatureOutputStream(keyPair.getPriKey());
        ContentSigner signer = new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            }

            @Override
            public OutputStream getOutputStream() {
                return signatureOutputStream;
            }

            @Override
            public byte[] getSignature() {
                // SignatureException is checked, but getSignature may not declare it, so it is
                // rethrown unchecked.
                try {
                    return signatureOutputStream.getSignature();
                } catch (SignatureException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        return new PKCS10CertificationRequestBuilder(new X500Name(dn), publicKeyInfo).build(signer);
    }

    /**
     * P10 request information.
     */
    public static class P10Info {
    }
}
