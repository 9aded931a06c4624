package com.ixsania.sleep;

import static org.junit.Assert.fail;

import android.widget.EditText;

import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.utils.PreManager;

import java.util.function.BooleanSupplier;

import localserver.AppServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	protected static final String PASSWORD = "secret1";

	/** Registers a new account through LoginActivity, which also logs it in; returns its user id. */
	protected static String register(String account, String nickname) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_pwd)).setText(PASSWORD);
		((EditText) login.findViewById(R.id.et_pwd_affirm)).setText(PASSWORD);
		((EditText) login.findViewById(R.id.et_nickname)).setText(nickname);
		login.findViewById(R.id.btn_ok).performClick();
		waitFor(login::isFinishing);
		return PreManager.instance().getUserId(RuntimeEnvironment.getApplication());
	}

	/** Logs an existing account in through LoginActivity; returns its user id. */
	protected static String login(String account) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_account)).setText(account);
		((EditText) login.findViewById(R.id.et_pwd)).setText(PASSWORD);
		login.findViewById(R.id.btn_ok).performClick();
		waitFor(login::isFinishing);
		return PreManager.instance().getUserId(RuntimeEnvironment.getApplication());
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
