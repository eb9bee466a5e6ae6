package com.gm.jolt.sampler;

import com.gm.jolt.sampler.bean.AuthBean;
import com.gm.jolt.sampler.sm.SM2Utils;
import com.gm.jolt.sampler.sm.SM3Utils;
import com.gm.jolt.sampler.sm.Sm2KeyPair;
import com.gm.jolt.sampler.util.LRUCache;
import com.gm.uaf.client.UAFClientSchemaBuilder;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationRequest;
import com.gmrz.uaf.protocol.v1.schema.AuthenticationResponse;
import com.gmrz.uaf.protocol.v1.schema.FinalChallengeParams;
import com.gmrz.uaf.protocol.v1.schema.KeyID;
import com.gmrz.uaf.protocol.v1.schema.MatchCriteria;
import com.gmrz.uaf.protocol.v1.schema.RegistrationRequest;
import com.gmrz.uaf.protocol.v1.schema.RegistrationResponse;
import com.gmrz.uaf.protocol.v1.schema.TLSData;
import com.gmrz.util.Convert;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.List;

/**
 * The plain twin of UAFCertService: UAF 1.0 registration and authentication assertions signed
 * with SM2 keys, with no certificate. Each registered key is cached by its Base64 key ID, so
 * registration and authentication must run in the same process.
 */
public class UAFService {

	// authenticatorVersion, authenticationMode, signature and public key algorithm
	private static final byte[] REG_ASSERTION_INFO = { 0x01, 0x00, 0x01, 0x01, 0x00, 0x00, 0x01 };
	private static final byte[] AUTH_ASSERTION_INFO = { 0x01, 0x00, 0x01, 0x01, 0x00 };

	private static final SecureRandom random = new SecureRandom();
	private static final LRUCache<String, AuthBean> authBeanHashMap = new LRUCache<String, AuthBean>(
			UAFCertService.DEFAULT_CACHE_LIMIT);

	/**
	 * The request array out of the text that the sampler received: backslashes removed, then kept
	 * from the first "[" to the last "]".
	 */
	public static String checkResult(String result) {
		result = result.replaceAll("\\\\", "");
		return result.substring(result.indexOf("["), result.lastIndexOf("]") + 1);
	}

	/**
	 * 创建注册Assertion: the KRD 0x3E03 and a surrogate attestation 0x3E08 signed with a fresh SM2
	 * key, for the first request in the list.
	 */
	public static String createRegAssertion(String uafRequest, String facetID) throws Exception {
		Gson gson = UAFClientSchemaBuilder.getTestClientGson();
		List<RegistrationRequest> requests = gson.fromJson(uafRequest, new TypeToken<List<RegistrationRequest>>() {
		}.getType());
		RegistrationRequest regRequest = requests.get(0);
		RegistrationResponse regResponse = new RegistrationResponse();
		regResponse.setOperationHeader(regRequest.getHeader());
		regResponse.setFinalChallengeParams(finalChallengeParams(regRequest.getHeader().getApplicationID(), facetID,
				regRequest.getChallenge()));

		String aaid = regRequest.getPolicy().getAccepted().get(0).get(0).getAAID().get(0).format();
		byte[] keyidByte = new byte[32];
		random.nextBytes(keyidByte);
		Sm2KeyPair keyPair = SM2Utils.generateKeyPair();
		byte[] krdTagBytes = tlv(0x3E03, tlv(0x2E0B, aaid.getBytes()), tlv(0x2E0E, REG_ASSERTION_INFO),
				tlv(0x2E0A, SM3Utils.doSM3Hash(Convert.toUtf8(regResponse.getFCPBase64()))), tlv(0x2E09, keyidByte),
				tlv(0x2E0D, Util.intToByteArray(0), Util.intToByteArray(0)), tlv(0x2E0C, keyPair.getPubKey()));
		byte[] signature = SM2Utils.signRaw(SM2Utils.DEFAULT_USERID, keyPair.getPriKey(), krdTagBytes);
		byte[] assertion = tlv(0x3E01, krdTagBytes, tlv(0x3E08, tlv(0x2E06, signature)));

		AuthBean authBean = new AuthBean();
		authBean.setAaid(aaid);
		authBean.setKeyId(Convert.toBase64(keyidByte));
		authBean.setPrivateKey(Convert.toBase64(keyPair.getPriKey()));
		authBean.setPublicKey(Convert.toBase64(keyPair.getPubKey()));
		authBeanHashMap.put(authBean.getKeyId(), authBean);
		return response(gson, regResponse, assertion);
	}

	/**
	 * 创建认证Assertion: the signed data 0x3E04 and its SM2 signature, with the first key ID of the
	 * accepted lists that was registered in this process.
	 */
	public static String createAuthAssertion(String uafRequest, String facetID) throws Exception {
		Gson gson = UAFClientSchemaBuilder.getTestClientGson();
		List<AuthenticationRequest> requests = gson.fromJson(uafRequest,
				new TypeToken<List<AuthenticationRequest>>() {
				}.getType());
		AuthenticationRequest authRequest = requests.get(0);
		AuthenticationResponse authResponse = new AuthenticationResponse();
		authResponse.setOperationHeader(authRequest.getOperationHeader());
		authResponse.setFinalChallengeParams(finalChallengeParams(authRequest.getOperationHeader().getApplicationID(),
				facetID, authRequest.getServerChallenge()));

		AuthBean authBean = null;
		for (List<MatchCriteria> maList : authRequest.getPolicy().getAccepted()) {
			List<KeyID> keyIDs = maList.get(0).getKeyIDList();
			if (null != keyIDs && null == authBean) {
				authBean = authBeanHashMap.get(Convert.toBase64(keyIDs.get(0).getId()));
			}
		}
		if (null == authBean) {
			throw new IllegalStateException("no key of the policy was registered in this process");
		}

		byte[] nonce = new byte[8];
		random.nextBytes(nonce);
		byte[] signDataTagBytes = tlv(0x3E04, tlv(0x2E0B, authBean.getAaid().getBytes()),
				tlv(0x2E0E, AUTH_ASSERTION_INFO), tlv(0x2E0F, nonce),
				tlv(0x2E0A, SM3Utils.doSM3Hash(Convert.toUtf8(authResponse.getFCPBase64()))), tlv(0x2E10, new byte[0]),
				tlv(0x2E09, Convert.fromBase64(authBean.getKeyId())), tlv(0x2E0D, Util.intToByteArray(1)));
		byte[] signature = SM2Utils.signRaw(SM2Utils.DEFAULT_USERID, Convert.fromBase64(authBean.getPrivateKey()),
				signDataTagBytes);
		return response(gson, authResponse, tlv(0x3E02, signDataTagBytes, tlv(0x2E06, signature)));
	}

	// An empty or missing application ID falls back to the facet ID, as in UAFCertService.
	private static FinalChallengeParams finalChallengeParams(String appId, String facetID, String challenge) {
		if (null == appId || "".equals(appId)) {
			appId = facetID;
		}
		return new FinalChallengeParams().withApplicationID(appId).withFacetID(facetID).withServerChallenge(challenge)
				.withTLSData(new TLSData());
	}

	/**
	 * The reply with its one UAFV1TLV assertion, as JSON array text.
	 */
	private static String response(Gson gson, RegistrationResponse uafResponse, byte[] assertion) {
		JsonObject assertionJson = new JsonObject();
		assertionJson.addProperty("assertion", Convert.toBase64(assertion));
		assertionJson.addProperty("assertionScheme", "UAFV1TLV");
		JsonArray assertions = new JsonArray();
		assertions.add(assertionJson);
		JsonObject uafResponseJson = gson.toJsonTree(uafResponse).getAsJsonObject();
		uafResponseJson.add("assertions", assertions);
		JsonArray responses = new JsonArray();
		responses.add(uafResponseJson);
		return responses.toString();
	}

	/**
	 * One TLV item whose value is the given parts one after another.
	 */
	private static byte[] tlv(int tag, byte[]... values) {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] v : values) {
			value.write(v, 0, v.length);
		}
		TLVType2 tlvTag = new TLVType2() {
		};
		tlvTag.addTLVSegment((short) tag, value.toByteArray());
		return tlvTag.getTLVBytes();
	}
}
