/*
 * Checks that registration and the three third-party sign-in buttons each keep one server-side
 * user. Registering and then logging in again returns the same id, and each sign-in button returns
 * its own id every time it is used.
 */
package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;

import java.util.Arrays;
import java.util.HashSet;

import localserver.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

	@Test
	public void registerThenLogInAgainOnTheServer() {
		// The nickname holds a space and an ampersand, so it must survive form encoding in both
		// directions.
		String id = register("login_ann", "Ann & Bo");
		assertNotEquals("", id);
		assertEquals("Ann & Bo", post("internal_login", "my_int_username", "login_ann", "my_int_pwd", PASSWORD)
				.optString("nickname"));
		// Only the login flag is cleared, so login must set it again and return the same id.
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), false);
		assertEquals(id, login("login_ann"));
		assertTrue(PreManager.instance().getIsLogin(RuntimeEnvironment.getApplication()));
	}

	/** Signs in with this button from the login screen, logged out before; returns the user id. */
	private static String signIn(int button) {
		// The flag is cleared first so the assertion below proves that this click logged in.
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		waitFor(login::isFinishing);
		assertTrue(PreManager.instance().getIsLogin(RuntimeEnvironment.getApplication()));
		return PreManager.instance().getUserId(RuntimeEnvironment.getApplication());
	}

	@Test
	public void qqWeiboAndWechatSignInKeepTheirAccounts() {
		// a server of its own: each sign-in stand-in is one user, whom the friends tab's tests bind to their users
		AppServer own = AppServer.start(0);
		System.setProperty("sleep.server", own.url());
		System.setProperty("sleep.weixin", own.url());
		try {
			String qq = signIn(R.id.login_qq), weibo = signIn(R.id.login_button_weibo);
			String wechat = signIn(R.id.btn_login_wechat);
			// The three ids must differ, and then each button must give back its first id.
			assertEquals(3, new HashSet<String>(Arrays.asList(qq, weibo, wechat)).size());
			assertEquals(qq, signIn(R.id.login_qq));
			assertEquals(weibo, signIn(R.id.login_button_weibo));
			assertEquals(wechat, signIn(R.id.btn_login_wechat));
		} finally {
			own.stop();
			// The shared server is still running, so this only resets the properties to point at
			// it.
			startServer();
		}
	}
}
