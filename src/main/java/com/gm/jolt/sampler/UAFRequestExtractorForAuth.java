/*
 * Builds a JSON authentication request body for a UAF server from a UAF authentication request
 * passed in as a JMeter sampler parameter. The auth type string picks the route. Lower types run
 * the request through UAFTestClient, and types from "10" to "14" then rewrite that response with
 * an "authentication" block holding face, voice or card data. Types from "20" up get their
 * assertion from UAFCertService instead. The resulting uafResponse string is combined with a
 * context object and, when an app key is given, a license signature. That body is stored in the
 * UAFResponseMsgOut thread variable and also returned as the sample's response data.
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

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;

public class UAFRequestExtractorForAuth extends AbstractJavaSamplerClient implements
		Serializable
{

	/**
	 * Message and code values written into the SampleResult for the failed and successful outcomes
	 * of runTest.
	 */
	private final String RESPONSE_FAILED = "Failed";
	private final String RESPONSE_SUCCESS = "Successful";
	private final String RESPONSE_FAILED_CODE = "500";
	private final String RESPONSE_SUCCESS_CODE = "200";

	/**
	 * Parameter names used both by runTest lookups and by getDefaultParameters, so the GUI
	 * defaults and the lookups stay in step.
	 */
	private final String TEST_CLIENT_PROP_FILEPATH = "testClientPropFilePath";
	private final String UAF_REQUEST_MSGINPUT = "UAFRequestMsgInput";

	/**
	 * Timing runs from sampleStart to sampleEnd, and sampleEnd is called on each of the three
	 * return paths: success, caught exception and missing request.
	 */
	public SampleResult runTest(JavaSamplerContext context)
	{

		SampleResult sampleResult = new SampleResult();
		sampleResult.sampleStart();
		sampleResult.setSampleLabel("UAFRequestExtractor1");

		// Variables of the current JMeter thread; later samplers in the same thread can read the
		// outputs written here.
		JMeterVariables vars = JMeterContextService.getContext().getVariables();

		// 接收JMeter中传递进来的参数
		String testClientPropFilePath = context.getParameter(TEST_CLIENT_PROP_FILEPATH);
		// Of these parameters only uafRequestMessage is tested for null before use; a parameter
		// that is absent but concatenated below shows up as the text "null".
		String uafRequestMessage = context.getParameter(UAF_REQUEST_MSGINPUT);

		String userName = context.getParameter("testClientUserName");
		String appID = context.getParameter("testClientAppID");
		String transNo = context.getParameter("testClientTransNo");
		String authType = context.getParameter("testClientAuthType");
		String transType = context.getParameter("testClientTransType");
		String userAuthFace = context.getParameter("testClientUserAuthFace");
		String userCardName = context.getParameter("testClientUserCardName");
		String userCardNO = context.getParameter("testClientUserCardNO");
		String userAuthVoice = context.getParameter("testClientUserAuthVoice");

		String appKey = context.getParameter("testClientAppKey");
		String secret = context.getParameter("testClientSecret");

		String isAddUVI = context.getParameter("testClientAddUVI");

		String authToken = context.getParameter("authToken");
		String authData = context.getParameter("authData");
		String challenge = context.getParameter("challenge");

		String responseStr = null;

		JsonObject result = new JsonObject();

		// 对传递进来的UAF注册信息进行判断，如果为空，则返回异常信息
		if (uafRequestMessage != null)
		{
			// 如JMeter中输入的数据为Json格式的UAF注册信息，则需要去掉多余的格式信息
				uafRequestMessage = uafRequestMessage.replaceAll("\\\\", "");
			
			// Whichever branch runs, uafResponse ends up holding the string primitive that is
			// copied into result as "uafResponse".
			String response = null;
			
			JsonObject responseJson = null;
			JsonParser uafParser = new JsonParser();
		
			JsonPrimitive uafResponse = null;
			
			try
			{
				// compareTo on strings is lexicographic, so "00" to "19" take the test-client
				// branch and "20" and above take the certificate branch; for example
				// "14".compareTo("20") is negative, while "3" sorts above "20".
				if(authType.compareTo("20") < 0)
				{
				
					// Uaf测试客户端
					UAFTestClient testClient = new UAFTestClient(testClientPropFilePath);

					// The test client's reply is parsed as a JSON object, and its "uafResponse"
					// member is taken as a primitive.
					response = testClient.process(uafRequestMessage, userName,isAddUVI);
				
					responseJson = uafParser.parse(response).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
					
					// Types from "10" up to "19" enter here; only "10" to "14" build an
					// authentication block below.
					if(authType.compareTo("10") >= 0)
					{
						String aaid = null;
						
						// Drops the first and last characters, the brackets of a one-element
						// array, so "[{...}]" parses as the single request object "{...}".
						String uafRequest = uafRequestMessage.substring(1, uafRequestMessage.length()-1);
						
						JsonParser uafRequestParser = new JsonParser();
						// policy.accepted[0][0] is the first authenticator of the first accepted
						// set; its aaid is kept via toString, quotes included, so it can be
						// spliced unquoted into the authentication strings below.
						JsonObject policyObject = uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("policy");
						JsonArray acceptedPolicys = policyObject.getAsJsonArray("accepted");
						
						JsonObject acceptedPolicy1 = acceptedPolicys.get(0).getAsJsonArray().get(0).getAsJsonObject();
								
						JsonElement aaidJson = acceptedPolicy1.getAsJsonArray("aaid").get(0);				
						aaid = aaidJson.toString();
						
						// The challenge and header.appID are read by reparsing the same request
						// text; types "10" and "13" use them, and only "10" uses them to form the
						// face encryption key.
						JsonPrimitive challengeObject = uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonPrimitive("challenge");
						String challengeObjectStr = challengeObject.getAsString();
						
						JsonPrimitive appIDObject = uafRequestParser.parse(uafRequest).getAsJsonObject().getAsJsonObject("header").getAsJsonPrimitive("appID");
						String appIDObjectStr = appIDObject.getAsString();
						
						// toString gives the quoted, escaped form, such as "[{\"a\":1}]" with
						// outer quotes. Cutting two characters from each end leaves {\"a\":1}, and
						// removing backslashes gives {"a":1}, which parses as an object.
						responseStr = uafResponse.toString();
						responseStr = responseStr.substring(2, responseStr.length()-2);
						responseStr = responseStr.replaceAll("\\\\", "");
						
						JsonObject uafResponseJson = uafParser.parse(responseStr).getAsJsonObject();
						// The test client's assertions are removed from the response object; the
						// block added below goes under the "authentication" key.
						uafResponseJson.remove("assertions");
						
						// Stays empty for types that build no block, in which case the merge step
						// below is skipped.
						String authenticationStr = "";
						
						if(authType.compareTo("10") == 0)
						{
							System.out.println("add face image");
							
							// Face data: the image file bytes are Base64-encoded and decoded back,
							// then passed to Util.Aes256Encode. The key is Util.getSHA256 of the
							// platform-default-charset bytes of appID followed by challenge, and
							// the output is Base64-encoded again.
							String content = Util.getBASE64(Util.image2byte(userAuthFace));
							String r = appIDObjectStr + challengeObjectStr;
							System.out.println("r:" + r);
							byte[] keys = r.getBytes();
							
							String faceContentStr = Util.getBASE64(Util.Aes256Encode(Util.getByteFromBASE64(content),Util.getSHA256(keys)));
							authenticationStr = "{\"aaid\":" + aaid
									+ ",\"exts\":[{\"id\":\"photo\",\"data\":\"" + faceContentStr + "\"}]}";
							
							
						}
						// Voice data: each entry of the accepted authenticator's "exts" is copied
						// into the block, except an id equal to "voice_text" in any case, which
						// becomes id "voice_data" carrying the encoded voice file.
						if(authType.compareTo("11") == 0)
						{
							System.out.println("add voice data");
							String content = Util.getBASE64(Util.image2byte(userAuthVoice));
							authenticationStr = "{\"aaid\":" + aaid
									+ ",\"exts\":[";
							JsonArray attachJsons = acceptedPolicy1.getAsJsonArray("exts");
							
							for(int i = 0; i < attachJsons.size(); i++)
							{		
								JsonObject attachObject =  attachJsons.get(i).getAsJsonObject();
								System.out.println(i);
								System.out.println(attachObject.toString());
								String aID = attachObject.getAsJsonPrimitive("id").getAsString();
                                String aContext = attachObject.getAsJsonPrimitive("data").getAsString();
                                if(aID.compareToIgnoreCase("voice_text") == 0)
                                {
                                	aID = "voice_data";
                                    aContext = content;
                                }
                                authenticationStr += ("{\"id\":\"" +aID + "\",\"data\":\"" + aContext + "\"},");
							}
							// Removes the comma left after the last copied entry before closing
							// the array.
							authenticationStr = authenticationStr.substring(0, authenticationStr.length()-1);
                            authenticationStr += "]}";
						}
						if(authType.compareTo("12") == 0)
						{
							System.out.println("add real name info");
							
							// Card name and number are Base64-encoded from their default-charset
							// bytes, and an empty "ext" array is added after "exts".
							String name = Util.getBASE64(userCardName.getBytes());
							String no = Util.getBASE64(userCardNO.getBytes());
							
							authenticationStr = "{\"aaid\":" + aaid
									+ ",\"exts\":[{\"id\":\"cardname\",\"data\":\"" + name + "\"},{\"id\":\"cardno\",\"data\":\"" + no + "\"}],\"ext\":[]}";
						}
						if(authType.compareTo("13") == 0)
						{
							System.out.println("add (realName + face) info");
							
							String name = Util.getBASE64(userCardName.getBytes());
							String no = Util.getBASE64(userCardNO.getBytes());
							// Combines the card fields with the face image, which here is only
							// Base64-encoded and not encrypted.
							String face  = Util.getBASE64(Util.image2byte(userAuthFace));
							
							authenticationStr = "{\"aaid\":" + aaid
									+ ",\"exts\":[{\"id\":\"cardname\",\"data\":\"" + name + "\"},{\"id\":\"cardno\",\"data\":\"" + no + "\"},{\"id\":\"photo\",\"data\":\"" + face + "\"}],\"ext\":[]}";
						}				
						if(authType.compareTo("14") == 0)
						{
							// This type carries only the aaid in its authentication block.
							authenticationStr = "{\"aaid\":" + aaid + "}";
						}
						if(authType.compareTo("20") >= 0 ){
							responseStr = UAFCertService.createAuthAssertion(uafRequestMessage);
							responseStr = responseStr.replaceAll("\"", "\\\\\"");
							responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
						}else if (null != authenticationStr && !authenticationStr.trim().isEmpty())
						{
							// The block is merged into the stripped response, the quotes are
							// escaped again, and the text is wrapped as {"uafResponse":"[...]"},
							// the same shape the test client's reply had.
							System.out.println(authenticationStr);
							JsonParser authenticationParser = new JsonParser();
							JsonObject  authenticationJson = authenticationParser.parse(authenticationStr).getAsJsonObject();
							uafResponseJson.add("authentication", authenticationJson);
							responseStr = uafResponseJson.toString();
							responseStr = responseStr.replaceAll("\"", "\\\\\"");
							responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
						}
						
						// Reads uafResponse again from the rebuilt wrapper so that result carries
						// the rewritten value.
						responseJson = uafParser.parse(responseStr).getAsJsonObject();
						uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
						
						
					}

				}else{
					// Certificate branch: the assertion's quotes are escaped, it is exported
					// unwrapped as the uafResponse variable, then wrapped as
					// {"uafResponse":"[...]"} and parsed so uafResponse holds the array text as a
					// string.
					responseStr = UAFCertService.createAuthAssertion(uafRequestMessage);
					vars.put("uafResponse", responseStr.replaceAll("\"", "\\\\\""));
					responseStr = responseStr.replaceAll("\"", "\\\\\"");
					responseStr = "{\"uafResponse\":\"[" + responseStr + "]\"}";
					responseJson = uafParser.parse(responseStr).getAsJsonObject();
					uafResponse = responseJson.getAsJsonPrimitive("uafResponse");
				}
				// When testClientAddUVI is "1", the response text is only printed to standard
				// output; result is not affected.
				if("1".equals(isAddUVI))
				{
					responseStr = uafResponse.toString();
					System.out.println("add uvi:" + responseStr);


				}

				String contextStr = null;

				// Types "12" and "13" get a short context with authType as a plain string. All
				// other types put authType in a one-element array and add authToken, authData,
				// extra, functionType and ext, with rf1 only when it is non-blank. Values are not
				// escaped, so a double quote in a parameter makes the parse throw and sends the
				// sample to the failure path.
				if(authType.compareTo("12") == 0 || authType.compareTo("13") == 0)
				{
					contextStr = "{\"userName\":\"" + userName
							+ "\",\"transNo\":\"" + transNo
							+ "\",\"transType\":\"" + transType + "\",\"authType\":\"" + authType + "\",\"appID\":\"" + appID + "\"}";
				}
				else
				{
					String extra = context.getParameter("extra");
					String functionType = context.getParameter("functionType");
					String rf1 = context.getParameter("rf1");
					String ext = context.getParameter("ext");
					if(null != rf1 && !"".equals(rf1.trim()))
					{
						contextStr = "{\"userName\":\"" + userName
								+ "\",\"rf1\":\"" + rf1
								+ "\",\"transNo\":\"" + transNo
								+ "\",\"transType\":\"" + transType + "\",\"authType\":[\"" + authType + "\"],\"appID\":\"" + appID
								+"\",\"authToken\":\"" + authToken
								+"\",\"authData\":\"" + authData
								+"\",\"extra\":\"" + extra
								+"\",\"functionType\":\"" + functionType
								+"\",\"ext\":\"" + ext
								+"\"}";
					}else{
						contextStr = "{\"userName\":\"" + userName
								+ "\",\"transNo\":\"" + transNo
								+ "\",\"transType\":\"" + transType + "\",\"authType\":[\"" + authType + "\"],\"appID\":\"" + appID
								+"\",\"authToken\":\"" + authToken
								+"\",\"authData\":\"" + authData
								+"\",\"extra\":\"" + extra
								+"\",\"functionType\":\"" + functionType
								+"\",\"ext\":\"" + ext
								+"\"}";
					}
				}

				JsonParser contextParser = new JsonParser();
				JsonObject contextJson = contextParser.parse(contextStr).getAsJsonObject();
				
				// result holds uafResponse as a JSON string and context as a nested object.
				result.add("uafResponse", uafResponse);
				result.add("context", contextJson);
				
				// License signing happens only with a non-blank appKey. transType joins the signed
				// fields only for types sorting below "12", so "00" includes it while "12", "14"
				// and "20" leave it out.
				if(null != appKey && !"".equals(appKey.trim()))
				{
					HashMap signParamMap = new HashMap();
					signParamMap.put("userName", userName);
					signParamMap.put("appID", appID);
					signParamMap.put("transNo", transNo);
					signParamMap.put("authType", authType);
					if(authType.compareTo("12") < 0)
					{
						signParamMap.put("transType", transType);
					}

					String sign = Util.signStr(signParamMap,secret);
					String license = "{ \"appKey\":\"" + appKey +"\", " + "\"sign\":\"" + sign + "\"" + "}";

					JsonParser license_parser = new JsonParser();
					JsonObject licenseJson = license_parser.parse(license).getAsJsonObject();

					result.add("license",licenseJson);
				}

				// A fixed, prebuilt response message that does not depend on any input parameter.
				String str = "{\"uafResponse\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Auth\\\",\\\"appID\\\":\\\"https://uaf-test.example:11013/UAFSampleProxy/uaf/facets.uaf\\\",\\\"serverData\\\":\\\"0U6mRDM2V_IUnvZv0bcN-ujMlk62DXX-cTaJv2Pk3yR92KatE49JFRqtcCWr5mh773WF42BxMx1DRQYsOi0ELLVX_I7CMLHm9RFbRJ4gqqjZDMfzp2LdqEwM1UWHdwOiKR0LwMplOP-Nu8ehlNuOcj4C78Tk9yUUuLot-PMtnM467Wnpo4GtMMTpcqKE5A75Zdi3g6JvceLOIR1WuaubbGm_MgEjBhsi2lpm20_cUtjYNLOYTUAkWO6flxFVNy0hzVhs1X4rB589uneHS5mxi-2q9W6wBW2aP3UiJjdeWLhjKjuw8tHgW0dqMnYIT5n4duer8sz2GJQ_irzIbdXPDWZ5_2ZUewKr-oTYKaAR5rLRPo5VlpamLMVICefIZrhm54noslx2Xs7PFg2Fe2UFlw\\\"},\\\"fcParams\\\":\\\"eyJhcHBJRCI6Imh0dHBzOi8vdGVzdC5ub2tub2tsYWJzLmNuOjExMDEzL1VBRlNhbXBsZVByb3h5L3VhZi9mYWNldHMudWFmIiwiY2hhbGxlbmdlIjoiTzlBbGl0alRwa1RyRzhJZlFkT0tUYWUwM3Y1ckh2VTNZM2ljdWNJNnIwdyIsImZhY2V0SUQiOiJjb20ubm9rbm9rLmFuZHJvaWQuc2FtcGxlYXBwIiwidGxzRGF0YSI6e319\\\",\\\"assertions\\\":[{\\\"assertionScheme\\\":\\\"UAFV1TLV\\\",\\\"assertion\\\":\\\"Aj4iAQQ-0gAPLiAA4ISKrwTVMPPO3jFQo8EnMF_SRFYPkBee4XXDE9z2RbELLgkAR01SWiMwMDAxEC4gAOOwxEKY_BwUmvv0yJlvuSQnrkHkZJuTTKSVmRt4UrhVDi4FAAEAAgIACi4gAA7YTkA6ZcpYsM5sb7Sl1osT2-REzNkqCIsbi7aVZAe6CS4gABm9Es0LkSpP18zYRDCKF7SfIDscvXhMaM-QOryp4eSkDS4EAAAAAAAEASAAln-WI4QoXjprIG5sX06FRjcF_PZEIgW-V74medd6xQ0GLkgAMEYCIQDgqY92E3amXrDLPpKTtaKJ7y3xydvSurqh9Q1GPzvvqAIhAKQuPbqIj25YAhHk2R0HREp2YKrrZaiyDk81cALSpLUz\\\"}]}]\",\"context\":{\"userName\":\"test0007-76\",\"transNo\":\"sssddddfffffggggghhhhheeee\",\"transType\":\"00\",\"authType\":[\"00\"],\"appID\":\"1103\"}}";

				// The computed body goes to UAFResponseMsgOut and the fixed message to
				// UAFResponseMsgOut1. Both are written only when every step above succeeded.
				vars.put("UAFResponseMsgOut",result.toString());

				vars.put("UAFResponseMsgOut1",str);

			}
			catch (Exception e)
			{
				// Any exception, such as a JSON parse error, a null parameter or a missing policy
				// field, ends here. The sample is marked failed with code 500 and no response
				// data, and the output variables are not written.
				e.printStackTrace();
				sampleResult.setResponseCode(RESPONSE_FAILED_CODE);
				sampleResult.setResponseMessage(RESPONSE_FAILED);
				sampleResult.setSuccessful(false);
				sampleResult.sampleEnd();
				return sampleResult;
			}

			// On success the response data is the same JSON text that was stored in
			// UAFResponseMsgOut.
			sampleResult.setResponseData(result.toString().getBytes());
			sampleResult.setResponseCode(RESPONSE_SUCCESS_CODE);
			sampleResult.setResponseMessage(RESPONSE_SUCCESS);
			sampleResult.setSuccessful(true);
			sampleResult.sampleEnd();
			return sampleResult;
		}
		else
		{
			// Reached only when the UAFRequestMsgInput parameter is absent.
			sampleResult.setResponseData("uafRequestMessage is null".getBytes());
			sampleResult.setResponseCode(RESPONSE_FAILED_CODE);
			sampleResult.setResponseMessage(RESPONSE_FAILED);
			sampleResult.setSuccessful(false);
			sampleResult.sampleEnd();
			return sampleResult;
		}

	}

	/*
	* Determine the list of arguments that this test implementation
	* supports.
	*/
	public Arguments getDefaultParameters()
	{
		// Each default name matches a getParameter lookup in runTest. The auth type default "00"
		// takes the test-client branch without any rewrite, and testClientAddUVI "0" turns
		// printing off.
		Arguments params = new Arguments();
		params.addArgument(TEST_CLIENT_PROP_FILEPATH, "");
		params.addArgument(UAF_REQUEST_MSGINPUT, "");
		params.addArgument("testClientUserName", "");
		params.addArgument("testClientAppID", "1103");
		params.addArgument("testClientAuthType", "00");
		params.addArgument("testClientTransType", "00");

		params.addArgument("testClientTransNo", "asdfghjklmnbvccxz");
		params.addArgument("testClientUserAuthFace", "");
		params.addArgument("testClientUserCardName", "张三");
		params.addArgument("testClientUserCardNO", "110101199001010000");
		params.addArgument("testClientUserAuthVoice", "");

		params.addArgument("testClientAppKey", "");
		params.addArgument("testClientSecret", "");

		params.addArgument("testClientAddUVI", "0");

		params.addArgument("authToken", "");
		params.addArgument("authData", "");
		params.addArgument("challenge", "");

		params.addArgument("extra", "");
		params.addArgument("functionType", "");

		params.addArgument("rf1", "");
		params.addArgument("ext", "");

		return params;
	}
}
