/*
 * Drives an HTTP server through complete UAF request-and-response exchanges as a command-line
 * check. main loads a properties file and layers it over built-in defaults in the static paramMap.
 * It then runs registration, authentication, certificate update and deletion, in that order,
 * against one host and one random userName. Each flow copies paramMap into a local map, builds a
 * JSON context by string concatenation and posts it through a one-line helper bound to a single
 * endpoint. Any uafRequest in the reply goes to TestInterfaceService, which produces the next
 * message. Most flows throw a RuntimeException when a statusCode differs from the expected value,
 * while testRegReceive prints the error and returns.
 */
package com.gm.jolt.sampler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class TestInterfaceUtil {

	private static String host = "192.168.6.140:8080";
	/**
	 * Shared request parameters: defaults written in main, then overridden by the config file.
	 * Every flow copies it into a local map before adding its own keys, so per-flow changes such
	 * as authType 12 or the update marker never reach later flows.
	 */
	private static Map<String, String> paramMap = new HashMap<String, String>();
	
	/**
	 * Expects the path of a properties file as args[0]; with no argument, the array access throws
	 * before any request is sent. The call order matters: authentication, certificate update and
	 * deletion all act on the registration made by testRegReceive, found through the shared
	 * userName, appID and deviceID.
	 */
	public static void main(String[] args) throws Exception {
		String testInterfaceConfigFile = args[0];
		Properties ptemp = new Properties();
		FileInputStream configIn = new FileInputStream(testInterfaceConfigFile);
		ptemp.load(configIn);
		configIn.close();
		// Keys starting with testClient never appear in the request JSON built in this class. They
		// reach ConfigUtil and TestInterfaceService only through paramMap and the copied local
		// maps.
		paramMap.put("testClientPropFilePath", "src/main/resources/client.properties");
		paramMap.put("testClientUserRegFace", "src/main/resources/user-data/face1.jpg");
		paramMap.put("testClientUserRegVoice", "src/main/resources/user-data/voice1.wav");
		paramMap.put("testClientUserAuthFace", "src/main/resources/user-data/face1.jpg");
		paramMap.put("testClientUserAuthVoice", "src/main/resources/user-data/voice1.wav");
		paramMap.put("testClientUserCardName", "XXX");
		paramMap.put("testClientUserCardNO", "22XXXXXXXXXXXXXXXXX");
		paramMap.put("testClientAddUVI", "0");
		Random random=new Random();  
		// nextInt(9999) yields 0 to 9998, so the default userName ranges from test-0 to test-9998.
		// The name changes between runs, but two runs can draw the same number. A userName in the
		// config file replaces it, because putAll runs afterwards.
		final int r = random.nextInt(9999);
		paramMap.put("appID", "1103");
		// One fixed transNo is reused by every request in every flow, including the adduvi and
		// idauth calls.
		paramMap.put("transNo", "sssddddfffffggggghhhhheeee");
		paramMap.put("userName", "test-"+r);
		paramMap.put("transType", "02");
		paramMap.put("authType", "21");
		paramMap.put("opType", "00");
		// dn and ext are opaque strings passed through unchanged. testUpdateCert sends dn as both
		// regExt and dn, and sends ext as authExt.
		paramMap.put("dn", "eyJjYXJkTk8iOiIxMjM0NTY3ODkxMjM0NTY3ODkiLCJjYXJkVHlwZSI6IjAxIiwiY2FyZE5hbWUiOiJ0ZXN0In0");
		paramMap.put("ext", "eyJzaG93RmxhZyI6IjAwIn0");
		// The device fields below are copied into each flow's devices block; only deviceName,
		// deviceType and deviceID are sent. The other device keys are read into locals but never
		// placed in any request here.
		paramMap.put("deviceID", "hw+xkVOHTXVzFOpP+YzyHsZhFbn4ldgiWXGZ/eGL5NHB7hXTn46LeqOPfYQk+YO9QL");
		paramMap.put("deviceName", "HUAWEI NXT-AL10");
		paramMap.put("deviceAliasName", "HWNXT");
		paramMap.put("deviceType", "HUAWEI");
		paramMap.put("osType", "android");
		paramMap.put("osVersion", "23");
		paramMap.put("imei", "869906024340331");
		paramMap.put("mac", "48:db:50:db:87:ad");
		
		// values from the config file override the defaults above
		paramMap.putAll(((Map)ptemp));
		
		// Runs after putAll, so a testClientPropFilePath set in the config file replaces the
		// default path before ConfigUtil is initialised with it.
		ConfigUtil.init(paramMap.get("testClientPropFilePath"));
		host = ptemp.getProperty("host","127.0.0.1:8080");
		System.out.println("host:"+host);
		
		// Set before the first flow starts, so it is already true whenever a flow calls
		// TestInterfaceService.
		UAFCertService.isRSA = true;
		testRegReceive();
		// The 0 passed here is stored as the string "0" under testClientAddUVI in the
		// authentication flow's map copy.
		testAuthReceive(0);
		testUpdateCert();
		testRegDelete();
		// Reached only when no flow has thrown.
		System.out.println("all request is ok");
	}
	
	/**
	 * Runs a three-message certificate update, all posted to /uaf/cert/update. The context request
	 * must return 1201 with a uafRequest, which getAuthResponse answers. That reply must again be
	 * 1201 with a uafRequest, which getRegResponse answers. The third reply is expected to be
	 * 1200. A status other than 1201 at either of the first two steps throws; a status other than
	 * 1200 at the third is only printed.
	 */
	private static void testUpdateCert(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		// These two entries change only the local copy: testClientAddUVI is reset to 0, and an
		// update key is added so TestInterfaceService receives it along with the rest of the map.
		map.put("testClientAddUVI", "0");
		map.put("update", "update");
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	String ext = map.get("ext");
    	String dn = map.get("dn");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	// Values are inserted without JSON escaping, so each must be free of double quotes and
    	// backslashes, or the server receives malformed JSON. authType goes out as a plain string
    	// here, not as an array.
    	String requestJson = "{\"context\":{"+
    			"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"userName\":\""+userName+"\","+
        		"\"transType\":\""+transType+"\","+
        		"\"authExt\":\""+ext+"\","+
        		"\"regExt\":\""+dn+"\","+
        		"\"dn\":\""+dn+"\","+
        		"\"authType\":\""+authType+"\","+
        		"\"opType\":\""+opType+"\","+
        		"\"devices\":{" +
        			"\"deviceName\":\""+deviceName+"\"," +
        			"\"deviceType\":\""+deviceType+"\"," +
        			"\"deviceID\":\""+deviceID+"\"" +
        		"}}}";
    	String response = testUpdateCert(requestJson);
    	JsonParser uafParser = new JsonParser();
		// getAsJsonObject throws if the body is not a JSON object. getAsJsonPrimitive returns null
		// when statusCode is absent, so such a reply fails with a NullPointerException on the next
		// line instead of reaching the error branch.
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		// Unlike the other flows, the first two update steps expect 1201 instead of 1200 before
		// continuing.
		if(statusCodeInt == 1201){
			System.out.println("/uaf/cert/update1------------ok");
			JsonPrimitive uafRequest = responseJson.getAsJsonPrimitive("uafRequest");
	    	// The first challenge is answered as an authentication, built from the local map that
	    	// carries the update marker and testClientAddUVI 0.
	    	String outMessage = TestInterfaceService.getAuthResponse(map, uafRequest.getAsString());
	    	String authSendResponse = testUpdateCert(outMessage);
	    	JsonObject authSendResponseJson = uafParser.parse(authSendResponse).getAsJsonObject();
			JsonPrimitive authSendStatusCode = authSendResponseJson.getAsJsonPrimitive("statusCode");
			int authSendStatusCodeInt = authSendStatusCode.getAsInt();
			if(authSendStatusCodeInt == 1201){
				System.out.println("/uaf/cert/update2------------ok");
				JsonPrimitive uafRegRequest = authSendResponseJson.getAsJsonPrimitive("uafRequest");
		    	// The second challenge is answered as a registration, and the result is posted
		    	// back to the same update endpoint.
		    	String regOutMessage = TestInterfaceService.getRegResponse(map, uafRegRequest.getAsString());
				String regSendResponse = testUpdateCert(regOutMessage);
				JsonObject regSendResponseJson = uafParser.parse(regSendResponse).getAsJsonObject();
				JsonPrimitive regSendStatusCode = regSendResponseJson.getAsJsonPrimitive("statusCode");
				int regSendStatusCodeInt = regSendStatusCode.getAsInt();
				if(regSendStatusCodeInt == 1200){
					System.out.println("/uaf/cert/update3------------ok");
				} else {
					System.out.println("/uaf/cert/update3------------error");
					System.out.println("/uaf/cert/update3 error message:"+regSendResponse);
				}
			} else {
				System.out.println("/uaf/cert/update2------------error");
				System.out.println("/uaf/cert/update2 error message:"+authSendResponse);
				throw new RuntimeException("error");
			}
		}else{
    		System.out.println("/uaf/cert/update1------------error");
    		System.out.println("/uaf/cert/update1 error message:"+response);
    		throw new RuntimeException("error");
		}
    }
	
	/**
	 * Registers userName. The context goes to /uaf/reg/receive, the returned uafRequest is
	 * answered with getRegResponse, and the answer goes to /uaf/reg/send. When authType is 20 or
	 * above, the certificate from the send reply is also saved, its keyId is sent to updatestatus,
	 * and the registration is activated. Each failure is printed and ends the method without
	 * throwing, so main goes on to authentication.
	 */
	private static void testRegReceive(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	String dn = map.get("dn");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	// This context carries dn but no ext, and sends authType as a plain string, whereas the
    	// authentication context wraps it in an array.
    	String requestJson = "{\"context\":{"+
    			"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"userName\":\""+userName+"\","+
        		"\"transType\":\""+transType+"\","+
        		"\"authType\":\""+authType+"\","+
        		"\"opType\":\""+opType+"\","+
        		"\"dn\":\""+dn+"\","+
        		"\"devices\":{" +
        			"\"deviceName\":\""+deviceName+"\"," +
        			"\"deviceType\":\""+deviceType+"\"," +
        			"\"deviceID\":\""+deviceID+"\"" +
        		"}}}";
    	String response = testRegReceive(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/reg/receive-------------ok");
        	JsonPrimitive uafRequest = responseJson.getAsJsonPrimitive("uafRequest");
        	String outMessage = TestInterfaceService.getRegResponse(map, uafRequest.getAsString());
        	String regSendResponse = testRegSend(outMessage);
        	JsonObject regSendResponseJson = uafParser.parse(regSendResponse).getAsJsonObject();
			JsonPrimitive regSendStatusCode = regSendResponseJson.getAsJsonPrimitive("statusCode");
			int regSendStatusCodeInt = regSendStatusCode.getAsInt();
			if(regSendStatusCodeInt == 1200){
				System.out.println("/uaf/reg/send----------------ok");
				// certificate-based auth types also need status update and activation
				if(authType.compareTo("20") >= 0){
					uafRequest = regSendResponseJson.getAsJsonPrimitive("uafRequest");
					// saveCert turns the send reply's uafRequest into JSON text whose keyId the
					// status update needs. If that text has no keyId, the chained call throws a
					// NullPointerException.
					String saveCertMessage = TestInterfaceService.saveCert(map, uafRequest.getAsString());
					JsonObject saveCertMessageJson = uafParser.parse(saveCertMessage).getAsJsonObject();
					String keyId = saveCertMessageJson.getAsJsonPrimitive("keyId").getAsString();
					// uafResponse is a string that itself holds a JSON array, so its quotes are
					// escaped twice: the Java literal \\\" becomes \" in the body, and the server
					// sees a string value of [{"keyID":"<keyId>"}].
					String updateStatusContext = "{\n"+
							"\"context\":{\n"+
								"\"userName\":\""+userName+"\",\n"+
								"\"appID\":\""+appID+"\",\n"+
								"\"transNo\":\""+transNo+"\"\n"+
							"},\n"+
							"\"uafResponse\":\"[{\\\"keyID\\\":\\\""+keyId+"\\\"}]\"\n"+
							"}\n";
					String updateStatusResponse = testUpdateStatus(updateStatusContext);
					JsonObject updateStatusResponseJson = uafParser.parse(updateStatusResponse).getAsJsonObject();
					JsonPrimitive updateStatusStatusCode = updateStatusResponseJson.getAsJsonPrimitive("statusCode");
					int updateStatusStatusCodeInt = updateStatusStatusCode.getAsInt();
					// A failed status update returns here, so activation is never attempted for a
					// key that was not updated.
					if(updateStatusStatusCodeInt != 1200){
						System.out.println("/uaf/cert/updatestatus-------error");
						System.out.println("/uaf/cert/updatestatus error message:"+updateStatusResponse);
						return;
					}else{
						System.out.println("/uaf/cert/updatestatus-------ok");
					}
					// activateType and activateAppID are fixed literals. The devices block repeats
					// the name, type and ID sent at registration.
					String activateContext = "{\n"+
							"\"context\":{\n"+
								"\"transNo\":\""+transNo+"\",\n"+
								"\"userName\":\""+userName+"\",\n"+
								"\"appID\":\""+appID+"\",\n"+
								"\"transType\":\""+transType+"\",\n"+
								"\"authType\":\""+authType+"\",\n"+
								"\"activateType\":\"activateType1\",\n"+
								"\"activateAppID\":\"activateAppID1\",\n"+
								"\"devices\":{" +
									"\"deviceName\":\""+deviceName+"\"," +
									"\"deviceType\":\""+deviceType+"\"," +
									"\"deviceID\":\""+deviceID+"\"" +
								"}\n"+
							"}\n"+
							"}\n";
					String activateResponse = testActivate(activateContext);
					JsonObject activateResponseJson = uafParser.parse(activateResponse).getAsJsonObject();
					JsonPrimitive activateStatusCode = activateResponseJson.getAsJsonPrimitive("statusCode");
					int activateStatusCodeInt = activateStatusCode.getAsInt();
					if(activateStatusCodeInt != 1200){
						System.out.println("/uaf/cert/activate-----------error");
						System.out.println("/uaf/cert/activate error message:"+activateResponse);
						return;
					}else{
						System.out.println("/uaf/cert/activate-----------ok");
					}
				}
			}else{
				System.out.println("/uaf/reg/send----------------error");
				System.out.println("uaf/reg/send error message:"+regSendResponse);
			}
        }else{
        	System.out.println("/uaf/reg/receive-------------error");
    		System.out.println("/uaf/reg/receive error message:"+response);
        }
    }
	
    /**
     * Each endpoint helper posts the body to one path with the content type application/fido+uaf
     * and returns the response body as a string. host is read on every call, so it must be set
     * before any helper runs.
     */
    private static String testRegReceive(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/reg/receive", requestJson, "application/fido+uaf");
    }
    
    private static String testRegSend(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/reg/send", requestJson, "application/fido+uaf");
    }
    
    private static String testUpdateStatus(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/cert/updatestatus", requestJson, "application/fido+uaf");
    }
    
    private static String testActivate(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/cert/activate", requestJson, "application/fido+uaf");
    }
    
    /**
     * Shared by all three update steps; the step is told apart only by the body posted.
     */
    private static String testUpdateCert(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/cert/update", requestJson, "application/fido+uaf");
    }
    
    /**
     * Authenticates userName. The context goes to /uaf/auth/receive, the returned uafRequest is
     * answered with getAuthResponse, and the answer goes to /uaf/auth/send. addUVI is written into
     * the local map as testClientAddUVI, so TestInterfaceService can read it. A 1200 from send
     * ends the flow, 1409 leads to the adduvi step, and any other status throws.
     */
    private static void testAuthReceive(int addUVI){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		map.put("testClientAddUVI", String.valueOf(addUVI));
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	String ext = map.get("ext");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	// authType is wrapped in a one-element array, and ext is sent under the key ext, not
    	// authExt as in the update flow.
    	String requestJson = "{\"context\":{"+
    			"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"userName\":\""+userName+"\","+
        		"\"transType\":\""+transType+"\","+
        		"\"ext\":\""+ext+"\","+
        		"\"authType\":[\""+authType+"\"],"+
        		"\"opType\":\""+opType+"\","+
        		"\"devices\":{" +
        			"\"deviceName\":\""+deviceName+"\"," +
        			"\"deviceType\":\""+deviceType+"\"," +
        			"\"deviceID\":\""+deviceID+"\"" +
        		"}}}";
    	String response = testAuthReceive(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
    		System.out.println("/uaf/auth/receive------------ok");
    		JsonPrimitive uafRequest = responseJson.getAsJsonPrimitive("uafRequest");
        	String outMessage = TestInterfaceService.getAuthResponse(map, uafRequest.getAsString());
        	String authSendResponse = testAuthSend(outMessage);
        	JsonObject authSendResponseJson = uafParser.parse(authSendResponse).getAsJsonObject();
			JsonPrimitive authSendStatusCode = authSendResponseJson.getAsJsonPrimitive("statusCode");
			int authSendStatusCodeInt = authSendStatusCode.getAsInt();
			if(authSendStatusCodeInt == 1200){
				System.out.println("/uaf/auth/send---------------ok");
			} else {
				// 1409: server asks for an additional user verification
	    		if(authSendStatusCodeInt == 1409){
	    			// The additionuvi value from the send reply is returned unchanged with the
	    			// shared transNo. The flow counts as passed only if /uaf/reg/adduvi then
	    			// answers 1200. A reply without additionuvi fails with a NullPointerException.
	    			JsonPrimitive additionuvi = authSendResponseJson.getAsJsonPrimitive("additionuvi");
	    			String additionuviStr = additionuvi.getAsString();
	    			String addUVIRequest = "{\"context\":{"+
	    					"\"transNo\":\""+transNo+"\","+
	    			        "\"additionuvi\":\""+additionuviStr+"\""+
	    			        "}}";
	    			String addUVIResponse = testAddUVI(addUVIRequest);
	    			JsonObject addUVIresponseJson = uafParser.parse(addUVIResponse).getAsJsonObject();
	    			JsonPrimitive addUVIStatusCode = addUVIresponseJson.getAsJsonPrimitive("statusCode");
	    			int addUVIStatusCodeInt = addUVIStatusCode.getAsInt();
	    			if(addUVIStatusCodeInt == 1200){
	    				System.out.println("/uaf/reg/adduvi--------------ok");
	    			} else {
	    				System.out.println("/uaf/reg/adduvi--------------error");
	    				System.out.println("/uaf/reg/adduvi error message:"+addUVIResponse);
	    				throw new RuntimeException("error");
	    			}
	    		} else {
	    			System.out.println("/uaf/auth/send---------------error");
	    			System.out.println("/uaf/auth/send error message:"+authSendResponse);
	    			throw new RuntimeException("error");
	    		}
			}
    	}else{
    		System.out.println("/uaf/auth/receive------------error");
    		System.out.println("/uaf/auth/receive error message:"+response);
    		throw new RuntimeException("error");
    	}
    }
    
    /**
     * Posts to /uaf/auth/receive; the overload with the String parameter sends the request, while
     * the int overload runs the whole authentication flow.
     */
    private static String testAuthReceive(String requestJson){
    	
    	return HttpClientUtil.post("http://"+host+"/uaf/auth/receive", requestJson, "application/fido+uaf");
    }
    
    private static String testAuthSend(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/auth/send", requestJson, "application/fido+uaf");
    }
    
    private static String testAddUVI(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/reg/adduvi", requestJson, "application/fido+uaf");
    }
    
    /**
     * Lists registrations for userName, sending only appID, transNo and userName. No uafRequest
     * follows, and a status other than 1200 throws.
     */
    private static void testDeviceList(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	// Only three fields are sent; the device values read above go unused in this request.
    	String requestJson = "{\"context\":{"+
    			"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"userName\":\""+userName+"\""+
        		"}}";
    	String response = testDeviceList(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/device/list-------------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    private static String testDeviceList(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/device/list", requestJson, "application/fido+uaf");
    }
    
    /**
     * Queries /uaf/device/support with transNo, appID and authType as a one-element array. No user
     * or device fields are sent, so the answer cannot depend on who runs the check.
     */
    private static void testDeviceSupport(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	String requestJson = "{\"context\":{"+
    			"\"transNo\":\""+transNo+"\","+
        		"\"authType\":[\""+authType+"\"],"+
        		"\"appID\":\""+appID+"\""+
        		"}}";
    	String response = testDeviceSupport(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/device/support----------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    private static String testDeviceSupport(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/device/support", requestJson, "application/fido+uaf");
    }
    
    /**
     * Same query as testDeviceSupport, plus transType as a one-element array and a devices block
     * with name and type but no deviceID, posted to the v2 path.
     */
    private static void testDeviceSupport_V2(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	String requestJson = "{\"context\":{"+
    			"\"transNo\":\""+transNo+"\","+
        		"\"authType\":[\""+authType+"\"],"+
        		"\"appID\":\""+appID+"\","+
        		"\"transType\":[\""+transType+"\"],"+
        		"\"devices\":{" +
    	        	"\"deviceName\":\""+deviceName+"\"," +
    				"\"deviceType\":\""+deviceType+"\"" +
    				"}}}";
    	String response = testDeviceSupport_V2(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/v2/device/support-------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    private static String testDeviceSupport_V2(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/v2/device/support", requestJson, "application/fido+uaf");
    }
    
    /**
     * Asks /uaf/reg/status about userName on this device. transType and authType go out as
     * one-element arrays, and only a 1200 reply passes.
     */
    private static void testRegStatus(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	String requestJson = "{\"context\":{"+
    			"\"userName\":\""+userName+"\","+
        		"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"transType\":[\""+transType+"\"],"+
        		"\"authType\":[\""+authType+"\"],"+
        		"\"devices\":{" +
        			"\"deviceName\":\""+deviceName+"\"," +
        			"\"deviceType\":\""+deviceType+"\"," +
        			"\"deviceID\":\""+deviceID+"\"" +
        		"}}}";
    	String response = testRegStatus(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/reg/status--------------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    private static String testRegStatus(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/reg/status", requestJson, "application/fido+uaf");
    }
    
    /**
     * Forces authType 12 in its local copy, leaving paramMap unchanged. The context carries only
     * appID, transNo and authType, with no userName or devices. The returned uafRequest is
     * answered with getAuthResponse and posted to /uaf/idauth/send, and a status other than 1200
     * at either step throws.
     */
    private static void testIdauthReceive(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		map.put("authType", "12");
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	String requestJson = "{\"context\":{"+
    			"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"authType\":\""+authType+"\"}}";
    	String response = testIdauthReceive(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/idauth/receive----------ok");
        	JsonPrimitive uafRequest = responseJson.getAsJsonPrimitive("uafRequest");
        	String outMessage = TestInterfaceService.getAuthResponse(map, uafRequest.getAsString());
        	String idauthSendResponse = testIdauthSend(outMessage);
        	JsonObject idauthSendResponseJson = uafParser.parse(idauthSendResponse).getAsJsonObject();
			JsonPrimitive idauthSendStatusCode = idauthSendResponseJson.getAsJsonPrimitive("statusCode");
			int idauthSendStatusCodeInt = idauthSendStatusCode.getAsInt();
			if(idauthSendStatusCodeInt == 1200){
				System.out.println("/uaf/idauth/send-------------ok");
			} else {
				throw new RuntimeException("error");
			}
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    private static String testIdauthReceive(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/idauth/receive", requestJson, "application/fido+uaf");
    }
    
    private static String testIdauthSend(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/idauth/send", requestJson, "application/fido+uaf");
    }
    
    /**
     * Posts an empty body to /uaf/extend and checks only statusCode. A reply that is not a JSON
     * object throws during parsing, before the status check.
     */
    private static void testExtend(){
    	String requestJson = "";
    	String response = HttpClientUtil.post("http://"+host+"/uaf/extend", requestJson, "application/fido+uaf");
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/extend------------------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    /**
     * Deletes the registration for userName on deviceID for the single configured authType, with
     * from fixed at 00. In main this is the last call, so a status other than 1200 here throws
     * before the success line prints.
     */
    private static void testRegDelete(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	// transType and authType are plain strings here, while testRegDeleteAll sends authType as
    	// an array.
    	String requestJson = "{\"context\":{"+
    			"\"userName\":\""+userName+"\","+
        		"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"transType\":\""+transType+"\","+
        		"\"authType\":\""+authType+"\","+
        		"\"deviceID\":\""+deviceID+"\","+
        		"\"from\":\"00\"" +
        		"}}";
    	String response = testRegDelete(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/reg/delete--------------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    private static String testRegDelete(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/reg/delete", requestJson, "application/fido+uaf");
    }
    
    /**
     * Deletes registrations for userName on deviceID across a fixed list of five authType codes.
     * The map's authType is read but not sent, so changing authType in the config file has no
     * effect on this request.
     */
    private static void testRegDeleteAll(){
    	Map<String, String> map = new HashMap<String, String>();
		map.putAll(paramMap);
		String appID = map.get("appID");
    	String transNo = map.get("transNo");
    	String userName = map.get("userName");
    	String transType = map.get("transType");
    	String authType = map.get("authType");
    	String opType = map.get("opType");
    	
    	String deviceID = map.get("deviceID");
    	String deviceName = map.get("deviceName");
    	String deviceAliasName = map.get("deviceAliasName");
    	String deviceType = map.get("deviceType");
    	String osType =  map.get("osType");
    	String osVersion = map.get("osVersion");
    	String imei = map.get("imei");
    	String mac = map.get("mac");
    	
    	String requestJson = "{\"context\":{"+
    			"\"userName\":\""+userName+"\","+
        		"\"appID\":\""+appID+"\","+
        		"\"transNo\":\""+transNo+"\","+
        		"\"deviceID\":\""+deviceID+"\","+
        		"\"authType\":[\"00\",\"01\",\"10\",\"11\",\"02\"],"+
        		"\"from\":\"00\"" +
        		"}}";
    	String response = testRegDeleteAll(requestJson);
    	JsonParser uafParser = new JsonParser();
		JsonObject responseJson = uafParser.parse(response).getAsJsonObject();
		JsonPrimitive statusCode = responseJson.getAsJsonPrimitive("statusCode");
		int statusCodeInt = statusCode.getAsInt();
		if(statusCodeInt == 1200){
        	System.out.println("/uaf/reg/deleteall-----------ok");
        }else{
        	throw new RuntimeException("error");
        }
    }
    
    /**
     * Posts to /uaf/reg/deleteall with the same content type as every other helper.
     */
    private static String testRegDeleteAll(String requestJson){
    	return HttpClientUtil.post("http://"+host+"/uaf/reg/deleteall", requestJson, "application/fido+uaf");
    }
}
