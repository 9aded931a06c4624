/*
 * Renames the user through the nickname editor that the profile opens. The editor's intent is
 * taken from the profile screen so both stay live. Input is refused twice: first by the screen's
 * empty check, then by the server. An accepted name must then reach local preferences, the server
 * and the still-open profile.
 */
package com.ixsania.sleep.activity;

import static com.ixsania.sleep.activity.UpdateUserMessageTest.editor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UpdateUserNicknameTest extends AppTest {

	@Test
	public void renameFromTheProfile() throws Exception {
		String id = register("nick_ann", "Ann");
		Activity profile = editor();
		profile.findViewById(R.id.layout_nickname).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		// The nickname screen is built from the exact intent the profile started, so it gets
		// whatever extras the profile puts in it.
		Activity a = Robolectric.buildActivity(UpdateUserNicknameActivity.class, intent).setup().get();
		EditText edit = (EditText) a.findViewById(R.id.et_nick_edit);
		assertEquals("Ann", edit.getText().toString());

		a.findViewById(R.id.ib_clear).performClick();
		assertEquals("", edit.getText().toString());
		a.findViewById(R.id.btn_save).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Three spaces are not empty, so only the server's length rule rejects them, and the
		// screen has to stay open after that error toast.
		edit.setText("   "); // passes the screen's check; the server refuses it and the screen stays
		a.findViewById(R.id.btn_save).performClick();
		waitFor(() -> "昵称长度为1到20个字符".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		// The accepted name mixes characters, a space and an ampersand, to show the value reaches
		// the server and comes back unchanged.
		edit.setText("安妮 A&B");
		a.findViewById(R.id.btn_save).performClick();
		waitFor(a::isFinishing);
		assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("安妮 A&B", PreManager.instance().getUserNickname(a));
		assertEquals("安妮 A&B", post("get_user_info", "target_int_id", id).getString("nickname"));
		TextView shown = (TextView) profile.findViewById(R.id.tv_nickname);
		// The profile was never recreated, so its nickname field has to update on its own once the
		// change is saved.
		waitFor(() -> shown.getText().toString().equals("安妮 A&B"));
	}
}
