/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** The JSON carried in the data of a "cert" extension of an Update request. */
public class ExtBean {

	private String certNo;
	private String certPem;

	public String getCertPem() {
		return certPem;
	}
}
