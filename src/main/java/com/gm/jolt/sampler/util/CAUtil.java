/*
 * Makes and checks RSA signatures in three shapes: plain bytes, PKCS#10 requests and PKCS#7 signed
 * data, along with parsing for the keys and certificates they need. All signing goes through the
 * one SHA256withRSA name. A block from generateSignatureBlock carries its signer's certificate,
 * and that is where verifyRSAP7 looks for the key to check it.
 */
package com.gm.jolt.sampler.util;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Collections;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * RSA keys, PKCS#10 requests, signatures and PKCS#7 blocks, all SHA256withRSA.
 */
public class CAUtil {

	private static final String SIGN_ALGORITHM = "SHA256withRSA";

	public static KeyPair getRSAKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit modulus; generateKeyPair makes a fresh pair on each call.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	public static PKCS10CertificationRequest createRSAP10(String dn, KeyPair keyPair) throws Exception {
		// The request is signed with the pair's own private key, which proves possession of the
		// key it carries.
		return new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), keyPair.getPublic())
				.build(new JcaContentSignerBuilder(SIGN_ALGORITHM).build(keyPair.getPrivate()));
	}

	public static byte[] sign(byte[] data, PrivateKey privateKey) throws Exception {
		Signature signature = Signature.getInstance(SIGN_ALGORITHM);
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	public static boolean verify(byte[] data, PublicKey publicKey, byte[] sign) throws Exception {
		Signature signature = Signature.getInstance(SIGN_ALGORITHM);
		signature.initVerify(publicKey);
		signature.update(data);
		return signature.verify(sign);
	}

	/**
	 * Reads a PKCS#8 RSA key by its modulus and private exponent alone, so a key whose CRT fields
	 * are zero is taken too.
	 */
	public static PrivateKey getPrivateKey(byte[] pkcs8) throws Exception {
		// The PKCS#8 wrapper is parsed first, then the PKCS#1 RSAPrivateKey structure inside it.
		RSAPrivateKey key = RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(pkcs8).parsePrivateKey());
		return KeyFactory.getInstance("RSA")
				.generatePrivate(new RSAPrivateKeySpec(key.getModulus(), key.getPrivateExponent()));
	}

	public static X509Certificate getCertFromByte(byte[] der) throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * DER PKCS#7 signed data holding the content and the signer's certificate.
	 */
	public static byte[] generateSignatureBlock(X509Certificate cert, PrivateKey privateKey, byte[] content)
			throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(
				new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
						.build(new JcaContentSignerBuilder(SIGN_ALGORITHM).build(privateKey), cert));
		// The certificate is also stored in the block, where verifyRSAP7 finds it by the signer's
		// id.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// Passing true encapsulates the content, so the DER block carries the data it signs and
		// can be checked on its own.
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	/**
	 * True when every signer verifies with its certificate in the block; a content that doesn't
	 * match its digest gives false.
	 */
	public static boolean verifyRSAP7(byte[] p7) throws Exception {
		CMSSignedData signedData = new CMSSignedData(p7);
		try {
			for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
				// The certificate is matched by the signer id. With no match, next() throws
				// NoSuchElementException instead of the method returning false.
				X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates()
						.getMatches(signer.getSID()).iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
					return false;
				}
			}
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		}
		// A block with no signers never enters the loop and so also gives true.
		return true;
	}
}
