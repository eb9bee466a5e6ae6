/*
 * Produces a UAF authentication response for a request given as a sampler parameter and stores it
 * in the uafResponse thread variable as a fragment of the form "uafResponse":"..." with no
 * enclosing braces. The request first passes through UAFService.checkResult. Auth types sorting
 * below "20" then use UAFService.createAuthAssertion, and the others use UAFCertService, both with
 * the facetID parameter. On success the sample's response data is the text of an empty JSON
 * object; on failure it gets code 500.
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

public class UAFRequestExtractorForAuthV2 extends AbstractJavaSamplerClient implements
        Serializable
{
    public SampleResult runTest(JavaSamplerContext context)
    {

        SampleResult sampleResult = new SampleResult();
        sampleResult.sampleStart();
        sampleResult.setSampleLabel("UAFRequestExtractor1");

        JMeterVariables vars = JMeterContextService.getContext().getVariables();

        // 接收JMeter中传递进来的参数
        String uafRequestMessage = context.getParameter("UAFRequestMsgInput");

        String authType = context.getParameter("testClientAuthType");
        String facetID = context.getParameter("facetID");
        JsonObject result = new JsonObject();
        if (uafRequestMessage != null)
        {
            // Starts as the text "null" so the failure path always has bytes to send; after an
            // exception it holds whatever value was last assigned.
            String uafResponse = "null";
            try
            {
                // Lexicographic string comparison, so "00" to "19" use UAFService and "20" and
                // above use UAFCertService.
                if(authType.compareTo("20") < 0)
                {
                    String uafRequestStr = UAFService.checkResult(uafRequestMessage);
                    uafResponse = UAFService.createAuthAssertion(uafRequestStr,facetID);
                    JsonObject r = new JsonObject();
                    // addProperty stores the assertion as an escaped JSON string; dropping the
                    // outer braces turns {"uafResponse":"x"} into "uafResponse":"x", ready to
                    // splice into a larger body.
                    r.addProperty("uafResponse",uafResponse);
                    uafResponse = r.toString();
                    uafResponse = uafResponse.substring(1, uafResponse.length()-1);
                    vars.put("uafResponse",uafResponse);
                }else{
                    String uafRequestStr = UAFService.checkResult(uafRequestMessage);
                    uafResponse = UAFCertService.createAuthAssertion(uafRequestStr,facetID);
                    JsonParser uParser = new JsonParser();
                    // The certificate assertion is parsed as an object and wrapped in a
                    // one-element array, and the array's text becomes the string value of
                    // uafResponse.
                    JsonObject uafResponseJson = uParser.parse(uafResponse).getAsJsonObject();
                    JsonArray jsonArray = new JsonArray();
                    jsonArray.add(uafResponseJson);
                    JsonObject r = new JsonObject();
                    r.addProperty("uafResponse",jsonArray.toString());
                    uafResponse = r.toString();
                    uafResponse = uafResponse.substring(1, uafResponse.length()-1);
                    vars.put("uafResponse",uafResponse);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                sampleResult.setResponseData(uafResponse.getBytes());
                sampleResult.setResponseCode("500");
                sampleResult.setResponseMessage("Failed");
                sampleResult.setSuccessful(false);
                sampleResult.sampleEnd();
                return sampleResult;
            }

            // result is never filled in, so the response data is "{}"; the useful output is the
            // uafResponse variable.
            sampleResult.setResponseData(result.toString().getBytes());
            sampleResult.setResponseCode("200");
            sampleResult.setResponseMessage("Successful");
            sampleResult.setSuccessful(true);
            sampleResult.sampleEnd();
            return sampleResult;
        }
        else
        {
            sampleResult.setResponseData("uafRequestMessage is null".getBytes());
            sampleResult.setResponseCode("500");
            sampleResult.setResponseMessage("Failed");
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
        // Defaults shown in the JMeter GUI; the auth type default "00" selects the UAFService
        // branch.
        Arguments params = new Arguments();
        params.addArgument("UAFRequestMsgInput", "");
        params.addArgument("testClientAuthType", "00");
        params.addArgument("facetID", "");
        return params;
    }
}
