/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** appID, challenge, facetID, channelBinding: what fcParams carries as Base64url JSON. */
public class FinalChallengeParams {

	private String appID;
	private String challenge;
	private String facetID;
	private TLSData channelBinding;

	public FinalChallengeParams withApplicationID(String appID) {
		this.appID = appID;
		return this;
	}

	public FinalChallengeParams withFacetID(String facetID) {
		this.facetID = facetID;
		return this;
	}

	public FinalChallengeParams withServerChallenge(String challenge) {
		this.challenge = challenge;
		return this;
	}

	public FinalChallengeParams withTLSData(TLSData channelBinding) {
		this.channelBinding = channelBinding;
		return this;
	}
}
