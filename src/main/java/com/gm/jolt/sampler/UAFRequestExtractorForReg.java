/*
 * Builds a UAF registration response and its request context for a JMeter Java sampler, and stores
 * the resulting JSON in thread variables. setupTest encodes the face and voice files once and
 * initialises ConfigUtil. runTest then reads its parameters and compares authType as a string
 * against "10", "11" and "20" to choose between two sources: a UAFTestClient response, optionally
 * extended with encrypted face data or voice data taken from the request policy, or a
 * UAFCertService assertion. The response is joined with a context object and, when an appKey is
 * given, a signed license, and any exception turns the sample into a 500 failure.
 */
package com.gm.jolt.sampler;

import com.gm.uaf.client.UAFTestClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;

public class UAFRequestExtractorForReg extends AbstractJavaSamplerClient
		implements Serializable {

	private final String RESPONSE_FAILED = "Failed";
	private final String RESPONSE_SUCCESS = "Successful";
	private final String RESPONSE_FAILED_CODE = "500";
	private final String RESPONSE_SUCCESS_CODE = "200";
	private final String TEST_CLIENT_PROP_FILEPATH = "testClientPropFilePath";
	private final String UAF_REQUEST_MSGINPUT = "UAFRequestMsgInput";
	/**
	 * Base64 text computed once in setupTest from the testClientUserRegFace file and reused by
	 * every runTest call on this instance; only the authType "10" path reads it.
	 */
	private String faceContent = null; 
	/**
	 * Computed once in setupTest from the testClientUserRegVoice file; only the authType "11" path
	 * reads it.
	 */
	private String voiceContent = null; 
	@Override
	public void setupTest(JavaSamplerContext context) {
		super.setupTest(context);
		String  userRegface=context.getParameter("testClientUserRegFace");
		faceContent=Util.getBASE64(Util.image2byte(userRegface));
		String  userRegVoice=context.getParameter("testClientUserRegVoice");
		voiceContent=Util.getBASE64(Util.image2byte(userRegVoice));
		
		String testClientPropFilePath = context.getParameter(TEST_CLIENT_PROP_FILEPATH);
		System.out.println("testClientPropFilePath="+testClientPropFilePath);
		// ConfigUtil is initialised from the same property path that runTest later hands to
		// UAFTestClient.
		ConfigUtil.init(testClientPropFilePath);
	}

	public SampleResult runTest(JavaSamplerContext context) {
		SampleResult s = new SampleResult();
		s.sampleStart();
		s.setSampleLabel("UAFRequestExtractor");
		JMeterVariables vars = JMeterContextService.getContext().getVariables();

		String testClientPropFilePath = context
				.getParameter(TEST_CLIENT_PROP_FILEPATH);
		String uafRequestMessage = context.getParameter(UAF_REQUEST_MSGINPUT);
		String userName = context.getParameter("testClientUserName");
		
		String appID = context.getParameter("testClientAppID");
		String opType = context.getParameter("testClientOpType");
		String transType = context.getParameter("testClientTransType");
		String authType = context.getParameter("testClientAuthType");
		String transNo = context.getParameter("testClientTransNo");
		
		String appKey = context.getParameter("testClientAppKey");
		String  secret=context.getParameter("testClientSecret");		
		
		String  deviceIdRandom=context.getParameter("deviceIdRandom");
		
		String  ext=context.getParameter("ext");
		String  secrettext=context.getParameter("secrettext");
		JsonObject result = new JsonObject();

		if (uafRequestMessage != null) {
			// The regex "\\\\" matches one backslash, so every backslash is dropped, e.g.
			// [{\"a\":1}] becomes [{"a":1}] before the request is parsed or passed on.
			uafRequestMessage = uafRequestMessage.replaceAll("\\\\", "");
			
			String response = null;
			String responseStr = null;
			JsonObject responseJson = null;
			JsonParser uafParser = new JsonParser();
			JsonPrimitive uafResponse = null;
		
			try {
				
				// String comparison, not numeric: "00", "10" and "11" sort below "20" and take
				// this branch, while "20", "21" or "3" do not.
				if(authType.compareTo("20")<0){
					UAFTestClient testClient = new UAFTestClient(testClientPropFilePath);
					// The reply must parse as a JSON object whose uafResponse member is a
					// primitive; otherwise the exception goes to the catch below.
					response = testClient.process(uafRequestMessage,userName,"0");	
					responseJson = uafParser.parse(response).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
					
					// challenge
					JsonParser uafRequestParser = new JsonParser();
					// Drops the first and last characters, the brackets of a one-element array
					// such as [{...}], so the single request object can be parsed.
					String uafRequest = uafRequestMessage.substring(1, uafRequestMessage.length()-1);
					JsonPrimitive userNameObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonPrimitive("username");
					
					JsonPrimitive challengeObject =uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonPrimitive("challenge");
					String challengeObjectStr = challengeObject.getAsString();
					
					// appID
					JsonPrimitive appIDObject = uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("header").getAsJsonPrimitive("appID");
					String appIDObjectStr = appIDObject.getAsString();
					
					String un = userNameObject.getAsString();
					// If no user name parameter is set, the part of the request's username before
					// the first underscore is used, e.g. "user_7" gives "user".
					String[] uns = un.split("_");
					if (null == userName || "".equals(userName.trim())) {
						userName = uns[0];
					}
					
					// add content result
					if (authType.compareTo("10") >= 0) {
						String aaid = null;
						// get disAllowedPolicys
						JsonObject policyObject = uafRequestParser.parse(uafRequest).getAsJsonObject().
														getAsJsonObject("policy");
						// Any disallowed aaid equal to one of the two listed values ends the
						// sample at once as a failure with no response data, before the response
						// is rewritten.
						if (policyObject.has("disallowed")) {
							JsonArray disAllowedPolicys = policyObject.getAsJsonArray("disallowed");
							for (int i = 0; i < disAllowedPolicys.size(); i++) {
								JsonArray aaids =disAllowedPolicys.get(i).
												getAsJsonObject().getAsJsonArray("aaid");
								for (int j = 0; j < aaids.size(); j++) {
									String tmpAAID = aaids.get(j).getAsString();
									System.out.println("disallowed aaid:["+tmpAAID+"]");
									if (tmpAAID.equals("004A#01B0") || tmpAAID.equals("004A#01B1")) {
										System.out.println("this aaid disallowed");
										s.setResponseCode(RESPONSE_FAILED_CODE);
										s.setResponseMessage(RESPONSE_FAILED);
										s.setSuccessful(false);	
										s.sampleEnd();
										return s;
									}
								}
							}
						}
						// policy
						JsonArray acceptedPolicys = policyObject.getAsJsonArray("accepted");
					
						// get accepted policy
						JsonObject acceptedPolicy1 =acceptedPolicys.get(0).getAsJsonArray().get(0).getAsJsonObject();
						// get acceptedPolicys aaid
						JsonElement aaidJson = acceptedPolicy1.getAsJsonArray("aaid").get(0);
						// toString keeps the JSON quotes around the aaid, which is why the
						// registration strings below insert it without adding quotes.
						aaid =aaidJson.toString();
					
						// new result for addition
						responseStr = uafResponse.toString();
						// toString gives the quoted, escaped text, e.g. "[{\"a\":1}]"; cutting two
						// characters from each end leaves {\"a\":1}, and removing the backslashes
						// gives a parseable object.
						responseStr = responseStr.substring(2, responseStr.length()-2);
						responseStr = responseStr.replaceAll("\\\\", "");
					
						// get uaf response content
						JsonObject uafResponseJson = uafParser.parse(responseStr).getAsJsonObject();
						// The assertions member is removed from the test client response before
						// registration data is added to it.
						uafResponseJson.remove("assertions");
						
						// add input info
						if (authType.compareTo("10") ==0) {
							System.out.println("add face image");
							String registrationStr = "";					
							// The AES key is the SHA-256 of appID followed by challenge, both
							// taken from the request, as bytes in the platform default charset.
							String r = appIDObjectStr+challengeObjectStr;
							System.out.println("r:"+r);
							byte[] keys = r.getBytes();
							// The face content is decoded from base64, encrypted with that key and
							// base64-encoded again to become the photo extension's data.
							String faceContentStr = Util.getBASE64(Util.Aes256Encode(Util.getByteFromBASE64(faceContent),Util.getSHA256(keys)));
							registrationStr = "{\"aaid\":"+ aaid+",\"exts\":[{\"id\":\"photo\",\"data\":\"" + faceContentStr+"\"}]}";
							
							System.out.println(registrationStr);
							// new add json
							JsonParser registrationParser = new JsonParser();
							JsonObject registrationJson = registrationParser.parse(registrationStr).getAsJsonObject();
						
							// add registration info
							uafResponseJson.add("registration", registrationJson);
						}
						
						if (authType.compareTo("11") ==0) {
							System.out.println("add voice data");
							long startTime = System.currentTimeMillis();
							String registrationStr = "";									
							registrationStr = "{\"aaid\":"+ aaid+",\"exts\":[";
							
							System.out.println("read voice file end");
							// get attach info
							JsonArray attachJsons = acceptedPolicy1.getAsJsonArray("exts");
							
							// Each extension of the accepted policy is copied as id and data; a
							// voice_text entry is renamed voice_data and its data is replaced by
							// the voice content read in setupTest. Values are inserted without
							// JSON escaping.
							for(int i=0;i<attachJsons.size();i++){
								JsonObject attachObject =attachJsons.get(i).getAsJsonObject();
								System.out.println(i);
								System.out.println(attachObject.toString());
								String aID = attachObject.getAsJsonPrimitive("id").getAsString();
								String aContext =attachObject.getAsJsonPrimitive("data").getAsString();						
								if(aID.compareToIgnoreCase("voice_text")==0){
									 aID = "voice_data";
									 aContext =voiceContent;									 
								}								
								// new add json
								registrationStr += "{\"id\":\"" + aID+"\",\"data\":\"" + aContext+"\"},";
							
							}
							// Removes the comma after the last entry before the array and the
							// object are closed.
							registrationStr=registrationStr.substring(0, registrationStr.length()-1);
							registrationStr+="]}";
							// new add json
							JsonParser registrationParser = new JsonParser();
							JsonObject registrationJson = registrationParser.parse(registrationStr).getAsJsonObject();
							// add registration info
							uafResponseJson.add("registration", registrationJson);	
						  System.out.println("-------------------------------------------------"+(System.currentTimeMillis()-startTime));		
						}
			
						// get new submit result
							if (authType.compareTo("20") >= 0) {
								responseStr = UAFCertService.createRegAssertion(uafRequestMessage);
								vars.put("uafResponse", responseStr.replaceAll("\"", "\\\\\""));
								responseStr = responseStr.replaceAll("\"", "\\\\\"");
								responseStr = "{\"uafResponse\":"+"\"["+responseStr+"]"+"\"}";
							} else {
								responseStr = uafResponseJson.toString();
								vars.put("uafResponse", responseStr.replaceAll("\"", "\\\\\""));
								responseStr = responseStr.replaceAll("\"", "\\\\\"");
								responseStr = "{\"uafResponse\":"+"\"["+responseStr+"]"+"\"}";
							}						
						
						// The serialized response has its quotes escaped and is wrapped as
						// {"uafResponse":"[...]"}. Parsing that wrapper undoes the escapes, so
						// uafResponse becomes a string whose value is the array text, e.g. {"a":1}
						// ends as the string [{"a":1}]. The uafResponse variable holds the escaped
						// form without the wrapper.
						responseJson = uafParser.parse(responseStr)
								.getAsJsonObject();
						uafResponse = responseJson
								.getAsJsonPrimitive("uafResponse");

					}
				} else {
					// The certificate path sends the whole backslash-stripped request to
					// UAFCertService and wraps its result the same way as the test client path.
					responseStr = UAFCertService.createRegAssertion(uafRequestMessage);
					vars.put("uafResponse", responseStr.replaceAll("\"", "\\\\\""));
					responseStr = responseStr.replaceAll("\"", "\\\\\"");
					responseStr = "{\"uafResponse\":"+"\"["+responseStr+"]"+"\"}";
					
					responseJson = uafParser.parse(responseStr).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
				}
					
				// get submit result

				String contextStr = null;
				// Values are concatenated without escaping. ext goes in unquoted, so it must
				// itself be valid JSON text; a blank ext goes in as null.
				contextStr = "{\"appID\":" + "\"" + appID + "\"" + ","
						+ "\"opType\":" + "\"" + opType + "\"" + ","
						+ "\"transNo\":" + "\"" + transNo +  "\"" + ","
						+ "\"userName\":" + "\"" + userName +  "\"" + ","
						+ "\"transType\":" + "\"" + transType + "\"" + ","
						+ "\"authType\":" + "\"" + authType + "\"" + ","
						+ "\"devices\":{\"deviceID\":\""+deviceIdRandom+"\","
						+ "\"deviceName\":\"HUAWEI NXT-AL10\","
						+ "\"deviceType\":\"HUAWEI\","
						+ "\"deviceAliasName\":\"HWNXT\","
						+ "\"osVersion\":23,"
						+ "\"osType\":\"android\","
						+ "\"imei\":\"869906024340331\","
						+ "\"mac\":\"48:db:50:db:87:ad\"},"
						+ "\"ext\":"+(null == ext || "".equals(ext.trim()) ? "null" : ext)+","
						+ "\"secrettext\":\""+secrettext+"\","
						+ "\"from\":\"01\"}";
				// A value that breaks the JSON text, such as a quote in a parameter, makes this
				// parse throw and the sample fail.
				JsonParser contextParser = new JsonParser();
				JsonObject contextJson = contextParser.parse(contextStr)
						.getAsJsonObject();

				// uafResponse is null when the test client reply has no such member, and Gson then
				// stores JSON null.
				result.add("uafResponse", uafResponse);
				result.add("context", contextJson);
				
				// 加入license
				if (null != appKey && !"".equals(appKey.trim())) {
					HashMap signParamMap = new HashMap();
					Map<String, Object> deviceMap = new HashMap<String, Object>();
					// This device map uses a fixed deviceID rather than deviceIdRandom, and
					// osVersion as a string, so it differs from the devices object in the context.
					deviceMap.put("deviceID","+xkVOHTXVzFOpP+YzyHsZhFbn4ldgiWXGZ/eGL5NHB7hXTn46LeqOPfYQk+YO9QL");
					deviceMap.put("deviceName","HUAWEI NXT-AL10");
					deviceMap.put("deviceType" ,"HUAWEI");
					deviceMap.put("osType", "android");
					deviceMap.put("osVersion", "23");
					deviceMap.put("imei", "869906024340331");
					deviceMap.put("mac", "48:db:50:db:87:ad");
					signParamMap.put("userName", userName);
					signParamMap.put("appID", appID);
					signParamMap.put("transNo", transNo);
					signParamMap.put("devices", deviceMap);
					signParamMap.put("transType", transType);
					signParamMap.put("authType",authType);
					signParamMap.put("opType", opType);
					String sign = Util.signStr(signParamMap, secret);
					String license = "{ \"appKey\":" + "\"" + appKey + "\","
							+ " \"sign\":" + "\"" + sign + "\"}";
					JsonParser licenseParser = new JsonParser();
					JsonObject licenseJson = licenseParser.parse(license)
							.getAsJsonObject();
					result.add("license", licenseJson);
				}
		
			
				vars.put("UAFResponseMsgOut", result.toString());
				// The same JSON is also stored under a variable named by the user name, so each
				// name gets its own copy, and a later sample with the same name overwrites it.
				vars.put(userName, result.toString());

			} catch (Exception ex) {
				// Any exception lands here, including a missing parameter or malformed JSON. The
				// sample fails with code 500 and no response data, and any variables already set
				// stay set.
				ex.printStackTrace();
				s.setResponseCode(RESPONSE_FAILED_CODE);
				s.setResponseMessage(RESPONSE_FAILED);
				s.setSuccessful(false);
				s.sampleEnd();
				return s;
			}

			s.setResponseData(result.toString().getBytes());
			s.setResponseCode(RESPONSE_SUCCESS_CODE);
			// The message carries the user name finally used, which may have been taken from the
			// request.
			s.setResponseMessage(RESPONSE_SUCCESS+"-"+userName);
			s.setSuccessful(true);
			s.sampleEnd();
			return s;
		} else {
			// Without a UAFRequestMsgInput parameter the sample fails without calling any client.
			s.setResponseData("uafRequestMessage is null".getBytes());
			s.setResponseCode(RESPONSE_FAILED_CODE);
			s.setResponseMessage(RESPONSE_FAILED);
			s.setSuccessful(false);
			s.sampleEnd();
			return s;

		}

	}

	/**
	 * Defaults shown in the JMeter GUI. authType "00" sorts below "10", so by default only the
	 * test client response is used, with no registration data added.
	 */
	public Arguments getDefaultParameters() {
		Arguments args = new Arguments();
		args.addArgument(TEST_CLIENT_PROP_FILEPATH, "");
		args.addArgument(UAF_REQUEST_MSGINPUT, "");
		args.addArgument("testClientUserName", "");
		args.addArgument("testClientAppID", "1103");
		args.addArgument("testClientOpType", "00");
		args.addArgument("testClientTransType", "01");
		args.addArgument("testClientAuthType", "00");
		args.addArgument("testClientTransNo", "qwertyuiopassdfgggg");
		args.addArgument("testClientUserRegFace", "");
		args.addArgument("testClientUserRegVoice", "");
		args.addArgument("testClientAppKey", "");
		args.addArgument("testClientSecret", "");
		args.addArgument("challenge", "");
		args.addArgument("deviceIdRandom", "");
		args.addArgument("ext", "");
		args.addArgument("secrettext", "");
		return args;
	}

}
