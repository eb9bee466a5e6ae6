/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** A UAF Reg request: header, challenge, username, policy. */
public class RegistrationRequest {

	private OperationHeader header;
	private String challenge;
	private String username;
	private Policy policy;

	public OperationHeader getHeader() {
		return header;
	}

	public String getChallenge() {
		return challenge;
	}

	public Policy getPolicy() {
		return policy;
	}
}
