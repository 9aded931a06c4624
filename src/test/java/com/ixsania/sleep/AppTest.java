package com.ixsania.sleep;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import localserver.AppServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: one local replacement server (stubs/localserver) for the whole run, with the
 * app's server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static AppServer server;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = AppServer.start(0);
		}
		System.setProperty("sleep.server", server.url());
	}

	/** Runs the main looper until the condition holds: server calls answer from background threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
