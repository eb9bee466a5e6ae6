/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import com.gmrz.util.Convert;
import com.google.gson.Gson;

/** A UAF reply: header and fcParams; the callers add the assertions. */
public class RegistrationResponse {

	private OperationHeader header;
	private String fcParams;

	public OperationHeader getOperationHeader() {
		return header;
	}

	public void setOperationHeader(OperationHeader header) {
		this.header = header;
	}

	public void setFinalChallengeParams(FinalChallengeParams finalChallengeParams) {
		this.fcParams = Convert.toBase64(Convert.toUtf8(new Gson().toJson(finalChallengeParams)));
	}

	public String getFCPBase64() {
		return fcParams;
	}
}
