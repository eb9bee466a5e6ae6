/*
 * Acts as a test UAF authenticator that answers server registration and authentication requests
 * with TLV-encoded assertions. The static isRSA flag chooses between SM2 keys with SM3 hashing and
 * RSA keys with SHA-256 hashing. createRegAssertion reads the first request, makes a fresh key
 * pair and a PKCS#10 request, signs the key registration data, and caches an AuthBean under the
 * Base64 key ID. saveCert later finds that bean by the key ID in an update request and attaches
 * the issued certificate. createAuthAssertion then uses the stored key, UVI and certificate to
 * sign transaction data and build a PKCS#7 block, so for one key the three calls must run in that
 * order.
 */
package com.gm.jolt.sampler;

import com.gm.jolt.sampler.bean.AuthBean;
import com.gm.jolt.sampler.sm.SM2PKCS10Utils;
import com.gm.jolt.sampler.sm.SM2PKCS7Utils;
import com.gm.jolt.sampler.sm.SM2Utils;
import com.gm.jolt.sampler.sm.SM3Utils;
import com.gm.jolt.sampler.sm.Sm2KeyPair;
import com.gm.jolt.sampler.util.CAUtil;
import com.gm.jolt.sampler.util.LRUCache;
import com.gm.jolt.sampler.util.UUIDGenerator;
import com.gm.uaf.client.UAFClientSchemaBuilder;
import com.gmrz.uaf.common.TLVTag;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.gmrz.uaf.protocol.v1.schema.AAID;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.ExtBean;
import com.gmrz.uaf.protocol.v1.schema.Extension;
import com.gmrz.uaf.protocol.v1.schema.FinalChallengeParams;
import com.gmrz.uaf.protocol.v1.schema.KeyID;
import com.gmrz.uaf.protocol.v1.schema.MatchCriteria;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.uaf.protocol.v1.schema.TLSData;
import com.gmrz.uaf.protocol.v1.schema.UpdateAuthRequest;
import com.gmrz.util.Convert;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Random;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Every member is static, so all callers share one authBeanHashMap, one isRSA switch and one log
 * timer.
 */
public class UAFCertService {
	// SM2证书的私钥
	private static byte[] Device_priv = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// RSA设备证书（DER编码）
	public static byte[] device_pub = { 0x30, (byte) 0x82, 0x03, (byte) 0x81, 0x30, (byte) 0x82, 0x02, 0x69, 0x02, 0x02,
			0x00, (byte) 0xd3, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01,
			0x01, 0x0b, 0x05, 0x00, 0x30, (byte) 0x81, (byte) 0x84, 0x31, 0x0b, 0x30, 0x09, 0x06, 0x03, 0x55, 0x04, 0x06,
			0x13, 0x02, 0x43, 0x4e, 0x31, 0x10, 0x30, 0x0e, 0x06, 0x03, 0x55, 0x04, 0x08, 0x13, 0x07, 0x42, 0x65, 0x69,
			0x6a, 0x69, 0x6e, 0x67, 0x31, 0x10, 0x30, 0x0e, 0x06, 0x03, 0x55, 0x04, 0x07, 0x13, 0x07, 0x42, 0x65, 0x69,
			0x6a, 0x69, 0x6e, 0x67, 0x31, 0x10, 0x30, 0x0e, 0x06, 0x03, 0x55, 0x04, 0x0a, 0x13, 0x07, 0x67, 0x6d, 0x72,
			0x7a, 0x2d, 0x62, 0x6a, 0x31, 0x0c, 0x30, 0x0a, 0x06, 0x03, 0x55, 0x04, 0x0b, 0x14, 0x03, 0x52, 0x26, 0x44,
			0x31, 0x10, 0x30, 0x0e, 0x06, 0x03, 0x55, 0x04, 0x03, 0x13, 0x07, 0x67, 0x6d, 0x72, 0x7a, 0x20, 0x43, 0x41,
			0x31, 0x1f, 0x30, 0x1d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09,
			0x01, 0x16, 0x10, 0x67, 0x6d, 0x72, 0x7a, 0x40, 0x67, 0x6d, 0x72, 0x7a, 0x2d, 0x62, 0x6a, 0x2e, 0x63, 0x6f,
			0x6d, 0x30, 0x1e, 0x17, 0x0d, 0x31, 0x39, 0x31, 0x30, 0x31, 0x38, 0x30, 0x37, 0x33, 0x33, 0x34, 0x39, 0x5a,
			0x17, 0x0d, 0x32, 0x39, 0x31, 0x30, 0x31, 0x35, 0x30, 0x37, 0x33, 0x33, 0x34, 0x39, 0x5a, 0x30, (byte) 0x81,
			(byte) 0x86, 0x31, 0x0b, 0x30, 0x09, 0x06, 0x03, 0x55, 0x04, 0x06, 0x13, 0x02, 0x43, 0x4e, 0x31, 0x10, 0x30,
			0x0e, 0x06, 0x03, 0x55, 0x04, 0x08, 0x13, 0x07, 0x42, 0x65, 0x69, 0x6a, 0x69, 0x6e, 0x67, 0x31, 0x10, 0x30,
			0x0e, 0x06, 0x03, 0x55, 0x04, 0x07, 0x13, 0x07, 0x42, 0x65, 0x69, 0x6a, 0x69, 0x6e, 0x67, 0x31, 0x0d, 0x30,
			0x0b, 0x06, 0x03, 0x55, 0x04, 0x0a, 0x13, 0x04, 0x67, 0x6d, 0x72, 0x7a, 0x31, 0x0c, 0x30, 0x0a, 0x06, 0x03,
			0x55, 0x04, 0x0b, 0x14, 0x03, 0x52, 0x26, 0x44, 0x31, 0x12, 0x30, 0x10, 0x06, 0x03, 0x55, 0x04, 0x03, 0x14,
			0x09, 0x31, 0x31, 0x31, 0x31, 0x23, 0x32, 0x32, 0x32, 0x32, 0x31, 0x22, 0x30, 0x20, 0x06, 0x09, 0x2a,
			(byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x01, 0x16, 0x13, 0x66, 0x69, 0x64, 0x6f, 0x6b,
			0x65, 0x79, 0x40, 0x67, 0x6d, 0x72, 0x7a, 0x2d, 0x62, 0x6a, 0x2e, 0x63, 0x6f, 0x6d, 0x30, (byte) 0x82, 0x01,
			0x22, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01,
			0x05, 0x00, 0x03, (byte) 0x82, 0x01, 0x0f, 0x00, 0x30, (byte) 0x82, 0x01, 0x0a, 0x02, (byte) 0x82, 0x01, 0x01,
			0x00, (byte) 0xb8, 0x1a, 0x73, (byte) 0xc2, 0x14, 0x50, 0x3a, 0x25, 0x28, (byte) 0xf7, 0x17, 0x31, 0x6b,
			(byte) 0x9f, 0x1a, (byte) 0xe9, (byte) 0xcc, 0x46, (byte) 0xcd, 0x56, 0x30, (byte) 0xb5, 0x5a, 0x2d, 0x1e,
			(byte) 0x93, 0x02, (byte) 0x9e, 0x56, (byte) 0x99, (byte) 0xb7, 0x04, (byte) 0x8c, (byte) 0xbc, (byte) 0xda,
			0x45, (byte) 0xf1, 0x49, 0x08, 0x44, (byte) 0xb5, 0x43, (byte) 0xfa, 0x7f, (byte) 0xe5, (byte) 0xd1, 0x3c,
			0x4a, 0x53, 0x6d, (byte) 0x9d, (byte) 0xcd, (byte) 0x95, 0x69, 0x73, (byte) 0xd4, 0x56, 0x3d, 0x46, 0x71,
			0x01, 0x36, 0x09, 0x3f, (byte) 0x9e, (byte) 0xfb, (byte) 0xd6, (byte) 0x95, 0x04, (byte) 0xc4, 0x7c, 0x22,
			0x5d, (byte) 0x82, 0x4c, 0x16, 0x6a, 0x06, (byte) 0x97, (byte) 0xa9, (byte) 0xfc, (byte) 0xee, (byte) 0xdc,
			(byte) 0xd9, 0x7d, (byte) 0xd3, 0x27, 0x76, (byte) 0xdc, (byte) 0x9f, (byte) 0xb4, 0x2d, 0x7f, 0x4d, 0x21,
			(byte) 0xfd, (byte) 0xba, (byte) 0xa6, 0x5c, (byte) 0x9a, 0x45, 0x48, (byte) 0x84, (byte) 0xb5, 0x2e, 0x12,
			(byte) 0xf2, (byte) 0xb3, 0x04, 0x33, (byte) 0xc0, 0x64, (byte) 0x81, (byte) 0x8f, 0x70, (byte) 0x8d,
			(byte) 0xc7, (byte) 0xa6, 0x39, 0x43, (byte) 0xda, (byte) 0xd6, (byte) 0xb0, 0x3c, (byte) 0xa1, 0x31, 0x1b,
			0x34, (byte) 0xe5, 0x07, (byte) 0xc0, (byte) 0xff, 0x76, 0x47, (byte) 0x98, (byte) 0xf4, (byte) 0xc3,
			(byte) 0xff, (byte) 0xae, (byte) 0x85, (byte) 0xcd, 0x56, 0x70, 0x0b, (byte) 0xe1, 0x56, (byte) 0xcf, 0x1a,
			(byte) 0x86, 0x47, (byte) 0xc1, 0x48, (byte) 0xe1, (byte) 0x87, 0x51, (byte) 0xb8, 0x49, 0x25, 0x5c, 0x23,
			(byte) 0xff, 0x35, (byte) 0xde, 0x1b, 0x46, (byte) 0x83, (byte) 0xf3, 0x2c, 0x10, 0x7b, (byte) 0x8a, 0x04,
			0x50, (byte) 0x9c, 0x39, (byte) 0xc3, (byte) 0xae, (byte) 0xe2, (byte) 0xfb, (byte) 0xc1, (byte) 0xfa,
			(byte) 0x92, 0x0b, (byte) 0x8d, (byte) 0xf1, (byte) 0x87, 0x74, 0x2a, (byte) 0xa7, (byte) 0xb2, 0x2f,
			(byte) 0xb3, (byte) 0xab, 0x46, 0x77, 0x1c, 0x33, 0x0a, 0x1b, (byte) 0xeb, 0x3b, (byte) 0xc4, (byte) 0xec,
			0x52, (byte) 0xff, (byte) 0xc8, 0x3a, (byte) 0x8c, (byte) 0xe4, (byte) 0xac, (byte) 0xf4, (byte) 0xcd, 0x71,
			(byte) 0xdd, 0x52, 0x79, (byte) 0xe8, 0x0a, 0x0c, 0x7a, 0x05, (byte) 0xf1, 0x01, (byte) 0xe7, 0x71, 0x3c,
			(byte) 0x9e, 0x5e, 0x46, 0x6d, (byte) 0xf0, 0x06, 0x4c, (byte) 0xa4, 0x55, 0x0d, 0x2b, (byte) 0xf4, 0x5c,
			0x62, 0x4e, (byte) 0x84, 0x09, 0x6a, (byte) 0xbc, 0x1e, (byte) 0xf7, 0x28, (byte) 0xf3, 0x34, (byte) 0xfe,
			(byte) 0xba, 0x06, 0x4f, (byte) 0xb2, (byte) 0xd3, 0x02, 0x03, 0x01, 0x00, 0x01, 0x30, 0x0d, 0x06, 0x09,
			0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00, 0x03, (byte) 0x82,
			0x01, 0x01, 0x00, 0x1a, (byte) 0xbd, (byte) 0xa1, (byte) 0xf5, 0x0b, (byte) 0xc7, (byte) 0xbe, (byte) 0x9a,
			(byte) 0x81, 0x1c, (byte) 0xea, 0x68, (byte) 0xe3, 0x0a, (byte) 0xf3, (byte) 0xc0, (byte) 0x89, (byte) 0x87,
			0x4a, 0x49, 0x78, 0x00, 0x72, (byte) 0x92, (byte) 0x94, 0x08, 0x78, (byte) 0xce, 0x74, (byte) 0xc9, 0x4b,
			0x5c, 0x40, (byte) 0xf2, 0x68, (byte) 0xfa, (byte) 0x9d, 0x13, 0x7b, (byte) 0x9c, (byte) 0xc3, (byte) 0xc8,
			(byte) 0x81, 0x4a, 0x77, 0x16, 0x2c, (byte) 0xc5, (byte) 0x8a, 0x1c, (byte) 0xea, (byte) 0xa6, 0x54,
			(byte) 0xcd, (byte) 0x87, (byte) 0xd7, (byte) 0xe6, (byte) 0x93, 0x05, (byte) 0x82, 0x60, (byte) 0xa5, 0x03,
			(byte) 0xbe, 0x49, 0x33, 0x04, 0x07, (byte) 0x9e, 0x18, 0x5c, (byte) 0xb5, 0x0f, 0x0c, (byte) 0xf3, 0x1b,
			0x1c, 0x0c, 0x02, 0x1e, 0x42, (byte) 0xb4, 0x49, (byte) 0xac, (byte) 0x92, 0x2e, 0x34, (byte) 0xa4, 0x08,
			(byte) 0xaa, (byte) 0xdf, 0x0f, 0x1e, (byte) 0x9c, 0x3f, 0x7f, 0x30, (byte) 0xd8, (byte) 0xd1, (byte) 0xb0,
			0x01, (byte) 0x90, (byte) 0x96, (byte) 0xc6, 0x65, (byte) 0xa5, 0x72, 0x3f, 0x07, (byte) 0xba, (byte) 0xbb,
			0x46, (byte) 0x8d, (byte) 0x9a, (byte) 0xc0, 0x37, 0x01, 0x2f, (byte) 0xb5, 0x19, (byte) 0x95, 0x78, 0x48,
			(byte) 0xb6, (byte) 0xe4, 0x22, 0x6d, 0x0c, (byte) 0x8d, (byte) 0xf2, (byte) 0xdb, (byte) 0xbb, 0x1e, 0x60,
			0x1b, (byte) 0xd9, 0x35, 0x25, (byte) 0x92, (byte) 0x80, (byte) 0x86, 0x7a, 0x45, (byte) 0xcc, (byte) 0xe1,
			0x75, 0x3d, (byte) 0xa2, 0x02, (byte) 0xf6, 0x00, 0x6b, (byte) 0xb0, 0x02, (byte) 0xa3, (byte) 0x80, (byte) 0x86,
			0x3a, 0x4c, (byte) 0x95, 0x38, (byte) 0xe0, 0x42, 0x30, (byte) 0xa1, (byte) 0x8e, (byte) 0x8a, (byte) 0x82, 0x42, 0x1d,
			0x0b, 0x38, (byte) 0xea, 0x10, 0x6e, (byte) 0xa6, 0x7f, (byte) 0xe4, 0x7d, 0x7a, (byte) 0x99, (byte) 0xeb, (byte) 0xe8,
			(byte) 0xef, 0x21, 0x5d, 0x75, 0x4e, 0x60, 0x4a, 0x21, (byte) 0xe9, (byte) 0xd7, 0x71, (byte) 0xc1, 0x56, (byte) 0xb9,
			(byte) 0xdf, (byte) 0x9d, (byte) 0xe0, (byte) 0x80, (byte) 0x98, (byte) 0x9c, (byte) 0xe4, (byte) 0xbe, (byte) 0xbe, 0x21,
			(byte) 0x86, 0x3a, (byte) 0x91, 0x78, 0x3c, 0x33, (byte) 0x84, 0x31, (byte) 0xe0, 0x14, 0x5a, 0x26, (byte) 0xc1, 0x0c,
			(byte) 0xce, 0x27, (byte) 0x9f, (byte) 0xd7, 0x39, (byte) 0xd4, 0x2b, (byte) 0xe0, 0x1e, 0x4b, (byte) 0xd8, 0x53, 0x22,
			0x6a, 0x28, (byte) 0xaf, (byte) 0x92, 0x5e, 0x12, (byte) 0xa9, 0x2b, 0x52, 0x65, 0x7e, (byte) 0xb7, (byte) 0xa0, (byte) 0xe2,
			(byte) 0xf8, (byte) 0xbe, (byte) 0xfb, (byte) 0xc6, 0x2a, 0x14, (byte) 0x84, 0x0a };

	/**
	 * Capacity handed to the shared bean cache when the class loads; main puts far more entries
	 * than this into it.
	 */
	public static final int DEFAULT_CACHE_LIMIT = 2000;
	/**
	 * Time in milliseconds of the last cache-size log line written by saveCert; it is read and
	 * written only under the class lock. Because it starts at 0, the first flagged call always
	 * logs.
	 */
	private static long startTime = 0L;
	/**
	 * Holds AuthBean entries keyed by the Base64 form of the 32-byte key ID. createRegAssertion
	 * fills it, saveCert adds the certificate, and createAuthAssertion reads the key material back
	 * out.
	 */
	private static final LRUCache<String, AuthBean> authBeanHashMap = new LRUCache<String, AuthBean>(DEFAULT_CACHE_LIMIT);

	/**
	 * Read several times inside each build method, so it must not change during a call. It must
	 * also stay the same between registering a key and authenticating with it, because the stored
	 * private key is PKCS#8-encoded for RSA and raw bytes for SM2.
	 */
	public static boolean isRSA = false;

	/**
	 * 创建注册Assertion
	 * 
	 * @param uafRequest
	 */
	public static String createRegAssertion(String uafRequest) {
		// The facet ID comes from the configuration key and is passed on unchanged; it also serves
		// as the fallback application ID.
		String facetID = ConfigUtil.getConfig("uaf.test.facet.id");
		return createRegAssertion(uafRequest, facetID);
	}

	/**
	 * Returns the registration response JSON with one UAFV1TLV assertion added, or null if any
	 * step throws. The assertion holds key registration data, the device certificate, a PKCS#10
	 * request and a signature over the registration data.
	 */
	public static String createRegAssertion(String uafRequest, String facetID) {

		try {

			// The request text is a JSON array of registration requests; only its first element is
			// answered.
			Gson gson = UAFClientSchemaBuilder.getTestClientGson();
			List<RegistrationRequest> requests = gson.fromJson(new StringReader(uafRequest),
					new TypeToken<List<RegistrationRequest>>() {
					}.getType());
			RegistrationRequest regRequest = requests.get(0);
			RegistrationResponse regResponse = new RegistrationResponse();
			regResponse.setOperationHeader(regRequest.getHeader());

			// 获取cert扩展中的dn字段
			List<Extension> exts = regRequest.getHeader().getExtensions();
			String dn = null;
			for (Extension extension : exts) {
				if ("cert".equals(extension.getId())) {
					String data = extension.getData();
					String dataStr = new String(Convert.fromBase64(data));
					JsonObject dataJson = new JsonParser().parse(dataStr).getAsJsonObject();
					String dnBase64 = dataJson.get("dn").getAsString();
					dn = new String(Convert.fromBase64(dnBase64));
				}

			}

			// An application ID that is missing or empty in the header is replaced by the facet
			// ID, so the final challenge always names an application.
			String appId = regResponse.getOperationHeader().getApplicationID();
			if (null == appId || "".equals(appId)) {
				appId = facetID;
			}
			// TLSData is an empty object here. The response is serialized right after this step,
			// before any assertions exist; they are added later to the parsed JSON tree.
			FinalChallengeParams finalChallengeParams = new FinalChallengeParams().withApplicationID(appId)
					.withFacetID(facetID).withServerChallenge(regRequest.getChallenge()).withTLSData(new TLSData());
			regResponse.setFinalChallengeParams(finalChallengeParams);
			String regResponseJson = gson.toJson(regResponse);

			// The AAID is taken from the first AAID of the first match criteria in the first
			// accepted set. In RSA mode it is replaced by a fixed value, and that replacement is
			// also what gets cached.
			String aaid = regRequest.getPolicy().getAccepted().get(0).get(0).getAAID().get(0).format();
			if (isRSA) {
				aaid = "AAAA#BBBB";
			}
			// One SecureRandom instance supplies both the 32-byte key ID and the 32-byte UVI. Both
			// are stored in the bean so that authentication can repeat them.
			Random random = new SecureRandom();
			byte[] keyidByte = new byte[32];
			random.nextBytes(keyidByte);
			// Each field is built as its own anonymous TLVType2 holding one segment, and only its
			// encoded bytes are kept so they can be joined in a fixed order later.
			TLVType2 keyidTag = new TLVType2() {
			};
			keyidTag.addTLVSegment((short) 0x5506, keyidByte);
			byte[] keyidTagBytes = keyidTag.getTLVBytes();

			// The final challenge hash is taken over the UTF-8 bytes of the Base64 FCP text, not
			// over decoded JSON. It uses SHA-256 or SM3 to match the key type.
			byte[] b = Convert.toUtf8(regResponse.getFCPBase64());
			byte[] fcpHashActual = null;
			if (isRSA) {
				fcpHashActual = Util.getSHA256(b);
			} else {
				fcpHashActual = SM3Utils.doSM3Hash(b);
			}
			TLVType2 finalChallengeTag = new TLVType2() {
			};
			finalChallengeTag.addTLVSegment((short) 0x5203, fcpHashActual);
			byte[] finalChallengeTagBytes = finalChallengeTag.getTLVBytes();

			byte[] uviByte = new byte[32];
			random.nextBytes(uviByte);
			TLVType2 uviTag = new TLVType2() {
			};
			uviTag.addTLVSegment((short) 0x5215, uviByte);
			byte[] uviTagBytes = uviTag.getTLVBytes();

			TLVType2 counterTag = new TLVType2() {
			};
			// The registration counter is always 0; createAuthAssertion always sends 1.
			counterTag.addTLVSegment((short) 0x5505,
					Util.intToByteArray(0));
			byte[] counterTagBytes = counterTag.getTLVBytes();

			TLVType2 aaidTag = new TLVType2() {
			};
			// String.getBytes uses the platform default charset, which is enough for an ASCII
			// AAID.
			aaidTag.addTLVSegment((short) 0x520b, aaid.getBytes());
			byte[] aaidTagBytes = aaidTag.getTLVBytes();

			byte[] pubkeyBytes = null;
			byte[] javapubkeyBytes = null;
			byte[] prikeyBytes = null;
			byte[] p10Bytes = null;
			byte[] deviceCertBytes = null;
			// RSA branch: the public key field is the unsigned modulus followed by the exponent
			// bytes. BigInteger.toByteArray adds a leading sign byte when the top bit is set. For
			// example, a 2048-bit modulus then gives 257 bytes, one is dropped to leave 256, and
			// with exponent 65537 (3 bytes) the field is 259 bytes. A 256-byte modulus is copied
			// unchanged.
			if (isRSA) {
				java.security.KeyPair keyPair = CAUtil.getRSAKey();
				java.security.PublicKey publicKey = keyPair.getPublic();

				RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
				byte[] nBytes = rsaPublicKey.getModulus().toByteArray();
				byte[] eBytes = rsaPublicKey.getPublicExponent().toByteArray();
				byte[] bytes = null;
				int n = 0;
				// 去掉模数的符号字节，拼接模数与公钥指数
				if (nBytes.length == 257) {
					n = nBytes.length - 1;
					bytes = new byte[nBytes.length - 1 + eBytes.length];
					System.arraycopy(nBytes, 1, bytes, 0, nBytes.length - 1);
				} else {
					n = nBytes.length;
					bytes = new byte[nBytes.length + eBytes.length];
					System.arraycopy(nBytes, 0, bytes, 0, nBytes.length);
				}
				System.arraycopy(eBytes, 0, bytes, n, eBytes.length);
				pubkeyBytes = bytes;
				javapubkeyBytes = publicKey.getEncoded();
				// Key.getEncoded on a private key gives PKCS#8, which is what CAUtil.getPrivateKey
				// decodes again in createAuthAssertion.
				prikeyBytes = keyPair.getPrivate().getEncoded();
				PKCS10CertificationRequest request = CAUtil.createRSAP10(dn, keyPair);
				p10Bytes = request.getEncoded();
				// In RSA mode the attestation certificate sent is the embedded DER array
				// device_pub.
				deviceCertBytes = device_pub;

			} else {

				// SM2 branch: the raw public and private key bytes from the generated pair are
				// used directly. The device certificate comes from the embedded Base64 text.
				Sm2KeyPair keyPair = SM2Utils.generateKeyPair();
				pubkeyBytes = keyPair.getPubKey();
				javapubkeyBytes = pubkeyBytes;
				prikeyBytes = keyPair.getPriKey();
				PKCS10CertificationRequest request = SM2PKCS10Utils.createSM2P10(dn, keyPair);
				p10Bytes = request.getEncoded();
				deviceCertBytes = Convert.fromBase64(
						"MIIBvzCCAVugAwIBAgIEzMzMzTAUBggqgRzPVQGDdQYIKoEcz1UBg3UwQTELMAkGA1UEBhMCQ04xDzANBgNVBAoTBkxFTk9WTzEPMA0GA1UEAxMGUk9PVENBMRAwDgYDVQQHEwdCRUlKSU5HMB4XDTE3MDYxMjExMjUxMFoXDTIwMDYxMTExMjUxMFowPzELMAkGA1UEBhMCQ04xDzANBgNVBAoTBkxFTk9WTzENMAsGA1UEAxMEdGVzdDEQMA4GA1UEBxMHQkVJSklORzBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABAx_2Iy2mTW6ljgRw4XQl4A1PoGOvhgQeL75nuTW9JQQ_TYQuvOtGuj57lzCvptgtp4x7dfi1Uba0o09zVb4SOCjOTA3MAkGA1UdEwQCMAAwCwYDVR0PBAQDAgPoMB0GA1UdDgQWBBRzdg11yRWsEdvQXZFMr8Q1fvwfKjAUBggqgRzPVQGDdQYIKoEcz1UBg3UDSAAwRQIhAI6lEF1Fo93B6NEHy7rsM-gqXXjBzwcl4MH0XZbWVKjYAiBuJrrkAoDoyYS6TyXhJ9hsWKy9gE-CsksxdZnxipvQ9w");

			}

			TLVType2 pubkeyTag = new TLVType2() {
			};
			pubkeyTag.addTLVSegment((short) 0x5217, pubkeyBytes);
			byte[] pubkeyTagBytes = pubkeyTag.getTLVBytes();

			TLVType2 codeTag = new TLVType2() {
			};
			// The code field carries a fixed value decoded from Base64.
			codeTag.addTLVSegment((short) 0x520d, Convert.fromBase64("MDAwMA=="));
			byte[] codeTagBytes = codeTag.getTLVBytes();

			// The buffer is sized to the exact sum of the seven encoded fields, so array() returns
			// exactly the joined bytes. Byte order has no effect on put(byte[]). The put order
			// fixes the layout of the signed data, and a verifier depends on it.
			int length = keyidTagBytes.length + finalChallengeTagBytes.length + uviTagBytes.length
					+ counterTagBytes.length + aaidTagBytes.length + pubkeyTagBytes.length + codeTagBytes.length;
			ByteBuffer krdbuffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
			krdbuffer.put(keyidTagBytes).put(finalChallengeTagBytes).put(uviTagBytes).put(counterTagBytes)
					.put(aaidTagBytes).put(pubkeyTagBytes).put(codeTagBytes);

			TLVType2 krdTag = new TLVType2() {
			};
			// The joined fields are wrapped once more under tag 0x5502. The signature below is
			// computed over this wrapped form, tag header included.
			krdTag.addTLVSegment((short) 0x5502, krdbuffer.array());
			byte[] krdTagBytes = krdTag.getTLVBytes();

			TLVType2 devieceCertTag = new TLVType2() {
			};
			devieceCertTag.addTLVSegment((short) 0x5504, deviceCertBytes);
			byte[] devieceCertTagBytes = devieceCertTag.getTLVBytes();

			SM2PKCS10Utils.P10Info p10Info = new SM2PKCS10Utils.P10Info();

			TLVType2 p10Tag = new TLVType2() {
			};
			// The PKCS#10 request travels in the assertion next to the device certificate, so an
			// issuer can sign the new key.
			p10Tag.addTLVSegment((short) 0x5501, p10Bytes);
			byte[] p10TagBytes = p10Tag.getTLVBytes();

			// 签名
			byte[] signBytes = null;
			// RSA signing: the embedded PKCS#8 key signs the wrapped registration data. The
			// signature is then checked against the public key of device_pub and the result is
			// printed. Security.addProvider does nothing when the provider is already installed,
			// so repeated calls are harmless.
			if (isRSA) {
				Security.addProvider(new BouncyCastleProvider());

				byte[] devicePrivateKey = Convert.fromHex(
						"30820238020100300D06092A864886F70D0101010500048202223082021E0201000282010100B81A73C214503A2528F717316B9F1AE9CC46CD5630B55A2D1E93029E5699B7048CBCDA45F1490844B543FA7FE5D13C4A536D9DCD956973D4563D46710136093F9EFBD69504C47C225D824C166A0697A9FCEEDCD97DD32776DC9FB42D7F4D21FDBAA65C9A454884B52E12F2B30433C064818F708DC7A63943DAD6B03CA1311B34E507C0FF764798F4C3FFAE85CD56700BE156CF1A8647C148E18751B849255C23FF35DE1B4683F32C107B8A04509C39C3AEE2FBC1FA920B8DF187742AA7B22FB3AB46771C330A1BEB3BC4EC52FFC83A8CE4ACF4CD71DD5279E80A0C7A05F101E7713C9E5E466DF0064CA4550D2BF45C624E84096ABC1EF728F334FEBA064FB2D3020100028201004A7CC96138FECCC7C42F54FEF5E045EF5A6B3B21284BF7D4518E817CB6E5329B70A5E85A6C297462F8442CD21A95F1A2D0E684F66D01619003E47EDFB1F1BF0432BB0A32F8DED6AAC0D2BB1E467FAC5566B4EE3E411E71D531A69C2BDC59C4EAF7DDDF91BB7E7FD31E752425320A0E499BF201441C07311C372AADDB9A0C5848F9F0B882AEFB962618ACF8D69D8F34B928F3FB8306C4A126722D69C79CAC600ECB17A581CE214B1C9F40AC714786492ECB6EA0427B99510620496FB730E9E3D3D2CACB716F4262BE505329E4128B27B035D5BCC2BF0693B9A9B4C23A107CAB27AD8E721BF498A1DF2ED1A0FBEA75F20FB4F9EA965A4FAD10CECD7CFED545C9C1020100020100020100020100020100");
				signBytes = CAUtil.sign(krdTagBytes, CAUtil.getPrivateKey(devicePrivateKey));

				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate cert = cf.generateCertificate(new ByteArrayInputStream(device_pub));

				boolean f = CAUtil.verify(krdTagBytes, cert.getPublicKey(), signBytes);
				System.out.println("f:" + f);
			} else {

				// SM2 signing uses a 32-byte copy of Device_priv and the library's default SM2
				// user ID over the wrapped registration data.
				byte[] privateKey = new byte[32];

				System.arraycopy(Device_priv, 0, privateKey, 0, 32);

				signBytes = SM2Utils.signRaw(SM2Utils.DEFAULT_USERID, privateKey, krdTagBytes);
			}

			TLVType2 signatureTag = new TLVType2() {
			};
			signatureTag.addTLVSegment((short) 0x5503, signBytes);
			byte[] signatureTagBytes = signatureTag.getTLVBytes();

			// The assertion body is the registration data, device certificate, PKCS#10 request and
			// signature, in that order, wrapped under 0x3E01. It is then Base64-encoded into the
			// single-element assertions array.
			int assertionLength = krdTagBytes.length + devieceCertTagBytes.length + p10TagBytes.length
					+ signatureTagBytes.length;
			ByteBuffer assertionbuffer = ByteBuffer.allocate(assertionLength).order(ByteOrder.LITTLE_ENDIAN);
			assertionbuffer.put(krdTagBytes).put(devieceCertTagBytes).put(p10TagBytes).put(signatureTagBytes);

			TLVType2 assertionTag = new TLVType2() {
			};
			assertionTag.addTLVSegment((short) 0x3E01, assertionbuffer.array());
			byte[] assertionTagBytes = assertionTag.getTLVBytes();
			String assertions = "[{\"assertion\":\"" + Convert.toBase64(assertionTagBytes)
					+ "\",\"assertionScheme\":\"UAFV1TLV\"}]";
			JsonParser uafParser = new JsonParser();
			// The pre-serialized response is parsed back into a tree so the assertions array can
			// be attached without changing the response classes.
			JsonObject uafResponseJson = uafParser.parse(regResponseJson).getAsJsonObject();
			JsonParser registrationParser = new JsonParser();
			JsonArray assertionsJson = registrationParser.parse(assertions).getAsJsonArray();
			uafResponseJson.add("assertions", assertionsJson);

			// The bean stores everything the authentication step needs, all as Base64: the AAID,
			// key ID, private key, the same public key bytes placed in the assertion, and the UVI.
			// The certificate is filled in later by saveCert.
			AuthBean authBean = new AuthBean();
			authBean.setAaid(aaid);
			authBean.setKeyId(Convert.toBase64(keyidByte));
			authBean.setPrivateKey(Convert.toBase64(prikeyBytes));

			authBean.setPublicKey(Convert.toBase64(pubkeyBytes));
			authBean.setUvi(Convert.toBase64(uviByte));
			// The cache key is the Base64 of the raw key ID. saveCert and createAuthAssertion
			// rebuild the same string from the KeyID bytes the server echoes back.
			authBeanHashMap.put(authBean.getKeyId(), authBean);
			return uafResponseJson.toString();

		} catch (Exception e) {
			// Any failure, from parsing to signing, is printed and turned into a null return
			// instead of an exception.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Attaches the issued certificate to a cached bean and returns that bean as JSON. The first
	 * and last characters are cut off because the request comes as a one-element JSON array, for
	 * example "[{...}]" becomes "{...}". The key ID is Base64 of the first KeyID in the first
	 * criteria of the first accepted set.
	 */
	public static String saveCert(String uafRequest, String flag) throws Exception {
		uafRequest = uafRequest.substring(1, uafRequest.length() - 1);
		Gson gson = UAFSchemaBuilder.getBuilder().create();
		UpdateAuthRequest regRequest = gson.fromJson(uafRequest, UpdateAuthRequest.class);
		String keyId = Convert.toBase64(
				regRequest.getPolicy().getAccepted().get(0).get(0).getKeyIDList().get(0).getId());
		List<Extension> extensions = regRequest.getOperationHeader().getExtensions();
		String cert = null;
		// The "cert" extension data is Base64 of a JSON ExtBean whose certPem is stored unchanged.
		// createAuthAssertion later decodes that value as Base64 DER. If several extensions match,
		// the last one wins.
		for (Extension extension : extensions) {
			if ("cert".equals(extension.getId())) {
				String data = extension.getData();

				String strJson = new String(Convert.fromBase64(data));
				ExtBean extBean = gson.fromJson(strJson, ExtBean.class);
				cert = extBean.getCertPem();
			}
		}

		AuthBean authBean = authBeanHashMap.get(keyId);
		authBean.setCert(cert);
		// The updated bean is put back under the same key ID that createRegAssertion used.
		authBeanHashMap.put(keyId, authBean);
		String str = gson.toJson(authBean);
		// With flag "1", the cache size is logged at most once every 180,000 ms (3 minutes). For
		// example, with startTime at 0 the first call logs, and a call 60 s later is skipped. The
		// size is read before the lock, so the logged number can be slightly stale.
		if ("1".equals(flag)) {
			int num = authBeanHashMap.size();
			long now = System.currentTimeMillis();
			synchronized (UAFCertService.class) {
				if ((now - startTime) > 3 * 60 * 1000) {
					startTime = now;
					System.out.println("authBeanHashMap size:" + num);
				}
			}
		}
		return str;
	}

	public static String createAuthAssertion(String uafRequest) throws Exception {
		String facetID = ConfigUtil.getConfig("uaf.test.facet.id");
		return createAuthAssertion(uafRequest, facetID);
	}

	/**
	 * Builds the authentication response JSON with one UAFV1TLV assertion. It signs hashes of the
	 * challenge and the transaction content with the key cached at registration and adds a PKCS#7
	 * block over the raw transaction data. Errors are thrown, not swallowed.
	 */
	public static String createAuthAssertion(String uafRequest, String facetID) throws Exception {
		Gson gson = UAFClientSchemaBuilder.getTestClientGson();
		List<AuthenticationRequest> requests = gson.fromJson(new StringReader(uafRequest),
				new TypeToken<List<AuthenticationRequest>>() {
				}.getType());
		AuthenticationRequest authRequest = requests.get(0);
		AuthenticationResponse authResponse = new AuthenticationResponse();
		authResponse.setOperationHeader(authRequest.getOperationHeader());

		// The application ID falls back to the facet ID exactly as in registration, so the
		// challenge hash is computed the same way.
		String appId = authResponse.getOperationHeader().getApplicationID();
		if (null == appId || "".equals(appId)) {
			appId = facetID;
		}
		FinalChallengeParams finalChallengeParams = new FinalChallengeParams().withApplicationID(appId)
				.withFacetID(facetID).withServerChallenge(authRequest.getServerChallenge()).withTLSData(new TLSData());
		authResponse.setFinalChallengeParams(finalChallengeParams);

		String authResponseJson = gson.toJson(authResponse);
		// The AAID placed in the signed data comes from this request's policy, not from the cached
		// bean.
		String aaid = authRequest.getPolicy().getAccepted().get(0).get(0).getAAID().get(0).format();

		// 获取cert字段
		String trancBase64 = null;
		// The transaction data is the "p7data" field of the JSON carried Base64-encoded in the
		// "cert" extension; the last such extension wins.
		List<Extension> exts = authRequest.getOperationHeader().getExtensions();

		for (Extension extension : exts) {
			if ("cert".equals(extension.getId())) {
				String data = extension.getData();
				String dataStr = new String(Convert.fromBase64(data));
				JsonObject dataJson = new JsonParser().parse(dataStr).getAsJsonObject();
				trancBase64 = dataJson.get("p7data").getAsString();
			}

		}

		byte[] b = Convert.toUtf8(authResponse.getFCPBase64());
		byte[] transcationcontentHashTagHash = null;
		byte[] fcpHashActual = null;
		if (isRSA) {
			// Two hashes with the same algorithm: one over the decoded transaction TLV as a whole,
			// and one over the UTF-8 bytes of the Base64 FCP.
			transcationcontentHashTagHash = Util.getSHA256(Convert.fromBase64(trancBase64));
			fcpHashActual = Util.getSHA256(b);
		} else {
			transcationcontentHashTagHash = SM3Utils.doSM3Hash(Convert.fromBase64(trancBase64));
			fcpHashActual = SM3Utils.doSM3Hash(b);
		}
		TLVType2 transcationcontentHashTag = new TLVType2() {
		};
		transcationcontentHashTag.addTLVSegment((short) 0x5212, transcationcontentHashTagHash);
		byte[] transcationcontentHashTagBytes = transcationcontentHashTag.getTLVBytes();

		TLVType2 finalchallengeTag = new TLVType2() {
		};
		finalchallengeTag.addTLVSegment((short) 0x5203, fcpHashActual);
		byte[] finalchallengeTagBytes = finalchallengeTag.getTLVBytes();

		TLVType2 counterTag = new TLVType2() {
		};
		// The authentication counter is always 1.
		counterTag.addTLVSegment((short) 0x5505,
				Util.intToByteArray(1));
		byte[] counterTagBytes = counterTag.getTLVBytes();

		AuthBean authBean = null;
		// Each accepted set is checked in order, using the first KeyID of its first criteria, and
		// the first one found in the cache is used. Only the bean's key, UVI and certificate are
		// taken from registration.
		for (List<MatchCriteria> maList : authRequest.getPolicy().getAccepted()) {
			byte[] keyidByte = maList.get(0).getKeyIDList().get(0).getId();
			authBean = authBeanHashMap.get(Convert.toBase64(keyidByte));
			if (null != authBean) {
				break;
			}

		}

		TLVType2 keyIDTag = new TLVType2() {
		};
		keyIDTag.addTLVSegment((short) 0x5506, Convert.fromBase64(authBean.getKeyId()));
		byte[] keyIDTagBytes = keyIDTag.getTLVBytes();

		TLVType2 uviTag = new TLVType2() {
		};
		// Reusing the registration UVI lets the server match this assertion to the same user
		// verification.
		uviTag.addTLVSegment((short) 0x5215, Convert.fromBase64(authBean.getUvi()));
		byte[] uviTagBytes = uviTag.getTLVBytes();

		TLVType2 aaIDTag = new TLVType2() {
		};
		aaIDTag.addTLVSegment((short) 0x520b, aaid.getBytes());
		byte[] aaIDTagBytes = aaIDTag.getTLVBytes();

		byte[] certAuthTradeBase = null; // 交易
		byte[] certAuthTradeIshow = null; // 是否展示
		byte[] certAuthTradeShowdata = null;
		// The decoded transaction data is one outer TLV read with TLVTag. Its value is walked by
		// hand as 2-byte tag, 2-byte little-endian length and value. For example, the bytes 02 8a
		// 10 00 give tag 0x8a02 with a 16-byte value. Unknown tags are skipped, and a repeated tag
		// overwrites the earlier value.
		ByteBuffer buffer = ByteBuffer.wrap(Convert.fromBase64(trancBase64)).order(ByteOrder.LITTLE_ENDIAN);
		TLVTag p7DataTag = new TLVTag(TLVTag.readTag(buffer));
		byte[] p7DataBytes = p7DataTag.parseByteArray(buffer);
		ByteBuffer resBuffer = ByteBuffer.wrap(p7DataBytes).order(ByteOrder.LITTLE_ENDIAN);
		while (resBuffer.hasRemaining()) {

			byte[] tagByte = new byte[2];
			resBuffer.get(tagByte);
			int tag = byteArrayToInt(tagByte);
			byte[] lenByte = new byte[2];
			resBuffer.get(lenByte);
			int len = byteArrayToInt(lenByte);
			byte[] val = new byte[len];
			resBuffer.get(val);

			switch (tag) {
			case 0x8a02:
				certAuthTradeBase = val;
				break;
			case 0x8a03:
				certAuthTradeIshow = val;
				break;

			case 0x8a04:
				certAuthTradeShowdata = val;
				break;
			default:
				break;
			}
		}

		// The display flag is signed as is under 0x8a03. The display data is signed only as its
		// hash under 0x8a14.
		TLVType2 certAuthTradeIshowTag = new TLVType2() {
		};

		certAuthTradeIshowTag.addTLVSegment((short) 0x8a03, certAuthTradeIshow);
		byte[] certAuthTradeIshowTagBytes = certAuthTradeIshowTag.getTLVBytes();

		byte[] certAuthTradeShowdataTagHash = null;

		if (isRSA) {
			certAuthTradeShowdataTagHash = Util.getSHA256(certAuthTradeShowdata);
		} else {
			certAuthTradeShowdataTagHash = SM3Utils.doSM3Hash(certAuthTradeShowdata);
		}

		TLVType2 certAuthTradeShowdataTag = new TLVType2() {
		};
		certAuthTradeShowdataTag.addTLVSegment((short) 0x8a14, certAuthTradeShowdataTagHash);
		byte[] certAuthTradeShowdataTagBytes = certAuthTradeShowdataTag.getTLVBytes();

		// The signed data joins eight fields in this fixed order inside tag 0x5507, and the
		// signature covers the wrapped bytes. The server must rebuild the same order to verify it.
		int length = transcationcontentHashTagBytes.length + finalchallengeTagBytes.length + counterTagBytes.length
				+ keyIDTagBytes.length + uviTagBytes.length + aaIDTagBytes.length
				+ certAuthTradeIshowTagBytes.length + certAuthTradeShowdataTagBytes.length;
		ByteBuffer signDataBuffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);

		signDataBuffer.put(transcationcontentHashTagBytes).put(finalchallengeTagBytes).put(counterTagBytes)
				.put(keyIDTagBytes).put(uviTagBytes).put(aaIDTagBytes).put(certAuthTradeIshowTagBytes)
				.put(certAuthTradeShowdataTagBytes);

		TLVType2 signDataTag = new TLVType2() {
		};
		signDataTag.addTLVSegment((short) 0x5507, signDataBuffer.array());
		byte[] signDataTagBytes = signDataTag.getTLVBytes();

		// 签名
		byte[] signature = null;
		byte[] p7Bytes = null;
		// RSA signing: the stored PKCS#8 key signs the wrapped data. The PKCS#7 block is built
		// over the raw transaction base using the certificate saved by saveCert, then checked, and
		// the result is printed.
		if (isRSA) {
			byte[] signedKRDBytesP1 = new byte[51];
			Util.getRsaPkcs1PaddingDta(Util.getSHA256(signDataTagBytes), signedKRDBytesP1, (byte) 1);
			System.out.println("hash:" + Convert.toBase64(signedKRDBytesP1));
			System.out.println("pub:" + authBean.getPublicKey());

			signature = CAUtil.sign(signDataTagBytes,
						CAUtil.getPrivateKey(Convert.fromBase64(authBean.getPrivateKey())));
			System.out.println("signaturehash:"+Convert.toBase64(signature));
			// 签名块
				p7Bytes = CAUtil.generateSignatureBlock(CAUtil.getCertFromByte(Convert.fromBase64(authBean.getCert())), 
					CAUtil.getPrivateKey(Convert.fromBase64(authBean.getPrivateKey())), 
					certAuthTradeBase);

			boolean p7f = CAUtil.verifyRSAP7(p7Bytes);
			System.out.println("p7f:" + p7f);

		} else {

			// SM2 signing uses the raw stored private key and the default user ID. The key pair is
			// rebuilt from the stored Base64 keys, so the PKCS#7 signer matches the key registered
			// earlier, and the block is DER-encoded.
			signature = SM2Utils.signRaw(SM2Utils.DEFAULT_USERID, Convert.fromBase64(authBean.getPrivateKey()),
					signDataTagBytes);

			// 签名块
			Sm2KeyPair keyPair = new Sm2KeyPair(Convert.fromBase64(authBean.getPrivateKey()),
					Convert.fromBase64(authBean.getPublicKey()));

			CMSSignedData p7 = SM2PKCS7Utils.createSM2P7(null, getCert(authBean.getCert()),
					keyPair, certAuthTradeBase);
			p7Bytes = p7.toASN1Structure().getEncoded("DER");
		}

		// The signature goes under 0x5303 and the PKCS#7 block under 0x5210. Together with the
		// signed data they form the 0x3E02 assertion, which is Base64-encoded into the response
		// like the registration assertion.
		TLVType2 signatureTag = new TLVType2() {
		};
		signatureTag.addTLVSegment((short) 0x5303, signature);
		byte[] signatureTagBytes = signatureTag.getTLVBytes();

		TLVType2 p7Tag = new TLVType2() {
		};
		p7Tag.addTLVSegment((short) 0x5210, p7Bytes);
		byte[] p7TagBytes = p7Tag.getTLVBytes();

		int assertionLength = signDataTagBytes.length + signatureTagBytes.length + p7TagBytes.length;
		ByteBuffer assertionbuffer = ByteBuffer.allocate(assertionLength).order(ByteOrder.LITTLE_ENDIAN);
		assertionbuffer.put(signDataTagBytes).put(signatureTagBytes).put(p7TagBytes);

		TLVType2 assertionTag = new TLVType2() {
		};
		assertionTag.addTLVSegment((short) 0x3E02, assertionbuffer.array());
		byte[] assertionTagBytes = assertionTag.getTLVBytes();
		String assertions = "[{\"assertion\":\"" + Convert.toBase64(assertionTagBytes)
				+ "\",\"assertionScheme\":\"UAFV1TLV\"}]";
		JsonParser uafParser = new JsonParser();
		JsonObject uafResponseJson = uafParser.parse(authResponseJson).getAsJsonObject();
		JsonParser registrationParser = new JsonParser();
		JsonArray assertionsJson = registrationParser.parse(assertions).getAsJsonArray();
		uafResponseJson.add("assertions", assertionsJson);

		return uafResponseJson.toString();

	}

	/**
	 * Turns Base64 DER into a JCA Certificate by way of a Bouncy Castle ASN.1 parse, then
	 * re-encodes it and reads it with Bouncy Castle's X.509 factory. Input that is not an ASN.1
	 * sequence fails the cast with ClassCastException.
	 */
	public static Certificate getCert(String certStr) throws Exception {
		InputStream inStream = new ByteArrayInputStream(Convert.fromBase64(certStr));
		ASN1Sequence seq = null;
		byte[] pk = null;
		ASN1InputStream aIn = new ASN1InputStream(inStream);
		seq = (ASN1Sequence) aIn.readObject();
		org.bouncycastle.asn1.x509.Certificate cert = org.bouncycastle.asn1.x509.Certificate.getInstance(seq);
		org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory cf = new org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory();
		InputStream is1 = new ByteArrayInputStream(cert.getEncoded());
		Certificate theCert = cf.engineGenerateCertificate(is1);
		is1.close();
		return theCert;
	}

	/**
	 * Reads the bytes as a little-endian unsigned value, zero-padded in the high bytes. For
	 * example, {0x02, 0x8a} gives 0x8a02 = 35330. The parser above always passes two bytes.
	 */
	static int byteArrayToInt(byte[] b) {
		byte[] bytes = new byte[4];
		if (b.length < 4) {
			System.arraycopy(b, 0, bytes, 0, b.length);
		}
		return ((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
	}

	/**
	 * Puts 20,000 random IDs with null beans into the shared cache and prints the resulting size,
	 * which shows the effect of the 2000 limit.
	 */
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 20000; i++) {
			authBeanHashMap.put(UUIDGenerator.generateID(), null);
		}
		System.out.println("size:" + authBeanHashMap.size());
	}

}
