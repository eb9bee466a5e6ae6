/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import java.util.List;

/** Criteria of a policy: aaid and keyIDs. */
public class MatchCriteria {

	private List<AAID> aaid;
	private List<KeyID> keyIDs;

	public List<AAID> getAAID() {
		return aaid;
	}

	public List<KeyID> getKeyIDList() {
		return keyIDs;
	}
}
