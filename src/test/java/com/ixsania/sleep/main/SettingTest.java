/*
 * Exercises SettingActivity and the screens it leads to. Each test sets up stored state (first-use
 * flag, login, update flag, a preset and sleep samples), builds screens with Robolectric, then
 * clicks rows. It checks what was started, saved or shown. Navigation is checked through the
 * queued start intents, which getNextStartedActivity removes one at a time, so each click is
 * checked before the next one queues another. The version test resets the server's reported
 * version to 1.0 in a finally block, because the other tests expect the up-to-date answer.
 */
package com.ixsania.sleep.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.AboutActivity;
import com.ixsania.sleep.activity.BirthInfoActivity;
import com.ixsania.sleep.activity.ExplanationActivity;
import com.ixsania.sleep.activity.GenderInfoActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.PrivacyActivity;
import com.ixsania.sleep.activity.ProfessionActivity;
import com.ixsania.sleep.activity.SetTimeActivity;
import com.ixsania.sleep.activity.SettingActivity;
import com.ixsania.sleep.activity.WelcomeActivity;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.utils.PreManager;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {

	@Test
	public void loggedOutSettingsKeepTheLeadAndSendChatScreensToLogin() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertNull(shadowOf(setting).getNextStartedActivity()); // stored switches on, logged out

		// Tapping the lead row opens a number-picker dialog, and the latest dialog is taken to be
		// that picker.
		setting.findViewById(R.id.remind_time).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(45);
		picker.findViewById(R.id.picker_submit).performClick();
		// The row shows the lead in minutes while the preference stores it in milliseconds: 45
		// becomes 2,700,000.
		assertEquals("45", ((TextView) setting.findViewById(R.id.remind_time)).getText().toString());
		assertEquals(45 * 60000L, setting.getSharedPreferences("sleep_settime", Context.MODE_PRIVATE)
				.getLong(SleepInfo.NOTIFICATION_TIME, 0));

		// While logged out, the chat-related rows and the sound switch all lead to LoginActivity
		// instead of acting.
		assertOpens(setting, R.id.message_layout, LoginActivity.class);
		assertOpens(setting, R.id.rl_hideset, LoginActivity.class);
		assertOpens(setting, R.id.toggleButton_sound, LoginActivity.class);
		assertOpens(setting, R.id.rl_reset, GenderInfoActivity.class);
		assertOpens(setting, R.id.about_layout, AboutActivity.class);
		// assertOpens only compares the queued intent, so the About and Explanation screens are
		// also built to show that they set up.
		Robolectric.buildActivity(AboutActivity.class).setup();
		assertOpens(setting, R.id.layout_use_dos, ExplanationActivity.class);
		Robolectric.buildActivity(ExplanationActivity.class).setup();
		// The rating row finds no market app in this environment and answers with a toast instead
		// of starting an activity.
		setting.findViewById(R.id.rl_grade).performClick();
		assertEquals("未安装市场应用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggedInSettingsSaveChatSwitchesAndOpenPrivacy() {
		// The nanoTime suffix, below 100000, gives the account a different name on most runs.
		register("se_" + System.nanoTime() % 100000, "Sam");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Both switches read as on before these clicks, so one click each turns them off.
		setting.findViewById(R.id.toggleButton_sound).performClick();
		setting.findViewById(R.id.toggleButton_virble).performClick();
		assertFalse(PreManager.instance().getSoundSwitch(setting));
		assertFalse(PreManager.instance().getVirbleSwitch(setting));
		assertOpens(setting, R.id.rl_hideset, PrivacyActivity.class); // Messages: MessageTest
	}

	@Test
	public void redoingTheQuestionnaireEndsBackInSettings() {
		PreManager.instance().saveIsFirstUse(RuntimeEnvironment.getApplication(), false);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The reset row starts the questionnaire: gender, birth, profession, then the time screen,
		// each opened from the one before.
		setting.findViewById(R.id.rl_reset).performClick();
		Activity gender = next(GenderInfoActivity.class);
		// Choosing the male icon is what stores the gender code checked at the end.
		gender.findViewById(R.id.iv_male).performClick();
		gender.findViewById(R.id.btn_next).performClick();
		Activity birth = next(BirthInfoActivity.class);
		birth.findViewById(R.id.btn_next).performClick();
		Activity profession = next(ProfessionActivity.class);
		// Runs posted main-looper work before the profession grid is clicked.
		ShadowLooper.idleMainLooper();
		profession.findViewById(R.id.gv_item_icon).performClick();
		Activity setTime = next(SetTimeActivity.class);
		setTime.findViewById(R.id.btn_next).performClick();

		assertEquals("01", PreManager.instance().getUserGender(setting));
		// Every questionnaire screen finishes while SettingActivity stays, and the time screen
		// starts nothing, so control returns to settings.
		assertTrue(setTime.isFinishing() && profession.isFinishing() && birth.isFinishing() && gender.isFinishing());
		assertFalse(setting.isFinishing());
		assertNull(shadowOf(setTime).getNextStartedActivity());
	}

	@Test
	public void changingThePresetTrimsTonightsRecord() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreManager.instance().saveIsFirstUse(app, false);
		// the preset so far: bed two hours ago (three, to stay clear of the noon day change), up in three
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, e.g. 14:05 gives 845.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Adding 1440 before the modulo keeps the result non-negative: at 01:00, (60 - 120 + 1440)
		// % 1440 = 1380, which is 23:00 the evening before.
		int bed = (minute - 120 + 1440) % 1440;
		// A bedtime from 11:30 up to but not including 12:00 moves an hour earlier, e.g. 705
		// (11:45) becomes 645 (10:45).
		if (bed >= 690 && bed < 720) {
			bed -= 60;
		}
		// Wake time three hours ahead, wrapped the same way: at 23:00 it gives 120 (02:00).
		int wake = (minute + 180) % 1440;
		SetTimeActivity first = Robolectric.buildActivity(SetTimeActivity.class).setup().get();
		Main.pickTime(first, R.id.layout_sleep_time, bed / 60, bed % 60);
		Main.pickTime(first, R.id.layout_wakeup_time, wake / 60, wake % 60);
		first.findViewById(R.id.btn_next).performClick();

		// recording since the window opened: one sample early on, one just now
		String date = DataUtils.getRecordDate(new Date());
		// Sets today's record state to "2"; the preset change must leave it unchanged.
		DataUtils.saveRecordState(app, date, "2");
		MytabOperate samples = new MytabOperate(MyDatabaseHelper.getInstance(app).getWritableDatabase(), "sleep_data");
		// The early sample sits 10 minutes after DataUtils.getT1(date) and the late one a minute
		// before now. Both are stored under the same record date.
		long early = DataUtils.getT1(date) + 10 * 60000L, late = System.currentTimeMillis() - 60000L;
		for (long time : new long[] { early, late }) {
			ContentValues cv = new ContentValues();
			cv.put("date", date);
			cv.put("time", time);
			cv.put("x", "0.1");
			cv.put("y", "0.2");
			cv.put("z", "9.8");
			samples.insert(cv);
		}

		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The alert row starts SetTimeActivity with setagain true, and the screen is built from
		// that very intent so it sees the extra.
		setting.findViewById(R.id.rl_alert).performClick();
		Intent again = shadowOf(setting).getNextStartedActivity();
		assertTrue(again.getBooleanExtra("setagain", false));
		SetTimeActivity setTime = Robolectric.buildActivity(SetTimeActivity.class, again).setup().get();
		int later = (bed + 30) % 1440; // the window now opens after the early sample
		// The modulo wraps past midnight, e.g. 1430 plus 30 gives 20 (00:20).
		Main.pickTime(setTime, R.id.layout_sleep_time, later / 60, later % 60);
		setTime.findViewById(R.id.btn_next).performClick();

		// Saving a changed preset posts this toast and leaves the record state as it was.
		assertEquals("正在重新设置时间，请稍等", ShadowToast.getTextOfLatestToast());
		assertEquals("2", DataUtils.getRecordState(app, date));
		Cursor left = MyDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(
				"select time from sleep_data where date = ?", new String[] { date });
		// Only the late sample survives; the early one is deleted along with the trimmed start of
		// the night.
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals(late, left.getLong(0));
		left.close();
		assertTrue(setTime.isFinishing());
		assertFalse(setting.isFinishing());
	}

	@Test
	public void aNewerVersionShowsTheDotsAndAboutOffersIt() {
		PreManager.instance().saveIsFirstUse(RuntimeEnvironment.getApplication(), false);
		// The server now reports 1.1. The finally block puts 1.0 back even when an assertion
		// fails.
		server.setLatestVersion("1.1");
		try {
			Robolectric.buildActivity(WelcomeActivity.class).setup();
			MainActivity main = next(MainActivity.class);
			// The main screen's update dot appears only once the version answer arrives, so the
			// check polls for it.
			waitFor(() -> main.findViewById(R.id.iv_update).getVisibility() == View.VISIBLE);
			main.findViewById(R.id.layout_personal).performClick();
			// Runs posted work so the personal page is shown before its dot is read.
			ShadowLooper.idleMainLooper();
			assertEquals(View.VISIBLE, main.findViewById(R.id.iv_update_message).getVisibility());
			main.findViewById(R.id.layout_setting).performClick();
			SettingActivity setting = next(SettingActivity.class);
			assertEquals(View.VISIBLE, setting.findViewById(R.id.iv_update_message).getVisibility());
			setting.findViewById(R.id.about_layout).performClick();
			next(AboutActivity.class).findViewById(R.id.layout_update).performClick();
			// The update dialog appears asynchronously after the About row is tapped, hence the
			// wait for a showing dialog.
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog update = ShadowDialog.getLatestDialog();
			assertEquals("发现新版本V1.1，是否前往应用市场更新？",
					((TextView) update.findViewById(R.id.alert_message)).getText().toString());
			// Accepting tries to open a market app, which is absent here, so the same toast as the
			// rating row appears.
			update.findViewById(R.id.btn_ok_update).performClick();
			assertEquals("未安装市场应用", ShadowToast.getTextOfLatestToast());
		} finally {
			server.setLatestVersion("1.0");
		}
	}

	@Test
	public void upToDateClearsTheDotsAndAboutSaysSo() {
		PreManager.instance().saveIsUpdateVersion(RuntimeEnvironment.getApplication(), true); // found by an earlier check
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView row = (TextView) about.findViewById(R.id.tv_update);
		// The first check runs with the server down and must end on the error text before the
		// second check is made with the server back.
		withServerDown(() -> {
			about.findViewById(R.id.layout_update).performClick();
			waitFor(() -> "服务器开小差了，请稍后再试".equals(row.getText().toString()));
		});
		about.findViewById(R.id.layout_update).performClick();
		// The update flag was stored as true above, yet after this successful check every dot read
		// below is expected to be hidden.
		waitFor(() -> "已是最新版本".equals(row.getText().toString()));

		// Settings was set up before the check, so it is paused and resumed to make it read the
		// state again.
		setting.pause().resume();
		assertEquals(View.INVISIBLE, setting.get().findViewById(R.id.iv_update_message).getVisibility());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_update).getVisibility());
		main.findViewById(R.id.layout_personal).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_update_message).getVisibility());
	}

	/**
	 * Clicks a view and compares the class of the intent that click queued. getNextStartedActivity
	 * removes the intent, so consecutive calls each see their own click. If nothing is started,
	 * started is null and the line fails with a NullPointerException rather than an assertion
	 * error.
	 */
	private static void assertOpens(Activity from, int view, Class<?> screen) {
		from.findViewById(view).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
	}
}
