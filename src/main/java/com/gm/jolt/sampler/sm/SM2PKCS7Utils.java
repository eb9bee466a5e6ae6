/*
 * Builds and checks PKCS#7/CMS signed data with SM2 signatures on top of Bouncy Castle's CMS
 * generator. createSM2P7 wraps the content under a GM content type and plugs in two adapters. One
 * is a digest provider that always returns an SM3 calculator. The other is a content signer whose
 * stream buffers the bytes Bouncy Castle writes and signs them with SM2 when the signature is
 * requested. The static block rewrites the library's signedData identifier once, at class load,
 * before any method here can run. The verify methods parse the structure back, take the single
 * signer's certificate key and check the signature with SM2Utils.
 */
package com.gm.jolt.sampler.sm;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Store;

public final class SM2PKCS7Utils {

    /**
     * Written into CMSObjectIdentifiers.signedData by the static block below.
     */
    public static final ASN1ObjectIdentifier GM_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");

    /**
     * Content type given to the encapsulated content in createSM2P7.
     */
    public static final ASN1ObjectIdentifier GM_SIGNED_DATA_TYPE = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");

    /**
     * the sm2 sign with sm3 algorithm identifier
     */
    public static final ASN1ObjectIdentifier SM2_SIGN_WITH_SM3_IDENTIFIER = new ASN1ObjectIdentifier(
            "1.2.156.10197.1.501");

    /**
     * the sm2 sign algorithm identifier
     */
    public static final ASN1ObjectIdentifier SM2_SIGN_ALGO_IDENTIFIER = new ASN1ObjectIdentifier(
            "1.2.156.10197.1.301.1");

    /**
     * the sm3 digest algorithm identifier
     */
    public static final ASN1ObjectIdentifier SM3_DIGEST_IDENTIFIER = new ASN1ObjectIdentifier(
            "1.2.156.10197.1.401");

    private static final ASN1ObjectIdentifier signedData = PKCSObjectIdentifiers.signedData;

    // Replace CMSObjectIdentifiers.signedData with the GM signed data OID via reflection. The final
    // static field is written through sun.misc.Unsafe, which newer runtimes still allow where
    // Field.modifiers can no longer be reflected.
    static {
        try {
            Class classz = Class.forName("org.bouncycastle.asn1.cms.CMSObjectIdentifiers");
            Field field = classz.getField("signedData");
            Class unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            // Unsafe needs the field's static base object and offset to address it, and putObject
            // then stores the new value despite the field being final.
            Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
            Object offset = unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
            unsafeClass.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset,
                    SM2PKCS7Utils.GM_SIGNED_DATA);
            // Reached only when the write succeeded; any failure below is just printed, so the
            // class still loads and the library keeps its own identifier.
            System.out.print("set success");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create SM2P7 bytes.
     *
     * @param certificates
     *            Signer's certificates or CA's certificates.
     * @param signerCert
     *            The certificate correspondent with the private key
     * @param sm2KeyPair
     *            The signer's sm2 key pair.
     * @param content
     *            The data been signed.
     */
    public static CMSSignedData createSM2P7(List<Certificate> certificates, Certificate signerCert,
            Sm2KeyPair sm2KeyPair, byte[] content) throws Exception {

        // The content is encapsulated with the GM data type rather than the standard PKCS#7 data
        // type.
        CMSTypedData cmsdata = new CMSProcessableByteArray(SM2PKCS7Utils.GM_SIGNED_DATA_TYPE, content);

        // getPriKey's declared type decides whether the byte[] or the AsymmetricKeyParameter
        // constructor runs; the signer buffers what Bouncy Castle writes and signs it only when
        // getSignature is called.
        ContentSigner signer = new p7SM2ContentSigner(sm2KeyPair.getPriKey());

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

        // With no list given, only the signer's certificate is embedded; a given list is used as
        // is, and the verify methods here find the signer's key only if its certificate is in it.
        if (certificates == null) {
            certificates = new ArrayList<Certificate>();
            certificates.add(signerCert);
        }
        Store certstore = new JcaCertStore(certificates);

        // This provider returns an SM3 calculator for any requested algorithm.
        DigestCalculatorProvider digestProvider = new SM3DigestCalculatorProvider();

        JcaSignerInfoGeneratorBuilder jcaSignerInfoGeneratorbuilder = new JcaSignerInfoGeneratorBuilder(digestProvider);

        // Direct signature leaves out signed attributes, so the content signer's stream receives
        // the content bytes themselves and SM2 signs them directly.
        jcaSignerInfoGeneratorbuilder.setDirectSignature(true);
        // Bouncy Castle finds no digest for the bare sm2 sign identifier, so it is named here.
        jcaSignerInfoGeneratorbuilder.setContentDigest(SM3.SM3_DIGEST_IDENTIFIER);

        // The cast throws ClassCastException if signerCert is not X.509; the certificate supplies
        // the signer identifier stored in the signer info.
        SignerInfoGenerator signerInfoGenerator = jcaSignerInfoGeneratorbuilder.build(signer, (X509Certificate) signerCert);

        generator.addSignerInfoGenerator(signerInfoGenerator);

        generator.addCertificates(certstore);
        // true encapsulates the content, which both verify methods rely on because they read it
        // back from the structure.
        return generator.generate(cmsdata, true);
    }

    /**
     * Returns true only when the structure holds exactly one signer whose signature verifies
     * against the key in the matching embedded certificate; every error is caught, printed and
     * reported as false.
     */
    public static boolean verifySM2P7(byte[] p7Data) {
        boolean verifyRes = false;
        try {
            CMSSignedData sig = new CMSSignedData(p7Data);

            Store certs = sig.getCertificates();
            SignerInformationStore signers = sig.getSignerInfos();
            Collection<?> c = signers.getSigners();
            Iterator<?> it = c.iterator();
            CMSTypedData contentInfo = sig.getSignedContent();
            // More or fewer than one signer throws here, and the catch turns that into false.
            if (c.size() != 1) {
                throw new Exception();
            }

            if (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                Collection<?> certCollection = certs.getMatches(signer.getSID());
                Iterator<?> certIt = certCollection.iterator();
                // Only the first certificate matching the signer identifier is used; with no
                // match, next() throws and the result is false.
                X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
                byte[] publicKey = new byte[64];
                byte[] publicKeyByte = certHolder.getSubjectPublicKeyInfo().getPublicKeyData().getEncoded();
                // For a 256-bit SM2 key, the last 64 bytes of the DER bit string are the two
                // 32-byte point coordinates, after the tag, length, unused-bits byte and
                // point-format prefix.
                System.arraycopy(publicKeyByte, publicKeyByte.length - 64, publicKey, 0, 64);
                byte[] signature = signer.getSignature();
                // Detached data leaves contentInfo null, so this line ends in the catch and the
                // method returns false.
                byte[] data = (byte[]) contentInfo.getContent();
                verifyRes = SM2Utils.verifySign(SM2Utils.DEFAULT_USERID, publicKey, data, signature);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return verifyRes;
    }

    /**
     * Adds a single-level chain step to the check above: the signer certificate's own signature is
     * verified with rootCerti's key. A null rootCerti skips that step, and either failure prints a
     * message and yields false.
     */
    public static boolean verifySM2P7(byte[] p7Data, Certificate rootCerti) {
        boolean verifyRes = false;
        try {
            CMSSignedData sig = new CMSSignedData(p7Data);

            Store certs = sig.getCertificates();
            SignerInformationStore signers = sig.getSignerInfos();
            Collection<?> c = signers.getSigners();
            Iterator<?> it = c.iterator();
            CMSTypedData contentInfo = sig.getSignedContent();
            if (c.size() != 1) {
                throw new Exception();
            }

            if (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                Collection<?> certCollection = certs.getMatches(signer.getSID());
                Iterator<?> certIt = certCollection.iterator();
                X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
                byte[] publicKey = new byte[64];
                byte[] publicKeyByte = certHolder.getSubjectPublicKeyInfo().getPublicKeyData().getEncoded();
                System.arraycopy(publicKeyByte, publicKeyByte.length - 64, publicKey, 0, 64);
                byte[] signature = signer.getSignature();
                byte[] data = (byte[]) contentInfo.getContent();
                verifyRes = SM2Utils.verifySign(SM2Utils.DEFAULT_USERID, publicKey, data, signature);
                if (!verifyRes) {
                    System.out.print("Verify signature failed\n");
                    return false;
                }
                if (null != rootCerti) {
                    byte[] rootSign = certHolder.getSignature();
                    // The issuer signs the certificate's TBSCertificate, so its DER encoding is
                    // the data checked against the certificate's signature.
                    byte[] rootData = certHolder.toASN1Structure().getTBSCertificate().getEncoded(ASN1Encoding.DER);
                    byte[] rootPublicKeyBytes = rootCerti.getPublicKey().getEncoded();
                    // The root key encodes as a SubjectPublicKeyInfo sequence whose element 1 is
                    // the key bit string; getBytes returns that string's raw contents.
                    ASN1Sequence sequence = ASN1Sequence.getInstance(rootPublicKeyBytes);
                    ASN1BitString bit = (ASN1BitString) sequence.getObjectAt(1);
                    byte[] publicKeyEncoded = bit.getBytes();
                    verifyRes = SM2Utils.verifySign(SM2Utils.DEFAULT_USERID, publicKeyEncoded, rootData, rootSign);
                    if (!verifyRes) {
                        System.out.print("Verify root failed\n");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return verifyRes;
    }

    /**
     * Ignores the requested identifier and always hands back a new SM3 calculator, so every digest
     * taken while building the CMS structure is SM3.
     */
    private static class SM3DigestCalculatorProvider implements DigestCalculatorProvider {
        public SM3DigestCalculatorProvider() {
        }

        @Override
        public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
            return new P7SM3DigestCalculator();
        }
    }

    /**
     * Each instance owns its own buffering stream, and getDigest hashes every byte written to it
     * so far.
     */
    public static class P7SM3DigestCalculator implements DigestCalculator {

        private byte[] sm3Digest;

        private SM3DigestOutputStream digestOutPutStream = new SM3DigestOutputStream();

        public P7SM3DigestCalculator() {
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {

            // Reports the SM3 identifier with no parameters.
            return new AlgorithmIdentifier(SM3_DIGEST_IDENTIFIER);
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

    /**
     * Adapts SM2 signing to Bouncy Castle's ContentSigner: bytes written to getOutputStream are
     * buffered, and getSignature signs all of them with the stored private key.
     */
    public static class p7SM2ContentSigner implements ContentSigner {
        private byte[] sm2Prikey;

        private SM2SignatureOutputStream signatureOutPutStream;

        public p7SM2ContentSigner(byte[] priKey) {
            this.sm2Prikey = priKey;

            signatureOutPutStream = new SM2SignatureOutputStream(sm2Prikey);
        }

        public p7SM2ContentSigner(AsymmetricKeyParameter prikeyParameter) throws Exception {
            if (prikeyParameter instanceof ECPrivateKeyParameters) {
                ECPrivateKeyParameters sm2PrikeyParameter = (ECPrivateKeyParameters) prikeyParameter;
                // The scalar d becomes a 32-byte big-endian unsigned array, left-padded with
                // zeros; for example, a d that fits in 31 bytes gets one leading zero byte.
                this.sm2Prikey = BigIntegers.asUnsignedByteArray(32, sm2PrikeyParameter.getD());
                signatureOutPutStream = new SM2SignatureOutputStream(sm2Prikey);
            } else {
                throw new Exception("prikeyParameter is not ECPrivateKeyParameters");
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // The signer info records the bare SM2 sign identifier, not SM2-with-SM3.
            return new AlgorithmIdentifier(SM2_SIGN_ALGO_IDENTIFIER);
        }

        @Override
        public OutputStream getOutputStream() {
            return signatureOutPutStream;
        }

        @Override
        public byte[] getSignature() {
            try {
                // A signing failure is printed and null is returned instead of an exception.
                return signatureOutPutStream.getSignature();
            } catch (SignatureException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
