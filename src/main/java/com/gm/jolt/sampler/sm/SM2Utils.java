/*
 * Generates SM2 key pairs and makes and checks SM2 signatures over the sm2p256v1 domain, computing
 * the signature directly rather than through a signer object. generateSignature hashes with the
 * signer's Z value and picks r and s. sign and signRaw differ only in how they encode that pair,
 * while verifySign hands the check to Bouncy Castle's SM2Signer.
 */
package com.gm.jolt.sampler.sm;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 with SM3 on the sm2p256v1 curve. Private keys are the 32-byte value, public keys X||Y.
 */
public class SM2Utils {

    /**
     * the default sm2 user id
     */
    public static final byte[] DEFAULT_USERID = "1234567812345678".getBytes();

    private static final X9ECParameters SM2_PARAMETERS = GMNamedCurves.getByName("sm2p256v1");

    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_PARAMETERS.getCurve(),
            SM2_PARAMETERS.getG(), SM2_PARAMETERS.getN());

    private static final SecureRandom RANDOM = new SecureRandom();

    public static Sm2KeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        byte[] pub = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        // d is left-padded to 32 unsigned bytes. The uncompressed encoding is 65 bytes, 04||X||Y,
        // and dropping the first byte leaves the 64-byte X||Y.
        return new Sm2KeyPair(BigIntegers.asUnsignedByteArray(32, d), Arrays.copyOfRange(pub, 1, pub.length));
    }

    /**
     * sign, the signature DER encoded as in PKCS#7 and PKCS#10.
     */
    public static byte[] sign(byte[] userId, byte[] priKey, byte[] sourceData) throws IOException {
        BigInteger[] rs = generateSignature(userId, priKey, sourceData);
        return StandardDSAEncoding.INSTANCE.encode(DOMAIN.getN(), rs[0], rs[1]);
    }

    /**
     * sign, the signature as 64 bytes r||s as in the UAF assertions.
     */
    public static byte[] signRaw(byte[] userId, byte[] priKey, byte[] sourceData) {
        BigInteger[] rs = generateSignature(userId, priKey, sourceData);
        // r and s are each padded to 32 bytes, so the result is always 64 bytes, unlike the
        // variable-length DER that sign returns.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
    }

    /**
     * verify a DER signature with the public key as 64 bytes X||Y or 65 bytes starting 04.
     */
    public static boolean verifySign(byte[] userId, byte[] publicKey, byte[] sourceData, byte[] signData) {
        // Any other length goes to decodePoint unchanged, so the 65-byte form starting 04 decodes,
        // and a bad encoding throws.
        byte[] encoded = publicKey.length == 64 ? Arrays.prepend(publicKey, (byte) 0x04) : publicKey;
        ECPoint q = DOMAIN.getCurve().decodePoint(encoded);
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ParametersWithID(new ECPublicKeyParameters(q, DOMAIN), userId));
        signer.update(sourceData, 0, sourceData.length);
        // SM2Signer checks a DER sequence of r and s here, so the 64-byte form from signRaw is not
        // what this method takes.
        return signer.verifySignature(signData);
    }

    /**
     * GM/T 0003 signing: e = SM3(Z || M), r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n.
     */
    private static BigInteger[] generateSignature(byte[] userId, byte[] priKey, byte[] sourceData) {
        BigInteger n = DOMAIN.getN();
        BigInteger d = new BigInteger(1, priKey);
        // The public point is recomputed as G·d because Z in the hash must include the signer's
        // public key.
        BigInteger e = new BigInteger(1, hash(userId, DOMAIN.getG().multiply(d), sourceData));
        BigInteger k;
        BigInteger r;
        BigInteger s;
        do {
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
                r = e.add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            } while (r.signum() == 0 || r.add(k).equals(n));
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (s.signum() == 0);
        return new BigInteger[] { r, s };
    }

    /**
     * SM3(Z || M), where Z covers the user id, the curve, the base point and the public key.
     */
    private static byte[] hash(byte[] userId, ECPoint pubKey, byte[] sourceData) {
        SM3Digest digest = new SM3Digest();
        // The user id length goes in as a two-byte big-endian bit count; the 16-byte default id
        // gives 128 bits, the bytes 0x00 0x80.
        int bits = userId.length * 8;
        digest.update((byte) (bits >> 8));
        digest.update((byte) bits);
        digest.update(userId, 0, userId.length);
        byte[] a = DOMAIN.getCurve().getA().getEncoded();
        byte[] b = DOMAIN.getCurve().getB().getEncoded();
        byte[] g = DOMAIN.getG().getEncoded(false);
        byte[] p = pubKey.getEncoded(false);
        digest.update(a, 0, a.length);
        digest.update(b, 0, b.length);
        // Offset 1 skips the 0x04 prefix, so only the X||Y of G and of the public key enter Z.
        digest.update(g, 1, g.length - 1);
        digest.update(p, 1, p.length - 1);
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        // doFinal resets the digest, so the same instance goes on to hash Z followed by the
        // message.
        digest.update(z, 0, z.length);
        digest.update(sourceData, 0, sourceData.length);
        byte[] result = new byte[32];
        digest.doFinal(result, 0);
        return result;
    }
}
