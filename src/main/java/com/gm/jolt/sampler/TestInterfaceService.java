/*
 * Builds JSON response strings for a UAF sampler by running a UAF request message through a test
 * client or a certificate service and wrapping the result with a context object. getRegResponse
 * and getAuthResponse follow the same path: strip backslashes from the request, get a reply from
 * UAFTestClient, then, depending on authType, either replace it with a UAFCertService assertion or
 * rewrite it by removing its assertions and adding a registration or authentication block built
 * from local face, voice or card data. Both then attach a context object built from paramMap and
 * return the serialized result, or null when the request is null or any step throws. saveCert only
 * forwards the cleaned request to UAFCertService. The methods share no state, and all input comes
 * from paramMap keys and the request string.
 */
package com.gm.jolt.sampler;

import com.gm.uaf.client.UAFTestClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

/**
 * All methods are static and keep nothing between calls.
 */
public class TestInterfaceService {
	/**
	 * Every value is read from paramMap by a fixed key. A missing key yields null, which the
	 * string concatenation below writes as the text null inside the context JSON. The request is
	 * expected to be a JSON array holding one object, because its first and last characters are
	 * cut off before parsing.
	 */
	public static String getRegResponse(Map<String, String> paramMap,String uafRequestMessage) {
		String appID = paramMap.get("appID");
		String transNo = paramMap.get("transNo");
		String userName = paramMap.get("userName");
		String transType = paramMap.get("transType");
		String authType = paramMap.get("authType");
		String opType = paramMap.get("opType");
		String deviceID = paramMap.get("deviceID");
		String deviceName = paramMap.get("deviceName");
		String deviceAliasName = paramMap.get("deviceAliasName");
		String deviceType = paramMap.get("deviceType");
		String osType = paramMap.get("osType");
		String osVersion = paramMap.get("osVersion");
		String imei = paramMap.get("imei");
		String mac = paramMap.get("mac");

		String testClientPropFilePath = paramMap.get("testClientPropFilePath");
		String userRegface = paramMap.get("testClientUserRegFace");
		String userRegVoice = paramMap.get("testClientUserRegVoice");
		String appKey = null;
		String secret = null;

		if (uafRequestMessage != null) {
			// Removes every backslash, so an escaped form such as [{\"a\":1}] becomes [{"a":1}].
			// The same cleaned text goes to the test client and to the local parsing below.
			uafRequestMessage = uafRequestMessage.replaceAll("\\\\","");
			String response = null;
			try {
				UAFTestClient testClient = new UAFTestClient(testClientPropFilePath);
				// The third argument is fixed to "0" here, while getAuthResponse passes
				// testClientAddUVI. The reply must be a JSON object with a string member
				// uafResponse, or parsing throws and the method returns null.
				response =  testClient.process(uafRequestMessage, userName, "0");
				JsonParser uafParser = new JsonParser();
				JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
				JsonPrimitive uafResponse = responseJson.getAsJsonPrimitive("uafResponse");


				JsonParser uafRequestParser = new JsonParser();
				// Drops the surrounding brackets, so [{...}] becomes {...}. The same string is
				// parsed again for each member read below.
				String uafRequest = uafRequestMessage.substring(1, uafRequestMessage.length() - 1);
				JsonPrimitive userNameObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonPrimitive("username");
				JsonPrimitive challengeObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonPrimitive("challenge");
				String challengeObjectStr=challengeObject.getAsString();
				JsonPrimitive appIDObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("header").getAsJsonPrimitive("appID");
				String appIDObjectStr=appIDObject.getAsString();
				String un = userNameObject.getAsString();

				String[] uns = un.split("_");
				String responseStr = null;

				// authType is compared as text, not as a number. Values from "20" upward use the
				// certificate service, and so do "3" or "9", whose first character exceeds '2'.
				// Values from "10" to below "20" edit the test-client reply. Anything lower, such
				// as "00" or "1", keeps the test-client uafResponse unchanged.
				if(authType.compareTo("20")>=0) {
					responseStr = UAFCertService.createRegAssertion(uafRequestMessage);
					// Escapes each double quote so the assertion can sit inside a JSON string.
					// Wrapping it as {"uafResponse":"[...]"} and parsing yields a JsonPrimitive
					// holding the array text, the same shape the test client returns.
					responseStr = responseStr.replaceAll("\"", "\\\\\"");
					responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
					responseJson = uafParser.parse(responseStr).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");

				}else if(authType.compareTo("10") >= 0){
					String aaid = null;
					JsonObject policyObject = uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("policy");
					// If the disallowed policy lists either of these two aaids, the method returns
					// null without building a response.
					if(policyObject.has("disallowed")){
						JsonArray disAllowedPolicys = policyObject.getAsJsonArray("disallowed");
						for(int i =0 ;i<disAllowedPolicys.size();i++) {
							JsonArray aaids = disAllowedPolicys.get(i).getAsJsonObject().getAsJsonArray("aaid");
							for (int j = 0; j < aaids.size(); j++) {
								String tmpAAID = aaids.get(j).getAsString();
								System.out.println("disallowed aaid:["+tmpAAID+"]");
								if (tmpAAID.equals("004A#01B0") || tmpAAID.equals("004A#01B1")) {
									System.out.println("this aaid disallowed");
									return null;
								}
							}

						}
					}

					JsonArray acceptedPolicys = policyObject.getAsJsonArray("accepted");
					// Only the first entry of the first accepted group is used. aaid keeps its
					// JSON quotes because toString serializes the string element, so it is spliced
					// unquoted into the hand-built JSON below.
					JsonObject acceptedPolicy1 = acceptedPolicys.get(0).getAsJsonArray().get(0).getAsJsonObject();
					JsonElement aaidJson = acceptedPolicy1.getAsJsonArray("aaid").get(0);
					aaid = aaidJson.toString();
					responseStr = uafResponse.toString();
					// toString of the primitive gives the quoted, escaped form, e.g.
					// "[{\"header\":...}]". Cutting two characters at each end removes the quote
					// and the bracket, and removing the backslashes leaves plain object JSON.
					responseStr = responseStr.substring(2, responseStr.length() - 2);
					responseStr = responseStr.replaceAll("\\\\", "");

					JsonObject uafResponseJson = uafParser.parse(responseStr).getAsJsonObject();
					// The test-client assertions are dropped. The registration block added below
					// takes their place for authType "10" and "11", while other values in this
					// range keep only the remaining members.
					uafResponseJson.remove("assertions");
					if (authType.compareTo("10") == 0) {
						String faceContent = Util.getBASE64(Util.image2byte(userRegface));
						String registrationStr = "";
						// the photo is encrypted with a key derived from appID + challenge
						String r =appIDObjectStr+challengeObjectStr;
						byte[] keys =r.getBytes();
						String faceContentStr=null;
						// The AES key is the SHA-256 digest of appID followed by challenge, taken
						// from the request in the platform default charset, so the receiver must
						// derive it from the same two values. The image is Base64-encoded, decoded
						// back to bytes, encrypted, and Base64-encoded again.
						faceContentStr = Util.getBASE64(Util.Aes256Encode(Util.getByteFromBASE64(faceContent),Util.getSHA256(keys)));
						//"registration": {"aaid": "0005#0005","exts":[{"id": "photo","data":"eg987klkjk9s83...0"}]},
						registrationStr = "{\"aaid\":" + aaid + ",\"exts\":[{\"id\":\"photo\",\"data\":\"" + faceContentStr + "\"}]}";
						JsonParser registrationParser = new JsonParser();
						JsonObject registrationJson = registrationParser.parse(registrationStr).getAsJsonObject();
						uafResponseJson.add("registration", registrationJson);
					}
					if (authType.compareTo("11") == 0) {
						System.out.println("add voice data");
						long startTime=System.currentTimeMillis();

						String registrationStr = "";
						registrationStr = "{\"aaid\":" + aaid + ",\"exts\":[";
						String voiceContent = Util.getBASE64(Util.image2byte(userRegVoice));
						System.out.println("read voice file end");
						// The exts of the accepted policy are copied in order. An entry whose id
						// is voice_text, in any case, is replaced by id voice_data carrying the
						// Base64 voice file, and other entries keep their id and data.
						JsonArray attachJsons = acceptedPolicy1.getAsJsonArray("exts");
						for (int i = 0; i < attachJsons.size(); i++) {
							JsonObject attachObject = attachJsons.get(i).getAsJsonObject();
							System.out.println(i);
							System.out.println(attachObject.toString());
							String aID = attachObject.getAsJsonPrimitive("id").getAsString();
							String aContext = attachObject.getAsJsonPrimitive("data").getAsString();
							if (aID.compareToIgnoreCase("voice_text") == 0) {
								aID = "voice_data";
								aContext = voiceContent;
							}
							registrationStr += "{\"id\":\"" + aID + "\",\"data\":\"" + aContext + "\"},";
						}
						// Removes the comma left after the last appended entry before the array
						// and object are closed.
						registrationStr = registrationStr.substring(0, registrationStr.length() - 1);
						registrationStr += "]}";

						JsonParser registrationParser = new JsonParser();
						JsonObject registrationJson = registrationParser.parse(registrationStr).getAsJsonObject();
						uafResponseJson.add("registration", registrationJson);
						System.out.println("-------------------------------------------------"+(System.currentTimeMillis()-startTime));
					}
					responseStr = uafResponseJson.toString();
					// Re-serializes the edited object and wraps it the same way as the certificate
					// branch, so in either branch uafResponse ends up as a string primitive
					// holding a one-element array.
					responseStr = responseStr.replaceAll("\"","\\\\\"");
					responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
					responseJson = uafParser.parse(responseStr).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
				}
				String contextStr = null;
				// osVersion is written without quotes, so it must be a JSON number or absent,
				// since null concatenates as the literal null. The other values are quoted but not
				// escaped, so a value containing a double quote makes the parse below throw and
				// the method return null.
				contextStr = "{\"appID\":\"" + appID + "\",\"opType\":\""+ opType+"\",\"transNo\":\"" + transNo + "\",\"userName\":\"" + userName
						+ "\",\"transType\":\"" + transType + "\",\"authType\":\"" + authType + "\",\"devices\":{\"deviceID\":\"" + deviceID
						+ "\",\"deviceName\":\""+deviceName+"\",\"deviceAliasName\":\""+deviceAliasName+"\",\"deviceType\":\""+deviceType+"\",\"osVersion\":"+osVersion+",\"osType\":\""+osType+"\",\"imei\":\""+imei+"\",\"mac\":\""+mac+"\"}}";

				// When paramMap maps update to "update", this context replaces the one above. It
				// carries ext as authExt, dn as both regExt and dn, and a smaller devices object.
				if ("update".equals(paramMap.get("update"))) {
					String ext = paramMap.get("ext");
					String dn = paramMap.get("dn");
					contextStr = "{\"appID\":\"" + appID + "\",\"transNo\":\"" + transNo + "\",\"userName\":\""
							+ userName + "\",\"transType\":\"" + transType + "\",\"authExt\":\""+ext+"\",\"regExt\":\""+dn+"\",\"dn\":\""+dn+"\",\"authType\":\"" + authType
							+ "\",\"opType\":\""+opType+"\",\"devices\":{\"deviceName\":\""+deviceName+"\",\"deviceType\":\""+deviceType+"\",\"deviceID\":\""+deviceID+"\"}}";
				}
				JsonParser contextParser = new JsonParser();
				JsonObject contextJson = contextParser.parse(contextStr).getAsJsonObject();

				JsonObject result = new JsonObject();

				// uafResponse is added as a string primitive, so the serialized result holds the
				// response array as escaped text rather than as nested JSON.
				result.add("uafResponse", uafResponse);
				result.add("context", contextJson);
				if (null != appKey && !"".equals(appKey.trim())) {
					HashMap<String ,Object> signParamMap = new HashMap<String ,Object>();

					Map<String, Object> deviceMap = new HashMap<String, Object>();
					deviceMap.put("deviceID", "+xkVOHTXVzFOpP+YzyHsZhFbn4ldgiWXGZ/eGL5NHB7hXTn46LeqOPfYQk+YO9QL");
					deviceMap.put("deviceName", "HUAWEI NXT-AL10");
					deviceMap.put("deviceAliasName", "HWNXT");
					deviceMap.put("deviceType", "HUAWEI");
					deviceMap.put("osType", "android");
					deviceMap.put("osVersion", "23");
					deviceMap.put("imei", "350000000000001");
					deviceMap.put("mac", "02:00:5e:10:00:01");

					signParamMap.put("userName", userName);
					signParamMap.put("appID", appID);
					signParamMap.put("transNo", transNo);
					signParamMap.put("devices", deviceMap);
					signParamMap.put("transType", transType);
					signParamMap.put("authType", authType);
					signParamMap.put("opType", opType);

					String sign = Util.signStr(signParamMap,secret);
					String license = "{ \"appKey\":\"" + appKey + "\", \"sign\":\"" + sign + "\"}";
					JsonParser licenseParser = new JsonParser();
					JsonObject licenseJson = licenseParser.parse(license).getAsJsonObject();
					result.add("license",licenseJson);
				}
				return result.toString();
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}
		}
		// A null request also yields null, without creating a client.
		return null;
	}

	/**
	 * Same flow as getRegResponse, but it adds an authentication block and
	 * passes testClientAddUVI to the client.
	 */
	public static String getAuthResponse(Map<String, String> paramMap,String uafRequestMessage){
		String appID = paramMap.get("appID");
		String transNo = paramMap.get("transNo");
		String userName = paramMap.get("userName");
		String transType = paramMap.get("transType");
		String authType = paramMap.get("authType");
		String opType = paramMap.get("opType");
		String deviceID = paramMap.get("deviceID");
		String deviceName = paramMap.get("deviceName");
		String deviceAliasName = paramMap.get("deviceAliasName");
		String deviceType = paramMap.get("deviceType");
		String osType = paramMap.get("osType");
		String osVersion = paramMap.get("osVersion");
		String imei = paramMap.get("imei");
		String mac = paramMap.get("mac");

		String testClientPropFilePath = paramMap.get("testClientPropFilePath");
		String userRegface = paramMap.get("testClientUserRegFace");
		String userRegVoice = paramMap.get("testClientUserRegVoice");
		String userAuthFace = paramMap.get("testClientUserAuthFace");
		String userCardName = paramMap.get("testClientUserCardName");
		String userCardNO = paramMap.get("testClientUserCardNO");
		String userAuthVoice = paramMap.get("testClientUserAuthVoice");
		String appKey = null;
		String secret = null;
		// Passed straight to the test client as its third argument, where getRegResponse passes
		// "0".
		String isAddUVI =paramMap.get("testClientAddUVI");

		if (uafRequestMessage != null) {
			uafRequestMessage = uafRequestMessage.replaceAll("\\\\","");
			String response = null;
			try {
				UAFTestClient testClient = new UAFTestClient(testClientPropFilePath);
				response = testClient.process(uafRequestMessage, userName,isAddUVI);
				JsonParser uafParser = new JsonParser();
				JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
				JsonPrimitive uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
				String responseStr = null;

				// Uses the same text comparison as getRegResponse, but the certificate branch
				// calls createAuthAssertion.
				if(authType.compareTo("20")>=0) {
					 responseStr = UAFCertService.createAuthAssertion(uafRequestMessage);
					responseStr = responseStr.replaceAll("\"", "\\\\\"");
					responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
					responseJson = uafParser.parse(responseStr).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
				}else if(authType.compareTo("10") >= 0){
					String aaid = null;
					JsonParser uafRequestParser = new JsonParser();
					// Unlike registration, no disallowed list is checked here. The aaid comes from
					// the first entry of the first accepted group, quotes included.
					String uafRequest = uafRequestMessage.substring(1, uafRequestMessage.length() - 1);
					JsonObject policyObject = uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("policy");
					JsonArray acceptedPolicys = policyObject.getAsJsonArray("accepted");
					JsonObject acceptedPolicy1 = acceptedPolicys.get(0).getAsJsonArray().get(0).getAsJsonObject();
					JsonElement aaidJson = acceptedPolicy1.getAsJsonArray("aaid").get(0);
					aaid = aaidJson.toString();
					JsonPrimitive challengeObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonPrimitive("challenge");
					String challengeObjectStr=challengeObject.getAsString();
					JsonPrimitive appIDObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("header").getAsJsonPrimitive("appID");
					String appIDObjectStr=appIDObject.getAsString();
					responseStr = uafResponse.toString();
					responseStr = responseStr.substring(2, responseStr.length() - 2);
					responseStr = responseStr.replaceAll("\\\\", "");

					JsonObject uafResponseJson = uafParser.parse(responseStr).getAsJsonObject();
					// The removed assertions are replaced by an authentication block chosen by the
					// exact authType below.
					uafResponseJson.remove("assertions");
					String authenticationStr = "";
					// Each check below is an exact match, so at most one of "10" to "13" applies.
					// Any other value in this range leaves authenticationStr empty; Gson parses
					// that to JSON null, getAsJsonObject throws, and the method returns null.
					if (authType.compareTo("10") == 0) {
						String content = Util.getBASE64(Util.image2byte(userAuthFace));
						// the photo is encrypted with a key derived from appID + challenge
						String r =appIDObjectStr+challengeObjectStr;
						byte[] keys =r.getBytes();
						// Uses the same key derivation as registration: SHA-256 of the appID and
						// challenge text from the request.
						content=Util.getBASE64(Util.Aes256Encode(Util.getByteFromBASE64(content),Util.getSHA256(keys)));
						authenticationStr = "{\"aaid\":" + aaid+ ",\"exts\":[{\"id\":\"photo\",\"data\":\"" + content + "\"}]}";
					}
					if (authType.compareTo("11") == 0) {
						System.out.println("add voice data");

						String content = Util.getBASE64(Util.image2byte(userAuthVoice));
						authenticationStr = "{\"aaid\":" + aaid + ",\"exts\":[";
						// Builds exts as registration does, but fills voice_data from the
						// testClientUserAuthVoice file.
						JsonArray attachJsons = acceptedPolicy1.getAsJsonArray("exts");
						for (int i = 0; i < attachJsons.size(); i++) {
							JsonObject attachObject = attachJsons.get(i).getAsJsonObject();
							System.out.println(i);
							System.out.println(attachObject.toString());
							String aID = attachObject.getAsJsonPrimitive("id").getAsString();
							String aContext = attachObject.getAsJsonPrimitive("data").getAsString();
							if (aID.compareToIgnoreCase("voice_text") == 0) {
								aID = "voice_data";
								aContext = content;
							}
							authenticationStr += "{\"id\":\"" + aID + "\",\"data\":\"" + aContext + "\"},";
						}
						authenticationStr = authenticationStr.substring(0, authenticationStr.length() - 1);
						authenticationStr += "]}";

					}

					if (authType.compareTo("12") == 0) {
						// Card name and number are Base64-encoded from their default-charset
						// bytes. A missing testClientUserCardName or testClientUserCardNO key
						// throws here and leads to a null return.
						String name = Util.getBASE64(userCardName.getBytes());
						String no = Util.getBASE64(userCardNO.getBytes());

						authenticationStr = "{\"aaid\":" + aaid + ",\"exts\":[{\"id\":\"cardname\",\"data\":\"" + name
								+ "\"},{\"id\":\"cardno\",\"data\":\"" + no + "\"}],\"ext\":[]}";
					}
					if (authType.compareTo("13") == 0) {
						System.out.println("add (realName + face) info");
						String name = Util.getBASE64(userCardName.getBytes());
						String no = Util.getBASE64(userCardNO.getBytes());
						// Unlike authType "10", the photo here is only Base64-encoded, not
						// encrypted.
						String face = Util.getBASE64(Util.image2byte(userAuthFace));

						authenticationStr = "{\"aaid\":" + aaid + ",\"exts\":[{\"id\":\"cardname\",\"data\":\"" + name
								+ "\"},{\"id\":\"cardno\",\"data\":\"" + no + "\"},{\"id\":\"photo\",\"data\":\""+face+"\"}],\"ext\":[]}";
					}

					JsonParser authenticationParser = new JsonParser();
					JsonObject authenticationJson = authenticationParser.parse(authenticationStr).getAsJsonObject();
					uafResponseJson.add("authentication", authenticationJson);
					responseStr = uafResponseJson.toString();
					responseStr = responseStr.replaceAll("\"","\\\\\"");
					responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
					responseJson = uafParser.parse(responseStr).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
				}
				if("1".equals(isAddUVI))
					responseStr = uafResponse.toString();

				String contextStr = null;
				// For authTypes other than "12" and "13", the context carries ext and lists
				// authType in an array. For those two, authType is a plain string and ext is left
				// out.
				if (authType.compareTo("12") != 0 && authType.compareTo("13") != 0) {
					String ext = paramMap.get("ext");
					contextStr = "{\"userName\":\""+ userName + "\",\"transNo\":\"" + transNo + "\",\"ext\":\""+ext+"\",\"transType\":\""+ transType +
							"\",\"authType\":[\"" + authType + "\"],\"appID\":\"" + appID + "\"}";
				} else {
					contextStr = "{\"userName\":\""+ userName + "\",\"transNo\":\"" + transNo + "\",\"transType\":\""+
							transType + "\",\"authType\":\"" + authType + "\",\"appID\":\"" + appID + "\"}";
				}

				// An update value of "update" replaces either context with the same shape that
				// getRegResponse uses for updates.
				if ("update".equals(paramMap.get("update"))) {
					String ext = paramMap.get("ext");
					String dn = paramMap.get("dn");
					contextStr = "{\"appID\":\"" + appID + "\",\"transNo\":\"" + transNo + "\",\"userName\":\""
							+ userName + "\",\"transType\":\"" + transType + "\",\"authExt\":\""+ext+"\",\"regExt\":\""+dn+"\",\"dn\":\""+dn+"\",\"authType\":\"" + authType
							+ "\",\"opType\":\""+opType+"\",\"devices\":{\"deviceName\":\""+deviceName+"\",\"deviceType\":\""+deviceType+"\",\"deviceID\":\""+deviceID+"\"}}";
				}
				JsonParser contextParser = new JsonParser();
				JsonObject contextJson = contextParser.parse(contextStr).getAsJsonObject();

				JsonObject result = new JsonObject();

				result.add("uafResponse", uafResponse);
				result.add("context", contextJson);
				if (null != appKey && !"".equals(appKey.trim())) {
					HashMap<String ,Object> signParamMap = new HashMap<String ,Object>();
					signParamMap.put("userName", userName);
					signParamMap.put("appID", appID);
					signParamMap.put("transNo", transNo);
					signParamMap.put("authType", authType);
					if(authType.compareTo("12") < 0)
						signParamMap.put("transType", transType);
					String sign = Util.signStr(signParamMap,secret);

					String license = "{ \"appKey\":\"" + appKey + "\", \"sign\":\"" + sign + "\"}";

					JsonParser licenseParser = new JsonParser();
					JsonObject licenseJson = licenseParser.parse(license).getAsJsonObject();
					result.add("license",licenseJson);
				}

				String str ="{\"uafResponse\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Auth\\\",\\\"appID\\\":\\\"https://test.uafserver.example:11013/UAFSampleProxy/uaf/facets.uaf\\\",\\\"serverData\\\":\\\"0U6mRDM2V_IUnvZv0bcN-ujMlk62DXX-cTaJv2Pk3yR92KatE49JFRqtcCWr5mh773WF42BxMx1DRQYsOi0ELLVX_I7CMLHm9RFbRJ4gqqjZDMfzp2LdqEwM1UWHdwOiKR0LwMplOP-Nu8ehlNuOcj4C78Tk9yUUuLot-PMtnM467Wnpo4GtMMTpcqKE5A75Zdi3g6JvceLOIR1WuaubbGm_MgEjBhsi2lpm20_cUtjYNLOYTUAkWO6flxFVNy0hzVhs1X4rB589uneHS5mxi-2q9W6wBW2aP3UiJjdeWLhjKjuw8tHgW0dqMnYIT5n4duer8sz2GJQ_irzIbdXPDWZ5_2ZUewKr-oTYKaAR5rLRPo5VlpamLMVICefIZrhm54noslx2Xs7PFg2Fe2UFlw\\\"},\\\"fcParams\\\":\\\"eyJhcHBJRCI6Imh0dHBzOi8vdGVzdC5ub2tub2tsYWJzLmNuOjExMDEzL1VBRlNhbXBsZVByb3h5L3VhZi9mYWNldHMudWFmIiwiY2hhbGxlbmdlIjoiTzlBbGl0alRwa1RyRzhJZlFkT0tUYWUwM3Y1ckh2VTNZM2ljdWNJNnIwdyIsImZhY2V0SUQiOiJjb20ubm9rbm9rLmFuZHJvaWQuc2FtcGxlYXBwIiwidGxzRGF0YSI6e319\\\",\\\"assertions\\\":[{\\\"assertionScheme\\\":\\\"UAFV1TLV\\\",\\\"assertion\\\":\\\"Aj4iAQQ-0gAPLiAA4ISKrwTVMPPO3jFQo8EnMF_SRFYPkBee4XXDE9z2RbELLgkAR01SWiMwMDAxEC4gAOOwxEKY_BwUmvv0yJlvuSQnrkHkZJuTTKSVmRt4UrhVDi4FAAEAAgIACi4gAA7YTkA6ZcpYsM5sb7Sl1osT2-REzNkqCIsbi7aVZAe6CS4gABm9Es0LkSpP18zYRDCKF7SfIDscvXhMaM-QOryp4eSkDS4EAAAAAAAEASAAln-WI4QoXjprIG5sX06FRjcF_PZEIgW-V74medd6xQ0GLkgAMEYCIQDgqY92E3amXrDLPpKTtaKJ7y3xydvSurqh9Q1GPzvvqAIhAKQuPbqIj25YAhHk2R0HREp2YKrrZaiyDk81cALSpLUz\\\"}]}]\",\"context\":{\"userName\":\"demo-user-01\",\"transNo\":\"sssddddfffffggggghhhhheeee\",\"transType\":\"00\",\"authType\":[\"00\"],\"appID\":\"1103\"}}";

				return result.toString();
			} catch (Exception e) {
				// As in getRegResponse, failures are printed and returned as null.
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Unlike the other two methods, this one does not check uafRequestMessage for null, so a null
	 * request throws NullPointerException from replaceAll before the try block is reached. The
	 * cleaned request and a fixed "0" go to UAFCertService.saveCert, whose result is returned as
	 * is, or null if it throws.
	 */
	public static String saveCert(Map<String, String> paramMap,String uafRequestMessage){
		String appID = paramMap.get("appID");
		String transNo = paramMap.get("transNo");
		String userName = paramMap.get("userName");
		String transType = paramMap.get("transType");
		String authType = paramMap.get("authType");
		String opType = paramMap.get("opType");
		String deviceID = paramMap.get("deviceID");
		String deviceName = paramMap.get("deviceName");
		String deviceAliasName = paramMap.get("deviceAliasName");
		String deviceType = paramMap.get("deviceType");
		String osType = paramMap.get("osType");
		String osVersion = paramMap.get("osVersion");
		String imei = paramMap.get("imei");
		String mac = paramMap.get("mac");

		String testClientPropFilePath = paramMap.get("testClientPropFilePath");
		String userRegface = paramMap.get("testClientUserRegFace");
		String userRegVoice = paramMap.get("testClientUserRegVoice");

		uafRequestMessage = uafRequestMessage.replaceAll("\\\\","");
		String result = null;
		try {
			result = UAFCertService.saveCert(uafRequestMessage, "0");
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}

		return result;
	}
}
