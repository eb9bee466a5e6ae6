package com.gm.jolt.sampler;

import static com.gm.jolt.sampler.SamplerSupport.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterVariables;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * The registration sampler's authType branches below "20" and its failures.
 */
public class RegSamplerBranchesTest extends StandInServerTest {

	/**
	 * Both paths are relative to the working directory, so these tests expect to run from the
	 * project root.
	 */
	static final String FACE = "src/main/resources/user-data/face1.jpg";
	static final String VOICE = "src/main/resources/user-data/voice1.wav";

	@Test
	public void faceRegistrationCarriesThePhotoEncryptedWithTheRequestKey() throws Exception {
		String request = receive(server, "/uaf/reg/receive", "erin", "10");
		JsonObject registration = register(request, "10").getAsJsonObject("registration");
		String data = registration.getAsJsonArray("exts").get(0).getAsJsonObject().get("data").getAsString();
		JsonObject message = first(request);
		// The key is SHA-256 of appID followed by challenge, 32 bytes and so AES-256; the face
		// data must decrypt with it under ECB and PKCS5 padding to exactly the file's bytes.
		byte[] key = MessageDigest.getInstance("SHA-256").digest((message.getAsJsonObject("header").get("appID")
				.getAsString() + message.get("challenge").getAsString()).getBytes());
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		assertArrayEquals(Files.readAllBytes(Paths.get(FACE)), cipher.doFinal(Base64.getDecoder().decode(data)));
	}

	@Test
	public void voiceRegistrationAnswersTheVoiceTextWithTheVoiceFile() throws Exception {
		JsonObject ext = register(receive(server, "/uaf/reg/receive", "fred", "11"), "11")
				.getAsJsonObject("registration").getAsJsonArray("exts").get(0).getAsJsonObject();
		assertEquals("voice_data", ext.get("id").getAsString());
		// Unlike the face, the voice file travels only Base64-encoded, not encrypted.
		assertArrayEquals(Files.readAllBytes(Paths.get(VOICE)), Base64.getDecoder().decode(ext.get("data").getAsString()));
	}

	@Test
	public void aDisallowedAaidOrNoRequestFailsTheSample() {
		JsonObject message = first(receive(server, "/uaf/reg/receive", "gina", "10"));
		// A disallowed list naming AAID 004A#01B1 is expected to stop the sampler before it
		// publishes any response.
		message.getAsJsonObject("policy").add("disallowed", json("{\"a\":[{\"aaid\":[\"004A#01B1\"]}]}").get("a"));
		JMeterVariables vars = variables();
		SampleResult disallowed = run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput", "[" + message + "]",
				"testClientAuthType", "10", "testClientUserRegFace", FACE);
		assertFalse(disallowed.isSuccessful());
		assertNull(vars.get("UAFResponseMsgOut"));

		// A null value makes run drop the parameter, so the sampler gets no request at all.
		SampleResult none = run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput", null);
		assertFalse(none.isSuccessful());
		assertEquals("uafRequestMessage is null", none.getResponseDataAsString());
	}

	@Test
	public void theBlankDefaultExtGoesIntoTheContextAsNull() {
		JMeterVariables vars = variables();
		// With no ext override the sampler's default ext is used, and it must come out as JSON
		// null in the context.
		assertTrue(run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput",
				receive(server, "/uaf/reg/receive", "ivan", "00")).isSuccessful());
		assertTrue(json(vars.get("UAFResponseMsgOut")).getAsJsonObject("context").get("ext").isJsonNull());
	}

	/** Runs the sampler, sends its body to reg/send and gives the reply message it built. */
	private static JsonObject register(String request, String authType) {
		JMeterVariables vars = variables();
		// Both media files are passed so one helper serves authType 10 and 11, and ext {} replaces
		// the default.
		SampleResult result = run(new UAFRequestExtractorForReg(), "UAFRequestMsgInput", request,
				"testClientAuthType", authType, "testClientUserRegFace", FACE, "testClientUserRegVoice", VOICE,
				"ext", "{}");
		assertTrue(result.isSuccessful());
		JsonObject body = json(vars.get("UAFResponseMsgOut"));
		assertEquals(1200, post(server, "/uaf/reg/send", body.toString()).get("statusCode").getAsInt());
		JsonObject message = first(body.get("uafResponse").getAsString());
		// For these authTypes the reply must have no assertions member.
		assertFalse(message.has("assertions"));
		return message;
	}
}
