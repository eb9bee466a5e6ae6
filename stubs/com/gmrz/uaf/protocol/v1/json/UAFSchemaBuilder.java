/*
 * Stand-in for the UAF server maker's protocol library (com.gmrz.uaf.protocol.v1.json), which no
 * registry serves. Written from this project's calls; only the members it calls.
 */
package com.gmrz.uaf.protocol.v1.json;

import java.io.IOException;

import com.gmrz.uaf.protocol.v1.schema.AAID;
import com.gmrz.uaf.protocol.v1.schema.KeyID;
import com.gmrz.util.Convert;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Gson for the UAF 1.0 messages: AAIDs travel as strings, key IDs as Base64url strings.
 */
public class UAFSchemaBuilder {

	public static GsonBuilder getBuilder() {
		return new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(AAID.class, new TypeAdapter<AAID>() {
			@Override
			public void write(JsonWriter out, AAID aaid) throws IOException {
				out.value(aaid.format());
			}

			@Override
			public AAID read(JsonReader in) throws IOException {
				return new AAID(in.nextString());
			}
		}).registerTypeAdapter(KeyID.class, new TypeAdapter<KeyID>() {
			@Override
			public void write(JsonWriter out, KeyID keyID) throws IOException {
				out.value(Convert.toBase64(keyID.getId()));
			}

			@Override
			public KeyID read(JsonReader in) throws IOException {
				return new KeyID(Convert.fromBase64(in.nextString()));
			}
		});
	}
}
