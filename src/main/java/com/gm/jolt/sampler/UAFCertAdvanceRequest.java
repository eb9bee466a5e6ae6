/*
 * Prepares, on each JMeter sample, certificate-request inputs for later samplers in the same
 * thread, without contacting a server. It reads APPCODE and builds a Base64 DN and a JSON-encoded
 * extension string carrying a fresh sequence ID. It stores both as thread variables and records
 * the sample as successful.
 */
package com.gm.jolt.sampler;

import com.gm.jolt.sampler.util.UUIDGenerator;
import com.gmrz.util.Convert;
import com.google.gson.Gson;

import java.io.Serializable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;

public class UAFCertAdvanceRequest extends AbstractJavaSamplerClient implements Serializable {
    @Override
    public void setupTest(JavaSamplerContext context) {
        super.setupTest(context);
    }


    @Override
    public SampleResult runTest(JavaSamplerContext context) {
        SampleResult sampleResult = new SampleResult();
        // Timing covers only the local string building, since no network call happens here.
        sampleResult.sampleStart();
        sampleResult.setSampleLabel("UAFCertAdvanceRequest");
        // JMeter variables are per thread, so each thread's samplers see their own DN and Ext
        // values.
        JMeterVariables vars = JMeterContextService.getContext().getVariables();

        /*
         * 获取传递过来的参数
         */
        String appCode = context.getParameter("APPCODE");

        try {

            String authCode = "AUTH_CODE_PLACEHOLDER";
            String refCode = "REF_CODE_PLACEHOLDER";

            String DN = "CN=EXAMPLE,OU=123456";

            String Ext = "{\"APPCODE\": \"" + appCode + "\",\"SEQUENCE\": \"" + UUIDGenerator.generateID() + "\",\"REFCODE\": \"" + refCode + "\",\"AUTHCODE\": \"" + authCode
                    + "\",\"CSPNAME\": \"Microsoft Enhanced Cryptographic Provider v1.0\"}";

            Gson gson = new Gson();

            // Serializing a String with Gson yields a quoted JSON string literal with inner quotes
            // escaped, e.g. {"A":"1"} becomes "{\"A\":\"1\"}", so the variable holds escaped text
            // rather than an object.
            String extJson = gson.toJson(Ext);
            // getBytes uses the platform default charset before Base64 encoding.
            vars.put("UAFCertAdvanceRequestDN", Convert.toBase64(DN.getBytes()));
            vars.put("UAFCertAdvanceRequestExt", extJson);

            sampleResult.setResponseCode("200");
            sampleResult.setResponseMessage("Successful");
            sampleResult.setSuccessful(true);
            sampleResult.sampleEnd();
        } catch (Exception e) {
            e.printStackTrace();
            // Response data carries this fixed text whatever exception was thrown.
            sampleResult.setResponseData("uafRequestMessage is null".getBytes());
            sampleResult.setResponseCode("500");
            sampleResult.setResponseMessage("Failed");
            sampleResult.setSuccessful(false);
            sampleResult.sampleEnd();
        }
        return sampleResult;
    }


    @Override
    public Arguments getDefaultParameters() {
        Arguments args = new Arguments();
        args.addArgument("host", "");
        args.addArgument("port", "0");
        args.addArgument("APPCODE", "0");
        args.addArgument("REGISTAPPCODE", "0");
        return args;
    }
}
