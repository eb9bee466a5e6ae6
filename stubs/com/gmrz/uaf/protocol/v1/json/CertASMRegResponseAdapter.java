/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.json), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.json;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;

import com.gmrz.uaf.common.TLVTag;
import com.gmrz.uaf.protocol.v1.schema.ASMRegResponse;
import com.gmrz.util.Convert;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;

/**
 * Reads a certificate registration assertion: 0x3E01 holding the KRD 0x5502, whose 0x5506 is the
 * key ID.
 */
public class CertASMRegResponseAdapter {

	public ASMRegResponse a(JsonElement json, Type type, JsonDeserializationContext context) {
		byte[] krd = find(find(Convert.fromBase64(json.getAsString()), 0x3E01), 0x5502);
		return new ASMRegResponse(new ASMRegResponse.KRD(find(krd, 0x5506)));
	}

	/** The value of the first item with the tag, or null. */
	private static byte[] find(byte[] tlv, int tag) {
		ByteBuffer buffer = ByteBuffer.wrap(tlv);
		while (buffer.hasRemaining()) {
			short itemTag = TLVTag.readTag(buffer);
			byte[] value = new TLVTag(itemTag).parseByteArray(buffer);
			if ((itemTag & 0xFFFF) == tag) {
				return value;
			}
		}
		return null;
	}
}
