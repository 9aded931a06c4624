/*
 * Checks the privacy box that hides the user from Nearby. On success the choice is saved locally
 * and on the server; on a refusal or an outage the box is turned back and nothing is saved.
 */
package com.ixsania.sleep.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.PrivacyActivity;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PrivacyTest extends AppTest {

	@Test
	public void hidingFromNearbyIsSavedHereAndOnTheServer() {
		String account = "pv_" + System.nanoTime() % 100000;
		register(account, "Pia");
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		CheckBox box = (CheckBox) privacy.findViewById(R.id.privacy_check);
		box.performClick();
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(PreManager.instance().getUserHide(privacy));
		// internal_login returns the account's server record, which must now hold hiding "1".
		assertTrue(post("internal_login", "my_int_username", account, "my_int_pwd", PASSWORD).toString()
				.contains("\"hiding\":\"1\""));
	}

	@Test
	public void aRefusedOrFailedSettingTurnsTheBoxBack() {
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), true);
		// User id 99999 is logged in locally, but the server does not know it and refuses with its
		// own message.
		PreManager.instance().saveUserId(RuntimeEnvironment.getApplication(), "99999");
		PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
		CheckBox box = (CheckBox) privacy.findViewById(R.id.privacy_check);
		box.performClick(); // 3001: the server's own words
		waitFor(() -> "用户不存在，设置失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(box.isChecked());

		withServerDown(() -> {
			box.performClick();
			waitFor(() -> "设置失败".equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(box.isChecked());
		// Neither failure leaves the hide preference set.
		assertFalse(PreManager.instance().getUserHide(privacy));
	}
}
