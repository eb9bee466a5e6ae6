package com.gm.jolt.sampler;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import uafserver.UAFServer;

/**
 * The programs started by their main methods, judged by what they print.
 */
public class ProgramsTest extends StandInServerTest {

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@After
	public void restoreStdout() {
		System.setOut(stdout);
	}

	@Test
	public void testInterfaceUtilRunsEveryStepOfBothFlowsAgainstTheServer() throws Exception {
		for (String authType : new String[] { "21", "00" }) {
			capture();
			TestInterfaceUtil.main(new String[] { config(server, authType) });
			String output = printed.toString();
			for (String step : new String[] { "/uaf/reg/receive---", "/uaf/reg/send---", "/uaf/auth/receive---",
					"/uaf/auth/send---", "/uaf/cert/update1---", "/uaf/cert/update2---", "/uaf/cert/update3---",
					"/uaf/reg/delete---" }) {
				// (?s) lets .* cross line ends; each step must be printed with its trailing dashes
				// and then ok, as in /uaf/reg/send-----------ok.
				assertTrue(authType + " " + step, output.matches("(?s).*" + step + "-*ok.*"));
			}
			assertTrue(output.contains("all request is ok"));
			// Certificate activation and the f:true and p7f:true lines must appear for authType 21
			// and be absent for 00.
			assertEquals("21".equals(authType), output.contains("/uaf/cert/activate-----------ok"));
			assertEquals("21".equals(authType), output.contains("f:true") && output.contains("p7f:true"));
		}
	}

	@Test
	public void testInterfaceUtilStopsWhenTheAdditionalVerificationFails() throws Exception {
		HttpServer uvi = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		uvi.createContext("/", new UAFServer());
		uvi.createContext("/uaf/auth/send", exchange -> {
			// The test expects this 1409 reply with an additionuvi value to lead to a printed
			// /uaf/reg/adduvi error and a RuntimeException out of main.
			byte[] reply = "{\"statusCode\":1409,\"additionuvi\":\"u1\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		uvi.start();
		try {
			capture();
			TestInterfaceUtil.main(new String[] { config(uvi, "00") });
			fail("the run went on");
		} catch (RuntimeException e) {
			assertTrue(printed.toString().contains("/uaf/reg/adduvi--------------error"));
		} finally {
			uvi.stop(0);
		}
	}

	@Test
	public void testSendPrintsTheRequestUserAndReply() {
		capture();
		TestSend.main(new String[0]);
		String output = printed.toString();
		assertTrue(output.contains("uafRequestMessage:[{\"header\""));
		assertTrue(output.contains("userName:  tst_37056"));
		assertTrue(output.contains("UAFTestClient Response:{\"uafResponse\":\"[{"));
	}

	@Test
	public void uafCertServiceMainKeepsTheCacheAtItsLimit() throws Exception {
		capture();
		UAFCertService.main(new String[0]);
		// Only the cache size is expected in the output, and it must be 2000.
		assertEquals("size:2000", printed.toString().trim());
	}

	/** A config file that points TestInterfaceUtil at the server. */
	private static String config(HttpServer target, String authType) throws Exception {
		// The temporary file is removed at JVM exit; host is the loopback address with the
		// target's bound port, and authType picks the flow.
		File config = File.createTempFile("test-interface", ".properties");
		config.deleteOnExit();
		Files.write(config.toPath(), ("host=127.0.0.1:" + target.getAddress().getPort() + "\nauthType=" + authType
				+ "\n").getBytes());
		return config.getPath();
	}

	private void capture() {
		printed.reset();
		// Autoflush makes each println reach the buffer before the test reads it.
		System.setOut(new PrintStream(printed, true));
	}
}
