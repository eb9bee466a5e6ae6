/*
 * Unit checks of the pieces the samplers build on: SM2 and RSA PKCS#7 signature blocks, the SM3
 * digest calculator, the SM2 content signer, LRUCache, ConfigUtil with Constants.dateFormat, and
 * two samplers run with no server started. The signature tests make certificates on the fly, with
 * sm2Cert or as a self-signed RSA certificate, and sign CONTENT. changeContent then alters one
 * byte of the embedded content to show that verification fails.
 */
package com.gm.jolt.sampler;

import static com.gm.jolt.sampler.SamplerSupport.*;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterVariables;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import com.gm.jolt.sampler.sm.SM2PKCS10Utils;
import com.gm.jolt.sampler.sm.SM2PKCS7Utils;
import com.gm.jolt.sampler.sm.SM2Utils;
import com.gm.jolt.sampler.sm.SM3DigestCalculator;
import com.gm.jolt.sampler.sm.Sm2KeyPair;
import com.gm.jolt.sampler.util.CAUtil;
import com.gm.jolt.sampler.util.LRUCache;
import com.gmrz.util.Convert;

/**
 * The signatures, blocks, cache and settings that the jobs rest on.
 */
public class RulesTest {

	/**
	 * Besides being signed, these bytes are searched for by changeContent, so they must appear
	 * unchanged inside the encoded block.
	 */
	private static final byte[] CONTENT = "transNo=t1&amount=100".getBytes();

	@Test
	public void sm2Pkcs7VerifiesUntilItsContentChanges() throws Exception {
		Sm2KeyPair keyPair = SM2Utils.generateKeyPair();
		Sm2KeyPair root = SM2Utils.generateKeyPair();
		Certificate rootCert = sm2Cert("CN=root", root, root);
		Certificate cert = sm2Cert("CN=user", keyPair, root);
		byte[] p7 = SM2PKCS7Utils.createSM2P7(null, cert, keyPair, CONTENT).getEncoded();
		assertEquals(SM2PKCS7Utils.GM_SIGNED_DATA, ContentInfo.getInstance(p7).getContentType());
		assertTrue(SM2PKCS7Utils.verifySM2P7(p7));
		// Passing null as the second argument must give the same result as the one-argument call.
		assertTrue(SM2PKCS7Utils.verifySM2P7(p7, null));
		assertTrue(SM2PKCS7Utils.verifySM2P7(p7, rootCert));
		// The root that signed the user certificate is accepted as the check certificate; the user
		// certificate itself is not its issuer and is refused.
		assertFalse(SM2PKCS7Utils.verifySM2P7(p7, cert));
		byte[] changed = changeContent(p7);
		assertFalse(SM2PKCS7Utils.verifySM2P7(changed));
		assertFalse(SM2PKCS7Utils.verifySM2P7(changed, null));
	}

	@Test
	public void rsaPkcs7VerifiesUntilItsContentChanges() throws Exception {
		KeyPair keyPair = CAUtil.getRSAKey();
		// A self-signed RSA certificate valid for one day from now, whose public key comes from a
		// PKCS#10 request for the same pair.
		byte[] der = new X509v3CertificateBuilder(new X500Name("CN=user"), BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=user"),
				CAUtil.createRSAP10("CN=user", keyPair).getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
		X509Certificate cert = CAUtil.getCertFromByte(der);
		byte[] p7 = CAUtil.generateSignatureBlock(cert, CAUtil.getPrivateKey(keyPair.getPrivate().getEncoded()), CONTENT);
		assertTrue(CAUtil.verifyRSAP7(p7));
		assertFalse(CAUtil.verifyRSAP7(changeContent(p7)));
	}

	@Test
	public void sm3DigestCalculatorGivesTheSm3OfWhatIsWritten() throws Exception {
		SM3DigestCalculator calculator = new SM3DigestCalculator();
		calculator.getOutputStream().write("ab".getBytes());
		// Writing "ab" and then the single byte 'c' uses both write methods; the expected value is
		// the SM3 digest of "abc".
		calculator.getOutputStream().write('c');
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(calculator.getDigest()));
		// The algorithm identifier must be the SM3 OID.
		assertEquals("1.2.156.10197.1.401", calculator.getAlgorithmIdentifier().getAlgorithm().getId());
	}

	@Test
	public void sm2SignerTakesSingleBytesAndAKeyWithALeadingZeroByte() throws Exception {
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		// d = 2^240 + 12345 is below 2^248, so its 32-byte big-endian form starts with a zero
		// byte, the case this test puts to the signer.
		BigInteger d = BigInteger.ONE.shiftLeft(240).add(BigInteger.valueOf(12345));
		ContentSigner signer = new SM2PKCS7Utils.p7SM2ContentSigner(new ECPrivateKeyParameters(d,
				new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN())));
		// Feeding the content one byte at a time uses the single-byte write path.
		for (byte b : CONTENT) {
			signer.getOutputStream().write(b);
		}
		// The public key is d·G in uncompressed encoding, and the signature must verify under the
		// default SM2 user ID.
		assertTrue(SM2Utils.verifySign(SM2Utils.DEFAULT_USERID, sm2.getG().multiply(d).normalize().getEncoded(false),
				CONTENT, signer.getSignature()));
	}

	@Test
	public void lruCacheDropsTheLeastRecentlyUsedEntry() {
		LRUCache<String, String> cache = new LRUCache<String, String>(2);
		cache.put("a", "1");
		cache.put("b", "2");
		// Reading a makes b the least recently used, so putting c at capacity 2 evicts b, not a.
		cache.get("a");
		cache.put("c", "3");
		assertEquals(2, cache.size());
		assertNull(cache.get("b"));
		assertEquals("1", cache.get("a"));
	}

	@Test
	public void configAndDateFormat() {
		ConfigUtil.init(CLIENT_PROPERTIES);
		assertEquals("android:apk-key-hash:jolt-security-test", ConfigUtil.getConfig("uaf.test.facet.id"));
		// Subtracting the default zone's offset makes local wall-clock time read 7 ms past
		// midnight on 1970-01-01, so the expected text does not hang on the machine's zone.
		assertEquals("1970-01-01 00:00:00 007", Constants.dateFormat(new Date(7 - java.util.TimeZone.getDefault()
				.getOffset(7))));
	}

	@Test
	public void certificateSaveFailsForAKeyThatNeverRegistered() {
		String update = "[{\"header\":{\"op\":\"Update\",\"appID\":\"\",\"exts\":[]},\"challenge\":\"c\","
				+ "\"policy\":{\"accepted\":[[{\"aaid\":[\"004A#FFF1\"],\"keyIDs\":[\"" + Convert.toBase64(new byte[32])
				+ "\"]}]]}}]";
		SampleResult result = run(new UAFRequestExtractorForCert(), "UAFRequestMsgInput", update);
		assertFalse(result.isSuccessful());
		assertEquals("500", result.getResponseCode());
	}

	@Test
	public void certAdvanceRequestPublishesTheDnAndExt() {
		JMeterVariables vars = variables();
		assertTrue(run(new UAFCertAdvanceRequest(), "APPCODE", "A1").isSuccessful());
		assertEquals("CN=EXAMPLE,OU=123456", new String(Convert.fromBase64(vars.get("UAFCertAdvanceRequestDN"))));
		// The Ext variable is a JSON string whose content is itself a JSON object, so it is parsed
		// twice.
		String ext = com.google.gson.JsonParser.parseString(vars.get("UAFCertAdvanceRequestExt")).getAsString();
		assertEquals("A1", json(ext).get("APPCODE").getAsString());
		// SEQUENCE must be 32 characters long.
		assertEquals(32, json(ext).get("SEQUENCE").getAsString().length());
	}

	/** A certificate for the key, signed sm2 by the issuer's key. */
	private static Certificate sm2Cert(String dn, Sm2KeyPair keyPair, Sm2KeyPair issuer) throws Exception {
		// The issuer name is CN=root whatever the issuer key, and validity runs one day from now;
		// when keyPair and issuer are the same pair, the certificate is self-signed.
		byte[] der = new X509v3CertificateBuilder(new X500Name("CN=root"), BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name(dn),
				SM2PKCS10Utils.createSM2P10(dn, keyPair).getSubjectPublicKeyInfo())
				.build(new SM2PKCS7Utils.p7SM2ContentSigner(issuer.getPriKey())).getEncoded();
		return UAFCertService.getCert(Convert.toBase64(der));
	}

	/** The block with one byte of its encapsulated content changed. */
	private static byte[] changeContent(byte[] p7) {
		byte[] changed = p7.clone();
		// Finds the first place the CONTENT bytes occur and flips the low bit of its first byte
		// ('t' becomes 'u'); a block that does not carry its content embedded ends in the
		// AssertionError.
		for (int i = 0; i <= changed.length - CONTENT.length; i++) {
			if (Arrays.areEqual(Arrays.copyOfRange(changed, i, i + CONTENT.length), CONTENT)) {
				changed[i] ^= 1;
				return changed;
			}
		}
		throw new AssertionError("content not found");
	}
}
