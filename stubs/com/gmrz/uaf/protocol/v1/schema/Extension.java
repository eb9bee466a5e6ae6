/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** A header extension: id, data, fail_if_unknown. */
public class Extension {

	private String id;
	private String data;
	private boolean fail_if_unknown;

	public String getId() {
		return id;
	}

	public String getData() {
		return data;
	}
}
