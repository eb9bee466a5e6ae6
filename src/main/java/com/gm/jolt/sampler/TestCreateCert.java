/*
 * Runs a registration followed by a certificate update against UAFCertService as a standalone
 * driver. Each pass unescapes a fixed Reg request and gets a registration response back. It parses
 * that response's first assertion into an ASMRegResponse. It then builds an Update request naming
 * that response's key ID and hands it to saveCert.
 */
package com.gm.jolt.sampler;

import com.gmrz.uaf.protocol.v1.json.CertASMRegResponseAdapter;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.util.Convert;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class TestCreateCert {
	public static void main(String[] arges) throws Exception {
		// Loaded once before the loop. getConfig reads the static instance, so it must not be
		// called before this.
		ConfigUtil.init("/Users/example-user/work/jmeter-tool/jmeter-5/tools/4.0/apache-jmeter-2.12/uap/client.properties");
		// No exit condition: the cycle repeats until the process is stopped or an exception leaves
		// main.
		for(;;){
			String request = "[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Reg\\\",\\\"appID\\\":\\\"https://bus.auth.example/facets/facets.uaf\\\",\\\"serverData\\\":\\\"F3RuFkfkRO7RjAXPNypb_kh7xh0I6AxXW35fls91PaD8aLKUYFLm-01Qd6JRQQMRF03JHXo6e4DK7aMf622mGcs3Zw8ncq-bOy692ZXQjbil3dLJUa8BdrJiYi9ZdyZhX0d-KsrlIBpYIz8ET476wr5Aq5VFmIZUS3Aot-wSnDZ-dD_ddn5Ak3AGifpLzketcCIBX9UhsshkLOoo8VEWqtXqaxYPPzsP_5qRUoxqKVtPDL6UT7ijJ0VZJjiacphNNjnzbaCsewCC4zP86ELw8MvpGdVGp0wrQcnZHO8h32gM1DgfHSriOiAIMhz94Cpzl9wU7rwySrGnP6WZry5l2794XkwhQHexLP7LKvJre1Y8Afh80s-gK3ffOTaBhjaHZybY8HWvtQzE1ecD7oc\\\",\\\"exts\\\":[{\\\"id\\\":\\\"cert\\\",\\\"data\\\":\\\"eyJkbiI6IlEwNDlNRE13TlVBeE1qTTBOVFkzT0RreE1qTTBOVFkzT0RsQWRHVnpkRUEwTnpZc1QxVTlTVzVrYVhacFpIVmhiQzB4TEU5VlBVTk5Ra05mVFZOUUxFODlRMDFDUXl4RFBVTk8ifQ\\\",\\\"fail_if_unknown\\\":false}]},\\\"challenge\\\":\\\"pfbyyikqU3XL8NwS4wk9VzCGmuVIiyaJ_DJczpy9CMQ\\\",\\\"username\\\":\\\"testname_1\\\",\\\"policy\\\":{\\\"accepted\\\":[[{\\\"aaid\\\":[\\\"004A#FFF1\\\"]}],[{\\\"aaid\\\":[\\\"4e4e#4011\\\"]}],[{\\\"aaid\\\":[\\\"004A#FFE2\\\"]}],[{\\\"aaid\\\":[\\\"004A#FFF2\\\"]}]]}}]";

			// The pattern matches a single backslash, so removing all of them turns each escaped
			// quote into a plain quote and leaves a parseable JSON array.
			request = request.replaceAll("\\\\", "");

			String responseStr = UAFCertService.createRegAssertion(request);

			JsonParser uafParser = new JsonParser();
			JsonObject uafResponseJson = uafParser.parse(responseStr).getAsJsonObject();
			// Only the first element of the assertions array is used; an empty array or a missing
			// assertion field throws here.
			JsonArray assertionsJsonObject = uafResponseJson.getAsJsonArray("assertions");
			JsonPrimitive jp = assertionsJsonObject.get(0).getAsJsonObject().getAsJsonPrimitive("assertion");
			jp.getAsString();

			CertASMRegResponseAdapter certASMRegResponseAdapter = new CertASMRegResponseAdapter();

			// The parsed registration response supplies the key ID that the Update request below
			// must reference.
			ASMRegResponse asmRegResponse = certASMRegResponseAdapter.a(jp, null, null);

			// Builds an Update request whose single accepted policy entry pairs the first aaid
			// from the Reg policy with the new key ID, Base64-encoded by Convert.
			String cert = "[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Update\\\",\\\"appID\\\":\\\"https://bus.auth.example/facets/facets.uaf\\\",\\\"exts\\\":[{\\\"id\\\":\\\"cert\\\",\\\"data\\\":\\\"eyJjZXJ0Tm8iOiJyWTJ3SHlySktwNjA3VzhEOTNobmJBIiwiY2VydFBlbSI6Ik1JSUJ0VENDQVZxZ0F3SUJBZ0lCQVRBS0JnZ3FnUnpQVlFHRGRUQkZNUTB3Q3dZRFZRUUREQVJIVFZKYU1SVXdFd1lEVlFRTERBeEhUVkphSUZKUFQxUWdUMVV4SFRBYkJnTlZCQzBNRkVkTlVsb2dVazlQVkNCSlJFVk9WRWxHU1VWU01CNFhEVEl4TURrd01qRTRORFExT1ZvWERUSXhNRGt4TmpFeU16RXpORm93Y1RFcE1DY0dBMVVFQXd3Z01ETXdOVUF4TWpNME5UWTNPRGt4TWpNME5UWTNPRGxBZEdWemRFQTBOell4RlRBVEJnTlZCQXNNREVsdVpHbDJhV1IxWVd3dE1URVJNQThHQTFVRUN3d0lRMDFDUTE5TlUxQXhEVEFMQmdOVkJBb01CRU5OUWtNeEN6QUpCZ05WQkFZVEFrTk9NR293Q2dZSUtvRWN6MVVCZzNVRFhBQXdXVEFUQmdjcWhrak9QUUlCQmdncWdSelBWUUdDTFFOQ0FBUXk0eUVlcU5pdEl2WXdwNHJ2bFJxMlJmVWpIV1dDZGlKUDlQb0pZNGxzWFoxV2UwVk9mb3l1ckZQWGJIMW5SZm11eHliYVZsNWJNY05DYUNpUXFMeU9NQW9HQ0NxQkhNOVZBWU4xQTBrQU1FWUNJUUNiYVpKa1lWY2JVcFgxVmZ5M0V6WGhONUNLM2xSbXlSOEc1ME12WTlNWUZ3SWhBT3owOUdCYzdnVnpWeXFzcXVSSWNDM2hTVkUtaWdzdFRacFNSbFpjRFVLRSJ9\\\",\\\"fail_if_unknown\\\":false}]},\\\"challenge\\\":\\\"-QCVIX_wsMCbyWik42UDmzkqvONlFrUK2iwqhvHz8vg\\\",\\\"policy\\\":{\\\"accepted\\\":[[{\\\"aaid\\\":[\\\"004A#FFF1\\\"],\\\"keyIDs\\\":[\\\""+ Convert.toBase64(asmRegResponse.getKRD().getKeyID() ) +"\\\"]}]]}}]";

			// Same backslash removal as above, applied after the key ID is spliced in.
			cert = cert.replaceAll("\\\\", "");
			UAFCertService.saveCert(cert, "1");
		}

	}
}
