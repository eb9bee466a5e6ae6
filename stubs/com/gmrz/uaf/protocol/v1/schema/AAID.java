/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** An authenticator AAID such as 004A#FFF1; travels as a JSON string. */
public class AAID {

	private final String value;

	public AAID(String value) {
		this.value = value;
	}

	public String format() {
		return value;
	}
}
