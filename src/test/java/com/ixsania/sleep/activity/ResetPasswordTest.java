package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Forgotten password: Login → ResetPasswordActivity (phone, SMS code) → ResetActivity (new password). */
public class ResetPasswordTest extends AppTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static ResetActivity resetScreen(String phone) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetActivity.class);
		return Robolectric.buildActivity(ResetActivity.class, intent.putExtra("phoneNumber", phone)).setup().get();
	}

	@Test
	public void forgottenPasswordIsResetByPhoneAndTheNewOneLogsIn() {
		String phone = "138000" + (System.nanoTime() / 1000 % 10000 + 10000);
		String id = register(phone, "Rita");
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), false);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_forget_pwd);
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class,
				next).setup();
		ResetPasswordActivity ask = controller.get();
		type(ask, R.id.ett_phone_number, phone);
		click(ask, R.id.btn_get_code1);
		waitFor(() -> server.lastCode(phone) != null);
		type(ask, R.id.et_authcode1, server.lastCode(phone));
		click(ask, R.id.btn_code_ok);
		waitFor(ask::isFinishing);
		next = shadowOf(ask).getNextStartedActivity();
		controller.destroy(); // stops the 60 s countdown
		assertEquals(phone, next.getStringExtra("phoneNumber"));

		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, next).setup().get();
		type(reset, R.id.et_password, "newpass8");
		type(reset, R.id.et_password_affirm, "newpass8");
		click(reset, R.id.btn_reset_ok);
		waitFor(reset::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_account, phone);
		type(login, R.id.et_pwd, PASSWORD);
		click(login, R.id.btn_ok);
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		type(login, R.id.et_pwd, "newpass8");
		click(login, R.id.btn_ok);
		waitFor(login::isFinishing);
		assertEquals(id, PreManager.instance().getUserId(RuntimeEnvironment.getApplication()));
	}
}
