package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

	@Test
	public void registerThenLogInAgainOnTheServer() {
		String id = register("login_ann", "Ann");
		assertNotEquals("", id);
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), false);
		assertEquals(id, login("login_ann"));
		assertTrue(PreManager.instance().getIsLogin(RuntimeEnvironment.getApplication()));
	}
}
