/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** A key ID; travels as a Base64url JSON string. */
public class KeyID {

	private final byte[] id;

	public KeyID(byte[] id) {
		this.id = id;
	}

	public byte[] getId() {
		return id;
	}
}
