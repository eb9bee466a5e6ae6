/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

import java.util.List;

/** The UAF message header: upv, op, appID, serverData, exts. */
public class OperationHeader {

	private Version upv;
	private String op;
	private String appID;
	private String serverData;
	private List<Extension> exts;

	public String getApplicationID() {
		return appID;
	}

	public List<Extension> getExtensions() {
		return exts;
	}

	public static class Version {
		private int major;
		private int minor;
	}
}
