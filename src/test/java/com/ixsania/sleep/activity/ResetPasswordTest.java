/*
 * Walks the forgotten-password screens against the shared server, which records each SMS code so
 * that lastCode can read it back. One test runs the whole reset and then logs in with the new
 * password. The others check the phone and code rules, that the reset uses the phone that was
 * verified, and the on-screen password rules. Each ResetPasswordActivity is destroyed at the end.
 */
package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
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
		// phoneNumber is the extra through which ResetPasswordActivity hands on the verified
		// phone.
		return Robolectric.buildActivity(ResetActivity.class, intent.putExtra("phoneNumber", phone)).setup().get();
	}

	@Test
	public void forgottenPasswordIsResetByPhoneAndTheNewOneLogsIn() {
		// A number from 10000 to 19999 after the prefix gives 11 digits that change between runs,
		// e.g. a remainder of 4321 gives 13800014321, so the account is new on the shared server.
		String phone = "138000" + (System.nanoTime() / 1000 % 10000 + 10000);
		String id = register(phone, "Rita");
		// Logs out again, since register logged this phone in.
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), false);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_forget_pwd);
		Intent next = shadowOf(login).getNextStartedActivity();
		ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class,
				next).setup();
		ResetPasswordActivity ask = controller.get();
		verify(ask, phone);
		// The screen finishes only after the server accepts the code.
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
		// The old password must now fail with the wrong-password toast, and the screen stays open.
		waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		type(login, R.id.et_pwd, "newpass8");
		click(login, R.id.btn_ok);
		waitFor(login::isFinishing);
		// The new password logs into the same account.
		assertEquals(id, PreManager.instance().getUserId(RuntimeEnvironment.getApplication()));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void phoneAndCodeAreCheckedBeforeAndByTheServer() {
		ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class)
				.setup();
		ResetPasswordActivity a = controller.get();
		TextView getCode = a.findViewById(R.id.btn_get_code1);
		click(a, R.id.btn_get_code1);
		assertEquals("手机号码不能为空", toast());
		// Ten digits, and eleven digits not starting with 1, are both refused on screen, by the
		// code button and by OK alike.
		for (String bad : new String[] { "1380000123", "23800001234" }) {
			type(a, R.id.ett_phone_number, bad);
			click(a, R.id.btn_get_code1);
			assertEquals(bad, "手机号码不正确，请核对后重新输入", toast());
			type(a, R.id.et_authcode1, "123456");
			click(a, R.id.btn_code_ok);
			assertEquals(bad, "手机号码不正确，请核对后重新输入", toast());
		}
		// With the code empty, the emptiness message wins even though the phone is still badly
		// formed.
		type(a, R.id.et_authcode1, "");
		click(a, R.id.btn_code_ok);
		assertEquals("手机号码和验证码不能为空", toast());

		// no account has this phone: no code is sent
		String phone = "139000" + (System.nanoTime() / 1000 % 10000 + 10000);
		type(a, R.id.ett_phone_number, phone);
		click(a, R.id.btn_get_code1);
		waitFor(() -> "重置密码绑定手机未被注册，请直接注册后登陆".equals(toast()));
		// No code was recorded, and the button never started counting down.
		assertNull(server.lastCode(phone));
		assertTrue(getCode.isClickable());

		// the server refuses a number that is not all digits: fields cleared, button usable again
		type(a, R.id.ett_phone_number, "1380000abcd");
		type(a, R.id.et_authcode1, "1");
		click(a, R.id.btn_get_code1);
		waitFor(() -> "提示注册手机号无效，请重新输入".equals(toast()));
		// Runs whatever was posted after the toast before the fields are read.
		ShadowLooper.idleMainLooper();
		assertEquals("", ((EditText) a.findViewById(R.id.ett_phone_number)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.et_authcode1)).getText().toString());
		assertEquals("发送验证码", getCode.getText().toString());
		assertTrue(getCode.isClickable());

		type(a, R.id.ett_phone_number, phone);
		// No code was sent to this phone, so any code is wrong.
		type(a, R.id.et_authcode1, "000000");
		click(a, R.id.btn_code_ok);
		waitFor(() -> "验证码错误".equals(toast()));
		assertFalse(a.isFinishing());
		controller.destroy();
	}

	/** Asks for the code sent to the phone and checks it. */
	private static void verify(ResetPasswordActivity a, String phone) {
		type(a, R.id.ett_phone_number, phone);
		click(a, R.id.btn_get_code1);
		// Waits until the server has issued the code, then types it as the user would from the
		// SMS.
		waitFor(() -> server.lastCode(phone) != null);
		type(a, R.id.et_authcode1, server.lastCode(phone));
		click(a, R.id.btn_code_ok);
	}

	@Test
	public void theResetGoesToTheVerifiedPhoneThoughTheFieldChangesMeanwhile() {
		String phone = "137000" + (System.nanoTime() / 1000 % 10000 + 10000);
		register(phone, "Ray");
		ActivityController<ResetPasswordActivity> controller = Robolectric.buildActivity(ResetPasswordActivity.class)
				.setup();
		ResetPasswordActivity a = controller.get();
		verify(a, phone);
		type(a, R.id.ett_phone_number, "13700000000"); // edited while the code is checked
		waitFor(a::isFinishing);
		// The intent carries the phone that was verified, not the edited field.
		assertEquals(phone, shadowOf(a).getNextStartedActivity().getStringExtra("phoneNumber"));
		controller.destroy();
	}

	@Test
	public void newPasswordIsCheckedOnScreen() {
		ResetActivity a = resetScreen("13800000000");
		View mark = a.findViewById(R.id.state_password_state), affirmMark = a.findViewById(R.id.state_password_affirm_state);
		// The cases are, in order: both empty, confirmation empty, 5 characters, 21 characters,
		// and two different passwords; each is matched by the message at the same index in
		// expected.
		String[][] cases = { { "", "" }, { "secret1", "" }, { "12345", "12345" },
				{ "123456789012345678901", "123456789012345678901" }, { "secret1", "secret2" } };
		String[] expected = { "密码输入不能为空", "密码输入不能为空", "密码位数为6到20位字符", "密码位数为6到20位字符", "两次输入的密码不一致" };
		for (int i = 0; i < cases.length; i++) {
			type(a, R.id.et_password, cases[i][0]);
			type(a, R.id.et_password_affirm, cases[i][1]);
			click(a, R.id.btn_reset_ok);
			assertEquals(cases[i][0] + "/" + cases[i][1], expected[i], toast());
		}
		// After the last case the first field holds secret1, a valid password, so its mark shows
		// correct, while secret2 in the confirmation shows the error mark.
		assertEquals(R.drawable.login_correct_operation, shadowOf(mark.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.login_error_format, shadowOf(affirmMark.getBackground()).getCreatedFromResId());
		type(a, R.id.et_password, "12345");
		// Five characters hide the first field's mark.
		assertEquals(View.INVISIBLE, mark.getVisibility());
		// The confirmation is typed both before and after the password, so its mark is checked
		// once the two match.
		type(a, R.id.et_password_affirm, "secret1");
		type(a, R.id.et_password, "secret1");
		type(a, R.id.et_password_affirm, "secret1");
		assertEquals(View.VISIBLE, mark.getVisibility());
		assertEquals(R.drawable.login_correct_operation, shadowOf(affirmMark.getBackground()).getCreatedFromResId());

		// without the phone from the first step nothing is sent
		a = Robolectric.buildActivity(ResetActivity.class).setup().get();
		type(a, R.id.et_password, "secret1");
		type(a, R.id.et_password_affirm, "secret1");
		click(a, R.id.btn_reset_ok);
		assertEquals("密码输入不能为空", toast());
		assertFalse(a.isFinishing());
	}
}
