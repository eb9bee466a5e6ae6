/*
 * Holds one shared SM3 digest AlgorithmIdentifier, built without parameters, for ASN.1 structures
 * that name their digest.
 */
package com.gm.jolt.sampler.sm;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class SM3 {

    /**
     * the sm3 digest algorithm identifier (1.2.156.10197.1.401)
     */
    public static final AlgorithmIdentifier SM3_DIGEST_IDENTIFIER = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
}
