/*
 * Turns a UAF registration request into a registration response for a JMeter Java sampler, using
 * UAFService or UAFCertService depending on whether testClientAuthType sorts below "20" as a
 * string. The response is stored in the uafResponse variable and as response data in the form
 * "uafResponse":"...", a JSON member without enclosing braces.
 */
package com.gm.jolt.sampler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;

public class UAFRequestExtractorForRegV2 extends AbstractJavaSamplerClient
		implements Serializable {

	@Override
	public void setupTest(JavaSamplerContext context) {
		super.setupTest(context);
	}

	public SampleResult runTest(JavaSamplerContext context) {
		SampleResult s = new SampleResult();
		s.sampleStart();
		s.setSampleLabel("UAFRequestExtractor");
		JMeterVariables vars = JMeterContextService.getContext().getVariables();		
		String uafRequestMessage = context.getParameter("UAFRequestMsgInput");
		String authType = context.getParameter("testClientAuthType");

		String facetID = context.getParameter("facetID");
		
		if (uafRequestMessage != null) {
			// Stays "null" as response data if an exception occurs before a response is produced.
			String uafResponse = "null";
			try {					
				if(authType.compareTo("20")<0){					
					String uafRequestStr = UAFService.checkResult(uafRequestMessage);
					uafResponse= UAFService.createRegAssertion(uafRequestStr, facetID);
					JsonObject r = new JsonObject();				
					r.addProperty("uafResponse", uafResponse);
					uafResponse = r.toString();
					// Removing the first and last characters strips the braces from
					// {"uafResponse":"..."}, leaving a member that can be spliced into a larger
					// JSON body, with the response escaped as a string.
					uafResponse = uafResponse.substring(1, uafResponse.length()-1);
									
					vars.put("uafResponse", uafResponse);
				}
							
				// Complements the test above, so exactly one branch runs; a null authType throws
				// and is reported as a failure.
				if(authType.compareTo("20")>=0){								
					String uafRequestStr = UAFService.checkResult(uafRequestMessage);				
					uafResponse = UAFCertService.createRegAssertion(uafRequestStr,facetID);	
					
					JsonParser uParser = new JsonParser();
					JsonObject uafResponseJson = uParser.parse(uafResponse).getAsJsonObject();
					JsonArray jsonArray = new JsonArray();
					// The single assertion object is wrapped in a one-element array and stored as
					// escaped string text, e.g. {"a":1} becomes "uafResponse":"[{\"a\":1}]".
					jsonArray.add(uafResponseJson);	

					JsonObject r = new JsonObject();					
					r.addProperty("uafResponse", jsonArray.toString());
					uafResponse = r.toString();
					uafResponse = uafResponse.substring(1, uafResponse.length()-1);
									
					vars.put("uafResponse", uafResponse);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				s.setResponseData(uafResponse.getBytes());
				s.setResponseCode("500");
				s.setResponseMessage("Failed");
				s.setSuccessful(false);
				s.sampleEnd();
				return s;
			}

			s.setResponseData(uafResponse.getBytes());
			s.setResponseCode("200");
			s.setResponseMessage("Successful-");
			s.setSuccessful(true);
			s.sampleEnd();
			return s;
		} else {
			s.setResponseData("uafRequestMessage is null".getBytes());
			s.setResponseCode("500");
			s.setResponseMessage("Failed");
			s.setSuccessful(false);
			s.sampleEnd();
			return s;

		}

	}

	public Arguments getDefaultParameters() {
		Arguments args = new Arguments();
		args.addArgument("UAFRequestMsgInput", "");
		args.addArgument("testClientAuthType", "00");
		args.addArgument("facetID", "");
		return args;
	}

}
