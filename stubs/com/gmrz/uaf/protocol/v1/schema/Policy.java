/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import java.util.List;

/** accepted: a list of lists of criteria; disallowed: a list of criteria. */
public class Policy {

	private List<List<MatchCriteria>> accepted;
	private List<MatchCriteria> disallowed;

	public List<List<MatchCriteria>> getAccepted() {
		return accepted;
	}
}
