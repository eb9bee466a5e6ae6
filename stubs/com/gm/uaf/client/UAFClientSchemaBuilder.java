/*
 * Stand-in for the UAF server maker's UAF test client (com.gm.uaf.client), which no registry
 * serves. Written from this project's calls; only the members it calls.
 */
package com.gm.uaf.client;

import com.gmrz.uaf.protocol.v1.json.UAFSchemaBuilder;
import com.google.gson.Gson;

public class UAFClientSchemaBuilder {

	public static Gson getTestClientGson() {
		return UAFSchemaBuilder.getBuilder().create();
	}
}
