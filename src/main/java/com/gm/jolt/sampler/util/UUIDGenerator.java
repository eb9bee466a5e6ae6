package com.gm.jolt.sampler.util;

import java.util.UUID;

public class UUIDGenerator {

	/**
	 * A random UUID as 32 hex characters.
	 */
	public static String generateID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
