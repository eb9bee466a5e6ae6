/*
 * Stand-in for the FIDO UAF server that this plug-in load-tests: a plain HTTP server on 127.0.0.1
 * that answers the endpoints TestInterfaceUtil and the example JMeter plan call, keeping users, key
 * IDs and certificates in memory. It builds each answer from the request's own content and
 * verifies no signature. Start: java uafserver.UAFServer [port] (8080 by default).
 */
package uafserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import com.gmrz.uaf.common.TLVTag;
import com.gmrz.uaf.common.TLVType2;
import com.gmrz.util.Convert;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers UAF registration, authentication, certificate update and deregistration calls by path
 * through answer, which runs synchronized over two in-memory maps (users to key IDs, key IDs to
 * AAIDs) that register fills and the later calls read. Each request's challenge and serverData are
 * fresh random values that are never stored. A reply is matched only by its key ID and never
 * checked against the challenge it answers, unlike the UAF protocol, where the server checks the
 * final challenge parameters against those it sent. Failures come back as a JSON status code
 * inside an HTTP 200 response.
 */
public class UAFServer implements HttpHandler {

	static final int OK = 1200;
	static final int NEXT_REQUEST = 1201;
	static final int BAD_REQUEST = 1400;
	static final int UNKNOWN_USER = 1404;
	static final int UNKNOWN_KEY = 1481;
	private static final String AAID = "004A#FFF1";

	private final SecureRandom random = new SecureRandom();
	private final X500Name caName = new X500Name("CN=UAF server stand-in CA");
	private final KeyPair caKey;
	/** user name: the Base64url key IDs registered for the user (none for a face or voice registration) */
	private final Map<String, List<String>> users = new HashMap<String, List<String>>();
	/** Base64url key ID: its aaid */
	private final Map<String, String> keys = new HashMap<String, String>();

	public UAFServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKey = generator.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
		System.out.println("UAF server stand-in listening on 127.0.0.1:" + port);
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new UAFServer());
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonObject reply;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			reply = answer(exchange.getRequestURI().getPath(), JsonParser.parseString(text).getAsJsonObject());
		} catch (Exception e) {
			reply = status(BAD_REQUEST);
			reply.addProperty("description", String.valueOf(e));
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/fido+uaf");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	synchronized JsonObject answer(String path, JsonObject body) throws Exception {
		JsonObject context = body.getAsJsonObject("context");
		String user = context.has("userName") ? context.get("userName").getAsString() : null;
		JsonElement authTypeJson = context.get("authType");
		String authType = authTypeJson == null ? "00"
				: authTypeJson.isJsonArray() ? authTypeJson.getAsJsonArray().get(0).getAsString()
						: authTypeJson.getAsString();
		if ("/uaf/reg/receive".equals(path)) {
			return request(OK, regRequest(context, user, authType));
		} else if ("/uaf/reg/send".equals(path)) {
			return register(context, user, first(body));
		} else if ("/uaf/cert/updatestatus".equals(path)) {
			String keyID = first(body).get("keyID").getAsString();
			return status(users.containsKey(user) && users.get(user).contains(keyID) ? OK : UNKNOWN_KEY);
		} else if ("/uaf/cert/activate".equals(path)) {
			return status(users.containsKey(user) ? OK : UNKNOWN_USER);
		} else if ("/uaf/auth/receive".equals(path)) {
			return users.containsKey(user) ? request(OK, authRequest(context, user, authType)) : status(UNKNOWN_USER);
		} else if ("/uaf/auth/send".equals(path)) {
			return status(authenticated(first(body)) ? OK : UNKNOWN_KEY);
		} else if ("/uaf/cert/update".equals(path)) {
			// three rounds: a context alone, then an Auth reply, then a Reg reply
			if (!body.has("uafResponse")) {
				return users.containsKey(user) ? request(NEXT_REQUEST, authRequest(context, user, authType))
						: status(UNKNOWN_USER);
			}
			JsonObject response = first(body);
			if ("Auth".equals(response.getAsJsonObject("header").get("op").getAsString())) {
				return authenticated(response) ? request(NEXT_REQUEST, regRequest(context, user, authType))
						: status(UNKNOWN_KEY);
			}
			return register(context, user, response);
		} else if ("/uaf/reg/delete".equals(path)) {
			List<String> removed = users.remove(user);
			if (removed == null) {
				return status(UNKNOWN_USER);
			}
			keys.keySet().removeAll(removed);
			return status(OK);
		}
		return status(BAD_REQUEST);
	}

	/**
	 * Records the key of a registration reply. For a certificate registration (KRD 0x5502) it issues
	 * a certificate for the public key of the PKCS#10 and answers with an Update request carrying it.
	 */
	private JsonObject register(JsonObject context, String user, JsonObject response) throws Exception {
		if (!users.containsKey(user)) {
			users.put(user, new ArrayList<String>());
		}
		if (!response.has("assertions")) {
			return status(OK);
		}
		byte[] assertion = find(assertion(response), 0x3E01);
		byte[] certKrd = find(assertion, 0x5502);
		byte[] krd = certKrd != null ? certKrd : find(assertion, 0x3E03);
		String keyID = Convert.toBase64(find(krd, certKrd != null ? 0x5506 : 0x2E09));
		String aaid = new String(find(krd, certKrd != null ? 0x520B : 0x2E0B), StandardCharsets.UTF_8);
		users.get(user).add(keyID);
		keys.put(keyID, aaid);
		if (certKrd == null) {
			return status(OK);
		}
		PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(find(assertion, 0x5501));
		BigInteger serial = new BigInteger(64, random);
		Date now = new Date();
		X509CertificateHolder cert = new X509v3CertificateBuilder(caName, serial, now,
				new Date(now.getTime() + 365L * 24 * 3600 * 1000), p10.getSubject(), p10.getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
		JsonObject ext = new JsonObject();
		ext.addProperty("certNo", serial.toString(16));
		ext.addProperty("certPem", Base64.getEncoder().encodeToString(cert.getEncoded()));
		JsonArray accepted = new JsonArray();
		accepted.add(criteria(aaid, keyID, "00"));
		return request(OK, message("Update", context, null, ext, accepted));
	}

	/** true when the reply carries an authentication block or an assertion of a registered key */
	private boolean authenticated(JsonObject response) {
		if (response.has("authentication")) {
			return true;
		}
		byte[] assertion = find(assertion(response), 0x3E02);
		byte[] certSignedData = find(assertion, 0x5507);
		byte[] keyID = certSignedData != null ? find(certSignedData, 0x5506) : find(find(assertion, 0x3E04), 0x2E09);
		return keys.containsKey(Convert.toBase64(keyID));
	}

	private JsonArray regRequest(JsonObject context, String user, String authType) {
		JsonObject ext = null;
		if (authType.compareTo("20") >= 0) {
			ext = new JsonObject();
			ext.addProperty("dn", Base64.getEncoder().encodeToString(Convert.toUtf8("CN=" + user)));
		}
		JsonArray accepted = new JsonArray();
		accepted.add(criteria(AAID, null, authType));
		return message("Reg", context, user, ext, accepted);
	}

	/** one accepted list a registered key of the user; for a certificate type the p7data to sign */
	private JsonArray authRequest(JsonObject context, String user, String authType) {
		JsonArray accepted = new JsonArray();
		for (String keyID : users.get(user)) {
			accepted.add(criteria(keys.get(keyID), keyID, authType));
		}
		if (accepted.size() == 0) {
			accepted.add(criteria(AAID, null, authType));
		}
		JsonObject ext = null;
		if (authType.compareTo("20") >= 0) {
			TLVType2 items = new TLVType2() {
			};
			items.addTLVSegment((short) 0x8a02, Convert.toUtf8(context.toString()));
			items.addTLVSegment((short) 0x8a03, new byte[] { 0x01 });
			items.addTLVSegment((short) 0x8a04, Convert.toUtf8("userName=" + user));
			TLVType2 p7data = new TLVType2() {
			};
			p7data.addTLVSegment((short) 0x8a01, items.getTLVBytes());
			ext = new JsonObject();
			ext.addProperty("p7data", Convert.toBase64(p7data.getTLVBytes()));
		}
		return message("Auth", context, null, ext, accepted);
	}

	private JsonArray criteria(String aaid, String keyID, String authType) {
		JsonObject criteria = new JsonObject();
		JsonArray aaids = new JsonArray();
		aaids.add(aaid);
		criteria.add("aaid", aaids);
		if (keyID != null) {
			JsonArray keyIDs = new JsonArray();
			keyIDs.add(keyID);
			criteria.add("keyIDs", keyIDs);
		}
		if ("11".equals(authType)) {
			JsonObject voiceText = new JsonObject();
			voiceText.addProperty("id", "voice_text");
			voiceText.addProperty("data", String.valueOf(100000 + random.nextInt(900000)));
			JsonArray exts = new JsonArray();
			exts.add(voiceText);
			criteria.add("exts", exts);
		}
		JsonArray list = new JsonArray();
		list.add(criteria);
		return list;
	}

	/** A one-message UAF request array; certExt becomes the header's "cert" extension. */
	private JsonArray message(String op, JsonObject context, String user, JsonObject certExt, JsonArray accepted) {
		JsonObject upv = new JsonObject();
		upv.addProperty("major", 1);
		upv.addProperty("minor", 0);
		JsonObject header = new JsonObject();
		header.add("upv", upv);
		header.addProperty("op", op);
		header.addProperty("appID", context.has("appID") ? context.get("appID").getAsString() : "");
		header.addProperty("serverData", Convert.toBase64(randomBytes(32)));
		JsonArray exts = new JsonArray();
		if (certExt != null) {
			JsonObject ext = new JsonObject();
			ext.addProperty("id", "cert");
			ext.addProperty("data", Convert.toBase64(Convert.toUtf8(certExt.toString())));
			ext.addProperty("fail_if_unknown", false);
			exts.add(ext);
		}
		header.add("exts", exts);
		JsonObject policy = new JsonObject();
		policy.add("accepted", accepted);
		JsonObject message = new JsonObject();
		message.add("header", header);
		message.addProperty("challenge", Convert.toBase64(randomBytes(32)));
		if (user != null) {
			message.addProperty("username", user);
		}
		message.add("policy", policy);
		JsonArray request = new JsonArray();
		request.add(message);
		return request;
	}

	private static JsonObject request(int statusCode, JsonArray uafRequest) {
		JsonObject reply = status(statusCode);
		reply.addProperty("uafRequest", uafRequest.toString());
		return reply;
	}

	private static JsonObject status(int statusCode) {
		JsonObject reply = new JsonObject();
		reply.addProperty("statusCode", statusCode);
		return reply;
	}

	/** the first message of the uafResponse array text */
	private static JsonObject first(JsonObject body) {
		return JsonParser.parseString(body.get("uafResponse").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
	}

	private static byte[] assertion(JsonObject response) {
		return Convert.fromBase64(response.getAsJsonArray("assertions").get(0).getAsJsonObject().get("assertion")
				.getAsString());
	}

	/** The value of the first TLV item with the tag, or null. */
	private static byte[] find(byte[] tlv, int tag) {
		ByteBuffer buffer = ByteBuffer.wrap(tlv);
		while (buffer.hasRemaining()) {
			short itemTag = TLVTag.readTag(buffer);
			byte[] value = new TLVTag(itemTag).parseByteArray(buffer);
			if ((itemTag & 0xFFFF) == tag) {
				return value;
			}
		}
		return null;
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}
}
