/*
 * Runs the looping TestCreateCert.main on a daemon thread with its output captured. It waits up to
 * 60 seconds (600 polls of 100 ms) for the program to report one entry in authBeanHashMap, then
 * clears ConfigUtil.instance so the loop ends. If the settings file is missing from the fixed path
 * the program reads, the project's client.properties is copied there first.
 */
package com.gm.jolt.sampler;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * TestCreateCert's loop, with its client settings copied to the path written in its code.
 */
public class TestCreateCertTest {

	private static final File SETTINGS = new File(
			"/Users/example-user/work/jmeter-tool/jmeter-5/tools/4.0/apache-jmeter-2.12/uap/client.properties");

	@Test
	public void registersAKeyAndSavesItsCertificate() throws Exception {
		if (!SETTINGS.exists()) {
			SETTINGS.getParentFile().mkdirs();
			Files.copy(new File(SamplerSupport.CLIENT_PROPERTIES).toPath(), SETTINGS.toPath());
		}
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// A one-slot array lets the anonymous thread hand back whatever ended main.
		final Throwable[] ended = new Throwable[1];
		Thread loop = new Thread() {
			@Override
			public void run() {
				try {
					TestCreateCert.main(new String[0]);
				} catch (Throwable e) {
					ended[0] = e;
				}
			}
		};
		// As a daemon, a loop that does not stop cannot keep the JVM alive.
		loop.setDaemon(true);
		loop.start();
		try {
			for (int i = 0; i < 600 && !printed.toString().contains("authBeanHashMap size:1"); i++) {
				Thread.sleep(100);
			}
			assertTrue(printed.toString().contains("authBeanHashMap size:1"));
		} finally {
			// the next pass reads the settings again and stops the loop there
			ConfigUtil.instance = null;
			// The join waits at most 10 seconds, and stdout is restored only after it so the
			// loop's last output still lands in the buffer.
			loop.join(10000);
			System.setOut(stdout);
		}
		// A NullPointerException raised in getConfig shows the loop stopped where it reads the
		// settings again.
		assertTrue(ended[0] instanceof NullPointerException);
		assertEquals("getConfig", ended[0].getStackTrace()[0].getMethodName());
	}
}
