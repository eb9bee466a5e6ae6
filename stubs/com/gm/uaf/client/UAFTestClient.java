/*
 * Stand-in for the UAF server maker's UAF test client (com.gm.uaf.client), which no registry
 * serves. Written from this project's calls; only the members it calls. It answers as a UAF client
 * with one secp256r1 authenticator would, building and signing its own UAF 1.0 TLV assertions.
 */
package com.gm.uaf.client;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.FinalChallengeParams;
import com.gmrz.uaf.protocol.v1.schema.KeyID;
import com.gmrz.uaf.protocol.v1.schema.MatchCriteria;
import com.gmrz.uaf.protocol.v1.schema.OperationHeader;
import com.gmrz.uaf.protocol.v1.schema.Policy;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.uaf.protocol.v1.schema.TLSData;
import com.gmrz.util.Convert;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class UAFTestClient {

	/** authenticatorVersion 1, mode 1, ALG_SIGN_SECP256R1_ECDSA_SHA256_DER, ALG_KEY_ECC_X962_DER */
	private static final byte[] REG_ASSERTION_INFO = { 1, 0, 1, 2, 0, 1, 1 };
	private static final byte[] AUTH_ASSERTION_INFO = { 1, 0, 1, 2, 0 };

	private static final SecureRandom RANDOM = new SecureRandom();
	/** The keys this client registered, by Base64url key ID. */
	private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<String, KeyPair>();
	private static final byte[] OWN_KEY_ID = random(32);
	private static final KeyPair OWN_KEY = newKeyPair();

	private final Properties properties = new Properties();
	private final Gson gson = UAFClientSchemaBuilder.getTestClientGson();

	public UAFTestClient(String propFilePath) throws IOException {
		FileInputStream in = new FileInputStream(propFilePath);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Answers the first request of the array, Reg or Auth, as {"uafResponse":"[…]"}. addUVI "1"
	 * adds a user verification index to an authentication assertion.
	 */
	public String process(String uafRequest, String userName, String addUVI) throws Exception {
		JsonObject request = JsonParser.parseString(uafRequest).getAsJsonArray().get(0).getAsJsonObject();
		boolean reg = "Reg".equals(request.getAsJsonObject("header").get("op").getAsString());
		OperationHeader header;
		String challenge;
		Policy policy;
		RegistrationResponse response;
		if (reg) {
			RegistrationRequest regRequest = gson.fromJson(request, RegistrationRequest.class);
			header = regRequest.getHeader();
			challenge = regRequest.getChallenge();
			policy = regRequest.getPolicy();
			response = new RegistrationResponse();
		} else {
			AuthenticationRequest authRequest = gson.fromJson(request, AuthenticationRequest.class);
			header = authRequest.getOperationHeader();
			challenge = authRequest.getServerChallenge();
			policy = authRequest.getPolicy();
			response = new AuthenticationResponse();
		}
		String facetID = properties.getProperty("uaf.test.facet.id");
		String appID = header.getApplicationID();
		response.setOperationHeader(header);
		response.setFinalChallengeParams(new FinalChallengeParams()
				.withApplicationID(appID == null || appID.isEmpty() ? facetID : appID).withFacetID(facetID)
				.withServerChallenge(challenge).withTLSData(new TLSData()));
		byte[] finalChallenge = MessageDigest.getInstance("SHA-256").digest(Convert.toUtf8(response.getFCPBase64()));
		MatchCriteria criteria = policy.getAccepted().get(0).get(0);
		byte[] aaid = Convert.toUtf8(criteria.getAAID().get(0).format());

		byte[] assertion;
		if (reg) {
			byte[] keyID = random(32);
			KeyPair key = newKeyPair();
			KEYS.put(Convert.toBase64(keyID), key);
			byte[] krd = tlv(0x3E03, tlv(0x2E0B, aaid), tlv(0x2E0E, REG_ASSERTION_INFO), tlv(0x2E0A, finalChallenge),
					tlv(0x2E09, keyID), tlv(0x2E0D, new byte[8]), tlv(0x2E0C, key.getPublic().getEncoded()));
			assertion = tlv(0x3E01, krd, tlv(0x3E08, tlv(0x2E06, sign(key, krd))));
		} else {
			List<KeyID> keyIDs = criteria.getKeyIDList();
			byte[] keyID = keyIDs == null || keyIDs.isEmpty() ? OWN_KEY_ID : keyIDs.get(0).getId();
			KeyPair key = KEYS.containsKey(Convert.toBase64(keyID)) ? KEYS.get(Convert.toBase64(keyID)) : OWN_KEY;
			byte[] uvi = "1".equals(addUVI) ? tlv(0x0103, random(32)) : new byte[0];
			byte[] signedData = tlv(0x3E04, tlv(0x2E0B, aaid), tlv(0x2E0E, AUTH_ASSERTION_INFO),
					tlv(0x2E0F, random(8)), tlv(0x2E0A, finalChallenge), tlv(0x2E10, new byte[0]), tlv(0x2E09, keyID),
					tlv(0x2E0D, new byte[4]), uvi);
			assertion = tlv(0x3E02, signedData, tlv(0x2E06, sign(key, signedData)));
		}

		JsonObject assertionJson = new JsonObject();
		assertionJson.addProperty("assertionScheme", "UAFV1TLV");
		assertionJson.addProperty("assertion", Convert.toBase64(assertion));
		JsonArray assertions = new JsonArray();
		assertions.add(assertionJson);
		JsonObject reply = gson.toJsonTree(response).getAsJsonObject();
		reply.add("assertions", assertions);
		JsonArray replies = new JsonArray();
		replies.add(reply);
		JsonObject result = new JsonObject();
		result.addProperty("uafResponse", replies.toString());
		return result.toString();
	}

	private static byte[] tlv(int tag, byte[]... values) {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] v : values) {
			value.write(v, 0, v.length);
		}
		TLVType2 tlv = new TLVType2() {
		};
		tlv.addTLVSegment((short) tag, value.toByteArray());
		return tlv.getTLVBytes();
	}

	private static byte[] sign(KeyPair key, byte[] data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(key.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
