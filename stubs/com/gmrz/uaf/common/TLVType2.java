/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.common.TLVType2), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.common;

import java.io.ByteArrayOutputStream;

/**
 * Builds UAF TLV bytes: each segment is the tag and the length, 2 bytes little-endian each, then
 * the value.
 */
public abstract class TLVType2 {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void addTLVSegment(short tag, byte[] value) {
		out.write(tag);
		out.write(tag >> 8);
		out.write(value.length);
		out.write(value.length >> 8);
		out.write(value, 0, value.length);
	}

	public byte[] getTLVBytes() {
		return out.toByteArray();
	}
}
