package com.gm.jolt.sampler;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;

import com.gmrz.uaf.common.TLVTag;
import com.gmrz.util.Convert;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs samplers as JMeter does, and talks to the UAF server stand-in.
 */
final class SamplerSupport {

	static final String CLIENT_PROPERTIES = "src/main/resources/client.properties";

	/** Fresh variables for the current thread's JMeter context. */
	static JMeterVariables variables() {
		JMeterVariables vars = new JMeterVariables();
		JMeterContextService.getContext().setVariables(vars);
		return vars;
	}

	/** setupTest then runTest, with the defaults and the given name/value pairs (null drops one). */
	static SampleResult run(AbstractJavaSamplerClient sampler, String... overrides) {
		Map<String, String> params = sampler.getDefaultParameters().getArgumentsAsMap();
		params.put("testClientPropFilePath", CLIENT_PROPERTIES);
		for (int i = 0; i < overrides.length; i += 2) {
			params.put(overrides[i], overrides[i + 1]);
		}
		Arguments arguments = new Arguments();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() != null) {
				arguments.addArgument(param.getKey(), param.getValue());
			}
		}
		JavaSamplerContext context = new JavaSamplerContext(arguments);
		sampler.setupTest(context);
		return sampler.runTest(context);
	}

	static JsonObject post(HttpServer server, String path, String body) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		return json(HttpClientUtil.post(url, body, "application/fido+uaf"));
	}

	/** The uafRequest that the stand-in gives for the user and authType. */
	static String receive(HttpServer server, String path, String user, String authType) {
		return post(server, path, context(user, authType)).get("uafRequest").getAsString();
	}

	static String context(String user, String authType) {
		return "{\"context\":{\"appID\":\"1103\",\"transNo\":\"t1\",\"userName\":\"" + user + "\",\"authType\":\""
				+ authType + "\"}}";
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** The first message of a UAF message array text. */
	static JsonObject first(String arrayText) {
		return JsonParser.parseString(arrayText).getAsJsonArray().get(0).getAsJsonObject();
	}

	/** The decoded assertion of a UAF reply. */
	static byte[] assertion(JsonObject message) {
		return Convert.fromBase64(message.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion")
				.getAsString());
	}

	/** The value of the first TLV item with the tag. */
	static byte[] tlv(byte[] bytes, int tag) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		while (buffer.hasRemaining()) {
			short itemTag = TLVTag.readTag(buffer);
			byte[] value = new TLVTag(itemTag).parseByteArray(buffer);
			if ((itemTag & 0xFFFF) == tag) {
				return value;
			}
		}
		throw new AssertionError("no tag " + Integer.toHexString(tag));
	}
}
