/*
 * Saves certificate data through UAFCertService.saveCert, passing it the UAF request with all
 * backslashes removed and the "save" flag, and returns saveCert's result as response data. A
 * missing request and any exception both produce the same failed sample with code 500.
 */
package com.gm.jolt.sampler;

import java.io.Serializable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

/**
 * Jolt 快速认证码注册插件
 * 
 */
public class UAFRequestExtractorForCert extends  AbstractJavaSamplerClient implements Serializable {

	@Override
	public void setupTest(JavaSamplerContext context)
    {	
		super.setupTest(context);
    }

	
    public SampleResult runTest(JavaSamplerContext context)
    {
    	
    	SampleResult s = new SampleResult();
    	s.sampleStart();
    	s.setSampleLabel( "UAFRequestCertExtractor" );
    	
    	//准备输入参数，传递UAF注册信息参数字符串，但是信息需要符合标准
		String uafRequestMessage = context.getParameter("UAFRequestMsgInput");
		String flag = context.getParameter("save");
		String result = null;
		
		if(uafRequestMessage != null)
		{
			// Removing every backslash undoes quote escaping, so {\"a\":1} becomes {"a":1};
			// backslashes inside values are removed as well.
			uafRequestMessage = uafRequestMessage.replaceAll("\\\\", "");
			try {
				// A null result makes getBytes throw, which is caught below and ends in the
				// failure response.
				result = UAFCertService.saveCert(uafRequestMessage, flag);
				s.setResponseData(result.getBytes());
				s.setResponseCode("200");
				s.setResponseMessage("Successful");
				s.setSuccessful( true );
				s.sampleEnd();
				return s;
			}//请求串格式不正确（JSON格式不正确，AuthenticationRequest为空）
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Reached both when the request is missing and after a caught exception, so the message
		// does not tell the two apart.
		s.setResponseData("uafRequestMessage is null".getBytes());
		s.setResponseCode("500");
		s.setResponseMessage("Failed");
		s.setSuccessful( false );
		s.sampleEnd();
		return s;

     }
    /*
     * Determine the list of arguments that this test implementation
     * supports.
     */
    @Override
    public Arguments getDefaultParameters(){
        Arguments params = new Arguments();
        params.addArgument("UAFRequestMsgInput", "");
        // The "save" value is passed to saveCert unchanged.
        params.addArgument("save", "0");
         return params;
    }

}
