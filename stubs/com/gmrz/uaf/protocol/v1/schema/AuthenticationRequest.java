/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** A UAF Auth request: header, challenge, policy. */
public class AuthenticationRequest {

	private OperationHeader header;
	private String challenge;
	private Policy policy;

	public OperationHeader getOperationHeader() {
		return header;
	}

	public String getServerChallenge() {
		return challenge;
	}

	public Policy getPolicy() {
		return policy;
	}
}
