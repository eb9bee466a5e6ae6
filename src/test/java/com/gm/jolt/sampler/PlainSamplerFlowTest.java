package com.gm.jolt.sampler;

import static com.gm.jolt.sampler.SamplerSupport.*;
import static org.junit.Assert.*;

import java.math.BigInteger;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterVariables;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.junit.Test;

import com.gm.jolt.sampler.sm.SM2Utils;
import com.google.gson.JsonObject;

/**
 * The V2 samplers through UAFService: registration then authentication with SM2 keys.
 */
public class PlainSamplerFlowTest extends StandInServerTest {

	private static final String FACET_ID = "android:apk-key-hash:test";

	@Test
	public void registersAndAuthenticatesWithTheRegisteredKey() throws Exception {
		JMeterVariables vars = variables();
		// The sampler is given the whole reply text of reg/receive, while the later authentication
		// call is given only the uafRequest member that receive picks out.
		SampleResult reg = run(new UAFRequestExtractorForRegV2(), "UAFRequestMsgInput",
				HttpClientUtil.post(url("/uaf/reg/receive"), context("bob", "00"), "application/fido+uaf"),
				"facetID", FACET_ID);
		assertTrue(reg.isSuccessful());
		// The uafResponse variable holds a JSON member, not an object, so it is wrapped in an
		// opening brace and joined to the context object minus its own opening brace, giving
		// {"uafResponse":…,"context":{…}}.
		JsonObject regBody = json("{" + vars.get("uafResponse") + "," + context("bob", "00").substring(1));
		assertEquals(1200, post(server, "/uaf/reg/send", regBody.toString()).get("statusCode").getAsInt());
		// Key registration data is the 0x3E03 item inside the 0x3E01 registration assertion; it
		// supplies the key ID (0x2E09) and the public key (0x2E0C) checked at the end.
		byte[] krd = tlv(tlv(assertion(first(regBody.get("uafResponse").getAsString())), 0x3E01), 0x3E03);

		SampleResult auth = run(new UAFRequestExtractorForAuthV2(), "UAFRequestMsgInput",
				receive(server, "/uaf/auth/receive", "bob", "00"), "facetID", FACET_ID);
		assertTrue(auth.isSuccessful());
		JsonObject authBody = json("{" + vars.get("uafResponse") + "," + context("bob", "00").substring(1));
		assertEquals(1200, post(server, "/uaf/auth/send", authBody.toString()).get("statusCode").getAsInt());

		JsonObject reply = first(authBody.get("uafResponse").getAsString());
		assertTrue(new String(java.util.Base64.getUrlDecoder().decode(reply.get("fcParams").getAsString()))
				.contains(FACET_ID));
		byte[] assertion = tlv(assertion(reply), 0x3E02);
		byte[] signedData = tlv(assertion, 0x3E04);
		byte[] raw = tlv(assertion, 0x2E06);
		// The 0x2E06 signature is 64 raw bytes, r then s, each an unsigned big-endian number;
		// verifySign is given them as a DER SEQUENCE of two INTEGERs.
		byte[] der = new DERSequence(new ASN1Encodable[] { new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32))),
				new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 32, 64))) }).getEncoded();
		// The signature covers the whole 0x3E04 item, so its 4-byte header is rebuilt before the
		// value: the tag low byte first, then the length low byte first; a 300-byte value gives 04
		// 3E 2C 01.
		byte[] signed = Arrays.concatenate(new byte[] { 0x04, 0x3E, (byte) signedData.length,
				(byte) (signedData.length >> 8) }, signedData);
		// The authenticating key ID must equal the registered one.
		assertArrayEquals(tlv(krd, 0x2E09), tlv(signedData, 0x2E09));
		assertTrue(SM2Utils.verifySign(SM2Utils.DEFAULT_USERID, tlv(krd, 0x2E0C), signed, der));
	}

	@Test
	public void authenticationFailsForAKeyThatNeverRegistered() {
		JMeterVariables vars = variables();
		// This registration goes through the non-V2 sampler and its UAFResponseMsgOut variable, so
		// the V2 authentication that follows is expected to fail with response code 500.
		assertTrue(run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput",
				receive(server, "/uaf/reg/receive", "carol", "00"), "testClientUserName", "carol", "ext", "{}")
				.isSuccessful());
		assertEquals(1200, post(server, "/uaf/reg/send", vars.get("UAFResponseMsgOut")).get("statusCode").getAsInt());
		SampleResult auth = run(new UAFRequestExtractorForAuthV2(), "UAFRequestMsgInput",
				receive(server, "/uaf/auth/receive", "carol", "00"), "facetID", FACET_ID);
		assertFalse(auth.isSuccessful());
		assertEquals("500", auth.getResponseCode());
	}

	@Test
	public void checkResultKeepsTheRequestArrayOfEscapedText() {
		// The uafRequest value is JSON text held inside a JSON string; checkResult must return it
		// with its escapes undone, here [{"a":[1]}].
		assertEquals("[{\"a\":[1]}]", UAFService.checkResult("{\"uafRequest\":\"[{\\\"a\\\":[1]}]\",\"statusCode\":1200}"));
	}

	/**
	 * The server listens on a port chosen when it starts, so the URL is built from its bound
	 * address.
	 */
	private static String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
