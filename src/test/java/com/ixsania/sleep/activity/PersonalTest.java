/*
 * Drives MainActivity's Personal tab. personalTab opens it and drops any screens started on the
 * way, and started clicks one control and reports the short class name of the screen it launched.
 * The tests compare the tab logged out with the tab after register, which logs in. They also check
 * the badge raised by a ringtone sent from another account.
 */
package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PersonalTest extends AppTest {

	/** Starts the app's main screen and opens the Personal tab. */
	static Activity personalTab() {
		return personalTab(Robolectric.buildActivity(MainActivity.class).setup());
	}

	static Activity personalTab(ActivityController<MainActivity> controller) {
		Activity main = controller.get();
		main.findViewById(R.id.layout_personal).performClick();
		// The click loads the tab's views; the login button appearing shows they are in place.
		waitFor(() -> main.findViewById(R.id.btn_personal_login) != null);
		// Emptying the queue of started screens means started sees only the intent sent by its own
		// click.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return main;
	}

	/** The screen the click starts. */
	static String started(Activity a, int id) {
		a.findViewById(id).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Keeps what follows the last dot, e.g. .activity.LoginActivity becomes LoginActivity.
		return next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	@Test
	public void loggedOutShowsTheLoginButton() {
		// A count of 3 is stored while no one is logged in, and the badge must still stay hidden.
		PreManager.instance().saveOperatorReceiverCount(RuntimeEnvironment.getApplication(), 3); // left from a login
		Activity main = personalTab();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_operator_count).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_personal_login).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_message).getVisibility());
		assertEquals("LoginActivity", started(main, R.id.btn_personal_login));
	}

	@Test
	public void loggedInShowsTheNicknameAndOpensHomePageAndEditor() {
		String id = register("pers_ann", "Ann");
		Activity main = personalTab();
		assertEquals("Ann", ((TextView) main.findViewById(R.id.tv_personal_nickname)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_personal_login).getVisibility());
		main.findViewById(R.id.user_icon).performClick();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		// The home page opened from the avatar is the logged-in user's own.
		assertEquals(id, home.getStringExtra("target_int_id"));
		assertEquals("UpdateUserMessageActivity", started(main, R.id.btn_message));
	}

	@Test
	public void entriesOpenTheirScreens() {
		Activity main = personalTab();
		assertEquals("OrderAudioActivity", started(main, R.id.layout_my_orderaudio));
		assertEquals("SettingActivity", started(main, R.id.layout_setting));
		// While logged out, the exclusive-audio entry leads to login; after register logs in, a
		// freshly built main screen opens the real screens.
		assertEquals("LoginActivity", started(main, R.id.layout_exclusive_audio));
		register("pers_bob", "Bob");
		main = personalTab();
		assertEquals("PublishAudioActivity", started(main, R.id.layout_my_publishaudio));
		assertEquals("ExclusiveActivity", started(main, R.id.layout_exclusive_audio));
		assertEquals("RecordActivity", started(main, R.id.btn_audio_record));
	}

	/** A friend sends me a ringtone as SendAudioActivity does: befriend, upload the file, send. */
	static void sendRingtone(String from, String to) throws Exception {
		befriend(from, to);
		File file = File.createTempFile("ring", ".aac");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// The key places the file under the sender's id, in the ptly/ID/lingyin/ID_1.aac layout.
		String key = "ptly/" + from + "/lingyin/" + from + "_1.aac";
		UpdateUserMessageTest.upload(from, key, file);
		assertEquals(2000, post("send_exclusive_audio", "my_int_id", from, "ly_to_id", to,
				"ly_type", "1", "ly_name", "起床", "ly_key", key, "ly_pic_key", "", "ly_date", "07:00").getInt("response"));
	}

	@Test
	public void badgeCountsRingtonesWaitingAndTheUpdateDot() throws Exception {
		String bob = register("pers_cid", "Cid");
		String me = register("pers_dee", "Dee");
		sendRingtone(bob, me);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = personalTab(controller);
		// Waits until the app has fetched and stored one waiting ringtone.
		waitFor(() -> PreManager.instance().getOperatorReceiverCount(main) == 1);
		controller.pause().resume(); // back from another screen
		TextView badge = (TextView) main.findViewById(R.id.tv_operator_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_update_message).getVisibility());

		PreManager.instance().saveOperatorReceiverCount(main, 120);
		// the flag a version check leaves (nothing in the app sets it yet)
		RuntimeEnvironment.getApplication().getSharedPreferences("sleep_pre", 0).edit()
				.putBoolean("IsUpdateVersion", true).commit();
		// commit has already written the flag, so this resume reads it together with the count of
		// 120, which the badge shows capped as 99+.
		controller.pause().resume();
		assertEquals("99+", badge.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_update_message).getVisibility());
	}
}
