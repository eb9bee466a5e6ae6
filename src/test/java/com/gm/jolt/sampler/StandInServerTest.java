package com.gm.jolt.sampler;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpServer;

import uafserver.UAFServer;

/**
 * Tests that talk to the UAF server stand-in, started once a class on a free port.
 */
public abstract class StandInServerTest {

	protected static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = UAFServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}
}
