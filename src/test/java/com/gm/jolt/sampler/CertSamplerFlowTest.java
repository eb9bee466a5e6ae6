/*
 * Runs the certificate path end to end against the test server for user alice with authType 21,
 * each step feeding the next. The reg/send reply supplies the Cert sampler's request, which runs
 * with save set to 1 before authentication.
 */
package com.gm.jolt.sampler;

import static com.gm.jolt.sampler.SamplerSupport.*;
import static org.junit.Assert.*;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterVariables;
import org.junit.Test;

import com.gm.jolt.sampler.sm.SM2PKCS7Utils;
import com.google.gson.JsonObject;

/**
 * The certificate samplers in the order a plan runs them: Reg (SM2, PKCS#10), Cert, Auth (PKCS#7).
 */
public class CertSamplerFlowTest extends StandInServerTest {

	@Test
	public void registersSavesTheCertificateAndAuthenticates() throws Exception {
		JMeterVariables vars = variables();
		SampleResult reg = run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput",
				receive(server, "/uaf/reg/receive", "alice", "21"), "testClientUserName", "alice",
				"testClientAuthType", "21", "ext", "{}");
		assertTrue(reg.isSuccessful());
		// The reg/send reply is kept because its uafRequest field is the Cert sampler's input.
		JsonObject update = post(server, "/uaf/reg/send", vars.get("UAFResponseMsgOut"));
		assertEquals(1200, update.get("statusCode").getAsInt());

		SampleResult cert = run(new UAFRequestExtractorForCert(), "UAFRequestMsgInput",
				update.get("uafRequest").getAsString(), "save", "1");
		assertTrue(cert.isSuccessful());
		assertNotNull(json(cert.getResponseDataAsString()).get("cert"));

		SampleResult auth = run(new UAFRequestExtractorForAuth(), "UAFRequestMsgInput",
				receive(server, "/uaf/auth/receive", "alice", "21"), "testClientUserName", "alice",
				"testClientAuthType", "21");
		assertTrue(auth.isSuccessful());
		JsonObject body = json(vars.get("UAFResponseMsgOut"));
		// The PKCS#7 block is taken out of the assertion by tag, first 0x3E02 and then 0x5210
		// inside it. It must then verify as SM2 signed data.
		byte[] p7 = tlv(tlv(assertion(first(body.get("uafResponse").getAsString())), 0x3E02), 0x5210);
		assertTrue(SM2PKCS7Utils.verifySM2P7(p7));
		assertEquals(1200, post(server, "/uaf/auth/send", body.toString()).get("statusCode").getAsInt());
	}
}
