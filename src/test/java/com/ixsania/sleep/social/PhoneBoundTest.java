/*
 * Tests the phone-binding screen: a code request, the countdown on its button, local checks of
 * phone and code, and how each server answer ends the screen. Endings are checked through the
 * result code and the stored bound message. open keeps one controller in the field and destroys
 * the previous one first, so only one countdown runs at a time. Each test destroys the last screen
 * itself at its end.
 */
package com.ixsania.sleep.social;

import static com.ixsania.sleep.social.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.PhoneBoundActivity;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PhoneBoundTest extends AppTest {

	/**
	 * The screen opened last. It is destroyed before a new one is built and at each test's end.
	 */
	private ActivityController<PhoneBoundActivity> screen;

	private PhoneBoundActivity open() {
		if (screen != null) {
			screen.pause().stop().destroy(); // stops the countdown of the one before
		}
		screen = Robolectric.buildActivity(PhoneBoundActivity.class).setup();
		return screen.get();
	}

	/**
	 * Sets both fields at once; an empty string clears a field.
	 */
	private static void enter(PhoneBoundActivity a, String phone, String code) {
		((EditText) a.findViewById(R.id.et_phone)).setText(phone);
		((EditText) a.findViewById(R.id.et_authcode1)).setText(code);
	}

	@Test
	public void codeThenConfirmBindsThePhone() {
		String phone = "13700001111";
		register("pb_me", "PhoneMe");
		PhoneBoundActivity bound = open();
		enter(bound, phone, "");
		Button getCode = bound.findViewById(R.id.btn_get_code1);
		getCode.performClick();
		// Waiting for both the 60 label and the server's stored code keeps the read of the code
		// below from getting null.
		waitFor(() -> getCode.getText().toString().equals("重新发送(60)s") && server.lastCode(phone) != null);
		assertFalse(getCode.isClickable());
		// Seeing 59 shows that the countdown really ticks, not just that its first label was set.
		waitFor(() -> getCode.getText().toString().equals("重新发送(59)s"));

		enter(bound, phone, server.lastCode(phone));
		bound.findViewById(R.id.btn_ok_bound).performClick();
		waitFor(bound::isFinishing);
		// A bound phone finishes the screen with 1111 and stores "0001". The wrong code in the
		// last test gives 1110 and "0000".
		assertEquals(1111, shadowOf(bound).getResultCode());
		assertEquals("0001", PreManager.instance().getPlatformBoundMsg(app()));
		// The server now reports this phone as registered.
		assertEquals(4058, post("check_phone_registered", "my_phone_num", phone).optInt("response"));
		screen.pause().stop().destroy();
	}

	@Test
	public void aFailedCodeRequestAfterTwoTapsLeavesTheButtonUsable() {
		register("pb_fail", "Fail");
		PhoneBoundActivity bound = open();
		enter(bound, "13700005555", "");
		Button getCode = bound.findViewById(R.id.btn_get_code1);
		getCode.performClick();
		getCode.performClick(); // again before the phone check answers
		int toasts = ShadowToast.shownToastCount();
		// Each tap's request fails while the server is down and shows its own toast, hence two
		// toasts more than before.
		withServerDown(() -> waitFor(() -> ShadowToast.shownToastCount() == toasts + 2)); // the code requests fail
		assertEquals("提示绑定手机号无效，请重新输入", toast());
		// After 1.5 s the button must be back to its first label and clickable, so neither tap
		// left a countdown running.
		long later = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > later);
		assertEquals("发送验证码", getCode.getText().toString());
		assertTrue(getCode.isClickable());
		screen.pause().stop().destroy();
	}

	@Test
	public void phoneAndCodeChecksAndServerAnswers() {
		signup("13700002222", "Taken", "200000001");
		register("pb_checks", "Checks");
		PhoneBoundActivity bound = open();
		bound.findViewById(R.id.btn_get_code1).performClick();
		assertEquals("手机号码不能为空", toast());
		// A ten-digit number and one not starting with 1 are refused on the spot, so each toast is
		// read at once, without waiting.
		for (String bad : new String[] { "1370000111", "23700001111" }) {
			enter(bound, bad, "");
			bound.findViewById(R.id.btn_get_code1).performClick();
			assertEquals("手机号码不正确，请核对后重新输入", toast());
		}
		// With an empty code, the empty-code toast comes even though the phone field still holds a
		// bad number.
		bound.findViewById(R.id.btn_ok_bound).performClick();
		assertEquals("验证码不能为空", toast());
		enter(bound, "", "123456");
		bound.findViewById(R.id.btn_ok_bound).performClick();
		assertEquals("手机号码不能为空", toast());

		enter(bound, "1370000333x", ""); // 11 characters from "1", which the server refuses
		bound.findViewById(R.id.btn_get_code1).performClick();
		waitFor(() -> "提示手机绑定失败，请稍后重新绑定".equals(toast()));
		assertFalse(bound.isFinishing());

		// A phone already bound to another account fails with a toast and closes the screen.
		enter(bound, "13700002222", "");
		bound.findViewById(R.id.btn_get_code1).performClick();
		waitFor(() -> "手机号已绑定在其它账号上，无法再进行绑定，请确认后重新绑定".equals(toast()));
		assertTrue(bound.isFinishing());

		// A fresh screen: a wrong code checked by the server finishes it with 1110.
		PhoneBoundActivity again = open();
		enter(again, "13700004444", "000000");
		again.findViewById(R.id.btn_ok_bound).performClick();
		waitFor(again::isFinishing);
		assertEquals("验证码错误", toast());
		assertEquals(1110, shadowOf(again).getResultCode());
		assertEquals("0000", PreManager.instance().getPlatformBoundMsg(app()));
		screen.pause().stop().destroy();
	}
}
