/*
 * Tests the authentication sampler against the server field of StandInServerTest, one authType per
 * branch. The user hank is registered once for the whole class. Each test then calls authenticate,
 * which fetches the request from auth/receive, passes it to the sampler as UAFRequestMsgInput and
 * reads the output back from UAFResponseMsgOut. auth/send must then answer with statusCode 1200.
 */
package com.gm.jolt.sampler;

import static com.gm.jolt.sampler.SamplerSupport.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterVariables;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The authentication sampler's authType branches below "20", for a user registered through the
 * test client.
 */
public class AuthSamplerBranchesTest extends StandInServerTest {

	/**
	 * Runs once before any test. Every later authentication relies on this registration of hank
	 * with authType 00.
	 */
	@BeforeClass
	public static void registerUser() throws Exception {
		JMeterVariables vars = variables();
		assertTrue(run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput",
				receive(server, "/uaf/reg/receive", "hank", "00"), "testClientUserName", "hank", "ext", "{}")
				.isSuccessful());
		assertEquals(1200, post(server, "/uaf/reg/send", vars.get("UAFResponseMsgOut")).get("statusCode").getAsInt());
	}

	@Test
	public void plainAuthenticationKeepsTheClientAssertionAndSignsTheLicense() throws Exception {
		JsonObject body = authenticate("00", "testClientAppKey", "key1", "testClientSecret", "secret1");
		// Plain type 00 keeps the client's UAF assertions in the response message.
		assertTrue(first(body.get("uafResponse").getAsString()).has("assertions"));
		assertEquals("00", body.getAsJsonObject("context").getAsJsonArray("authType").get(0).getAsString());
		// The expected license sign is rebuilt by hand using the same scheme as Util.signStr. The
		// five parameters appID, authType, transNo, transType and userName are taken in name
		// order, joined as name=value with &, signed with HMAC-SHA256 under secret1, then
		// Base64-encoded.
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("secret1".getBytes(), "HmacSHA256"));
		String expected = Base64.getEncoder().encodeToString(
				mac.doFinal("appID=1103&authType=00&transNo=asdfghjklmnbvccxz&transType=00&userName=hank".getBytes()));
		assertEquals(expected, body.getAsJsonObject("license").get("sign").getAsString());
	}

	@Test
	public void faceAndVoiceAuthenticationCarryTheirFiles() throws Exception {
		// Type 10 sends the face file under id photo and type 11 sends the voice file under
		// voice_data. The voice ext's Base64 data must decode to the file's exact bytes.
		JsonArray face = authentication(authenticate("10", "testClientUserAuthFace", RegSamplerBranchesTest.FACE));
		assertEquals("photo", face.get(0).getAsJsonObject().get("id").getAsString());
		JsonArray voice = authentication(authenticate("11", "testClientUserAuthVoice", RegSamplerBranchesTest.VOICE));
		assertEquals("voice_data", voice.get(0).getAsJsonObject().get("id").getAsString());
		assertArrayEquals(Files.readAllBytes(Paths.get(RegSamplerBranchesTest.VOICE)),
				Base64.getDecoder().decode(voice.get(0).getAsJsonObject().get("data").getAsString()));
	}

	@Test
	public void cardAuthenticationCarriesNameNumberAndPhoto() throws Exception {
		JsonObject card = authenticate("12", "testClientUserCardName", "Zhang", "testClientUserCardNO", "1101");
		assertEquals("12", card.getAsJsonObject("context").get("authType").getAsString());
		JsonArray cardExts = authentication(card);
		// Card type 12 puts the name and the number as the first two exts, each as the Base64 of
		// its text.
		assertEquals("Zhang", new String(Base64.getDecoder().decode(cardExts.get(0).getAsJsonObject().get("data")
				.getAsString())));
		assertEquals("1101", new String(Base64.getDecoder().decode(cardExts.get(1).getAsJsonObject().get("data")
				.getAsString())));
		JsonArray withFace = authentication(authenticate("13", "testClientUserAuthFace", RegSamplerBranchesTest.FACE));
		// Type 13 adds the face photo as a third ext after the name and number.
		assertArrayEquals(Files.readAllBytes(Paths.get(RegSamplerBranchesTest.FACE)),
				Base64.getDecoder().decode(withFace.get(2).getAsJsonObject().get("data").getAsString()));
		JsonObject aaidOnly = first(authenticate("14").get("uafResponse").getAsString()).getAsJsonObject("authentication");
		// Type 14 carries no exts; its authentication object holds only aaid.
		assertEquals(Collections.singleton("aaid"), aaidOnly.keySet());
	}

	/** Runs the sampler on the stand-in's request, sends its body to auth/send and gives the body. */
	private static JsonObject authenticate(String authType, String... params) {
		JMeterVariables vars = variables();
		// The first six slots are the fixed name/value pairs. params are appended after them as
		// further name/value pairs, so they come in pairs.
		String[] args = new String[params.length + 6];
		System.arraycopy(new String[] { "UAFRequestMsgInput", receive(server, "/uaf/auth/receive", "hank", authType),
				"testClientUserName", "hank", "testClientAuthType", authType }, 0, args, 0, 6);
		System.arraycopy(params, 0, args, 6, params.length);
		SampleResult result = run(new UAFRequestExtractorForAuth(), args);
		assertTrue(result.isSuccessful());
		JsonObject body = json(vars.get("UAFResponseMsgOut"));
		assertEquals(1200, post(server, "/uaf/auth/send", body.toString()).get("statusCode").getAsInt());
		return body;
	}

	private static JsonArray authentication(JsonObject body) {
		JsonObject message = first(body.get("uafResponse").getAsString());
		// Branches other than 00 replace the assertions with an authentication object, and its
		// exts array is returned.
		assertFalse(message.has("assertions"));
		return message.getAsJsonObject("authentication").getAsJsonArray("exts");
	}
}
