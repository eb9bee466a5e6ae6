/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.schema), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.schema;

/** What a registration assertion holds; here the key ID of its KRD. */
public class ASMRegResponse {

	private final KRD krd;

	public ASMRegResponse(KRD krd) {
		this.krd = krd;
	}

	public KRD getKRD() {
		return krd;
	}

	public static class KRD {
		private final byte[] keyID;

		public KRD(byte[] keyID) {
			this.keyID = keyID;
		}

		public byte[] getKeyID() {
			return keyID;
		}
	}
}
