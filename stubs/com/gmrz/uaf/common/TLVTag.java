/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.common.TLVTag), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one UAF TLV item: a 2-byte little-endian tag, a 2-byte little-endian length, the value.
 */
public class TLVTag {

	private final short tag;

	public TLVTag(short tag) {
		this.tag = tag;
	}

	public static short readTag(ByteBuffer buffer) {
		return buffer.order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	public byte[] parseByteArray(ByteBuffer buffer) {
		byte[] value = new byte[buffer.order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF];
		buffer.get(value);
		return value;
	}
}
