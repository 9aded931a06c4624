/*
 * Exercises the Alarm tab end to end under Robolectric and supplies the static helpers that the
 * other alarm tests import: building alarms, opening the tab, reading rows, faking WiFi, running
 * AlarmService starts and finding the scheduled alarm. Alarms go straight into the alarmtime table
 * through AlarmDBOperate, and the UI is built on top of them. Nothing is scheduled until
 * runStartedServices has executed the service intents the app queued. Gestures are simulated by
 * laying the window out at 480 by 800 and dispatching raw touch events, so swipeLeft and longPress
 * need a layout pass first.
 */
package com.ixsania.sleep.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ToggleButton;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.alar.AwakeAlarmActivity;
import com.ixsania.sleep.activity.alar.RemindAlarmEditActivity;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.alar.AwakeAlarmEditActivity;
import com.ixsania.sleep.background.AlarmService;
import com.ixsania.sleep.background.AlarmDBOperate;
import com.ixsania.sleep.background.AlarmService.ListAlarmTime;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.utils.PreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;

public class AlarmTest extends AppTest {

	@Before
	public void sdCard() {
		// Runs before each test, so steps that write ringtone or recording files find storage
		// mounted.
		mountStorage();
	}

	/**
	 * Builds a new operator on each call over the helper from getInstance, so reads see what the
	 * UI or an earlier insert wrote to the same table.
	 */
	static AlarmDBOperate alarms() {
		return new AlarmDBOperate(MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.getWritableDatabase(), "alarmtime");
	}

	/**
	 * Every alarm built here starts switched on. repeat is a seven-character 0/1 string beginning
	 * at Monday, and day may be null, empty or a yyyy-MM-dd date, as the rules tests use it.
	 */
	static ListAlarmTime alarm(String time, String repeat, int type, String day, String title) {
		ListAlarmTime a = new ListAlarmTime();
		a.AlarmTime = time;
		a.AlarmRepeat = repeat;
		a.AlarmType = type;
		a.AlarmDay = day;
		a.AlarmTitle = title;
		a.AlarmOnOff = 1;
		return a;
	}

	/** MainActivity with its Alarm tab open. */
	static MainActivity alarmTab() {
		// setup takes the activity through create, start and resume; the click switches to the
		// Alarm tab. Idling the main looper lets the work that click posted finish before any view
		// is read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_alarm).performClick();
		ShadowLooper.idleMainLooper();
		return main;
	}

	static View row(ListView list, int position) {
		// Asks the adapter for a newly built row view instead of the ListView's child, so no
		// layout is needed; each call builds a new view, so state set on one returned row is not
		// seen by the next call.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Reports an active, connected WiFi network; the ringtone tests call this so that downloads
	 * skip the mobile-data warning.
	 */
	static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the service starts the app asked for, as the system would (AlarmService reschedules). */
	static void runStartedServices() {
		// Drains every queued startService intent but runs only those aimed explicitly at
		// AlarmService, dropping the rest; each one gets a new service instance and start id 1.
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Implicit intents have no component, so this null check comes before getClassName.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AlarmService.class.getName())) {
				Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Returns the trigger time of the first scheduled alarm whose PendingIntent targets
	 * AlarmService, and fails the test when there is none.
	 */
	static long nextAlarmAt() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) { // not the bedtime reminder's
			// getSavedIntent recovers the Intent the PendingIntent was made from, which is what
			// tells the two kinds of alarm apart.
			if (AlarmService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm.triggerAtTime;
			}
		}
		throw new AssertionError("no alarm set");
	}

	@Test
	public void savedAlarmExplainsItselfUntilToldNotTo() {
		// The first save must show the explanation dialog. Ticking cb_no_more and confirming must
		// keep it away: after the second save the latest dialog is still the same hidden one, yet
		// both alarms are stored.
		MainActivity main = alarmTab();
		RingtoneInfo ring = new RingtoneInfo();
		ring.title = "自带";
		saveNewAlarm(main, ring);
		Dialog explain = ShadowDialog.getLatestDialog();
		assertTrue(explain.isShowing());
		((CheckBox) explain.findViewById(R.id.cb_no_more)).setChecked(true);
		explain.findViewById(R.id.btn_i_know).performClick();
		assertFalse(explain.isShowing());
		saveNewAlarm(main, ring);
		assertEquals(explain, ShadowDialog.getLatestDialog());
		assertFalse(explain.isShowing());
		assertEquals(2, alarms().getAlarmData().size());
	}

	@Test
	public void tapARowToEditItsAlarm() {
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("07:30", "0000011", 1, null, "周末"));
		MainActivity main = alarmTab();
		ListView list = (ListView) main.findViewById(R.id.lv_alarm);
		// performItemClick stands in for a tap on the first row; the edit screen that the tap
		// started is then fetched with next.
		list.performItemClick(row(list, 0), 0, 0);
		AwakeAlarmEditActivity edit = next(AwakeAlarmEditActivity.class);
		// The stored 07:30 loads as hour 7, and 0000011 ticks Sunday. Setting hour 8 and ticking
		// Monday must save 08:30 and 1000011 over the same row, since the count stays 1 and the
		// title is kept.
		assertEquals(7, ((NumberPicker) edit.findViewById(R.id.hourPicker)).getValue());
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_sunday)).isChecked());
		((NumberPicker) edit.findViewById(R.id.hourPicker)).setValue(8);
		((CheckBox) edit.findViewById(R.id.cb_monday)).setChecked(true);
		edit.findViewById(R.id.btn_ok).performClick();
		ListAlarmTime saved = alarms().getAlarmData().get(0);
		assertEquals(1, alarms().getAlarmData().size());
		assertEquals("08:30", saved.AlarmTime);
		assertEquals("1000011", saved.AlarmRepeat);
		assertEquals("周末", saved.AlarmTitle);

		// from the row's time text too, with the alarm's own ringtone, not the one chosen last
		RingtoneInfo last = new RingtoneInfo();
		last.title = "晨钟";
		MyApplication.instance().setCurrentSelectRingInfo(last);
		// Clicking the time text instead of the whole row is the second route under test.
		row(list, 0).findViewById(R.id.tv_awaketime).performClick();
		assertEquals("铃声：周末", text(next(AwakeAlarmEditActivity.class).findViewById(android.R.id.content), R.id.tv_awake_alarm_title));
	}

	@Test
	public void publishReminderShowsOnceThereIsAnAlarm() {
		// The publish reminder is checked only after an alarm exists; tapping it with no one
		// logged in must open LoginActivity and leave the remind-publish flag false.
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("07:00", "1111111", 1, null, "一个"));
		MainActivity main = alarmTab();
		View remind = main.findViewById(R.id.ib_remid_publish_audio);
		assertEquals(View.VISIBLE, remind.getVisibility());
		remind.performClick(); // logged out
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(PreManager.instance().getIsRemindPublishAudio(main));
	}

	@Test
	public void swipeToDeleteAnAlarmAndItsRecording() throws Exception {
		File recording = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.aac");
		recording.createNewFile();
		// The recording's file is attached as AlarmAudio so that deleting the row must remove the
		// file too. A far-future day keeps this type-2 alarm dated.
		ListAlarmTime recorded = alarm("06:00", "0000000", 2, "2999-01-01", "录音");
		recorded.AlarmAudio = recording.getPath();
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), recorded);
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("07:00", "1111111", 1, null, "留下"));
		MainActivity main = alarmTab();
		ListView list = (ListView) main.findViewById(R.id.lv_alarm);
		// The swipe opens a menu that becomes the row's second child, where the delete text is
		// looked for next.
		swipeLeft(list, 0);
		clickText(((ViewGroup) list.getChildAt(0)).getChildAt(1), "删除"); // the row's menu
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("留下", alarms().getAlarmData().get(0).AlarmTitle);
		assertFalse(recording.exists());
	}

	@Test
	public void bedtimeReminderRow() { // its texts: AlarmRulesTest
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("sleep_settime", Context.MODE_PRIVATE);
		// isopen is written before the tab opens, so the toggle starts checked. Each click must
		// write back the flipped value, and each value is read with the opposite default, so a
		// missing key would fail the check.
		sp.edit().putBoolean("isopen", true).commit();
		MainActivity main = alarmTab();
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.toggleButton);
		assertTrue(toggle.isChecked()); // the reminder is on
		toggle.performClick();
		assertFalse(sp.getBoolean("isopen", true));
		toggle.performClick();
		assertTrue(sp.getBoolean("isopen", false));
		main.findViewById(R.id.layout_sleepremind).performClick();
		next(RemindAlarmEditActivity.class);
	}

	@Test
	public void dueAlarmOpensTheAlarmScreenAndPlaysItsRingtone() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates is collected so that the last one can be checked
		// later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Gives every data source a 3000 ms duration and no preparation delay, so the player can
		// prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		File ringtone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ring.aac");
		ringtone.createNewFile();
		ListAlarmTime a = alarm("06:30", "0000000", 1, null, "响");
		a.AlarmAudio = ringtone.getPath();
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), a);
		runStartedServices();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent's saved intent is what the system would deliver when the alarm goes
		// off, so starting AlarmService with it, as start id 2, simulates the alarm firing.
		Intent fired = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 2);
		// The alarm screen is built from the start request that AlarmService recorded, so it
		// receives the same extras.
		ActivityController<AwakeAlarmActivity> screen = Robolectric.buildActivity(AwakeAlarmActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(ringtone.getPath()), shadowOf(player).getDataSource());
		assertEquals(0, alarms().getAlarmData().get(0).AlarmOnOff); // a one-off alarm turns off

		// Back leaves the alarm screen and stops the ringing
		screen.get().onBackPressed();
		// Each service start queued by the back press and the pause is fed to the same service
		// instance as id 3; END is the state ShadowMediaPlayer reports after release.
		screen.pause();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.withIntent(intent).startCommand(0, 3);
		}
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	static void saveNewAlarm(Activity from, RingtoneInfo ring) {
		// The ringtone becomes the global current selection. A new edit screen is then built with
		// isEdit false, and its OK button is pressed; from is used only as the intent's context.
		MyApplication.instance().setCurrentSelectRingInfo(ring);
		Robolectric.buildActivity(AwakeAlarmEditActivity.class,
				new Intent(from, AwakeAlarmEditActivity.class).putExtra("isEdit", false)).setup().get()
				.findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void swipeLeft(ListView list, int position) {
		// Laying out first gives the child real bounds. position minus the first visible position
		// turns an adapter position into a child index, and the drag runs from x 400 to x 100
		// across the row's vertical centre.
		layout(list);
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = child.getTop() + child.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 400, y);
		touch(list, MotionEvent.ACTION_MOVE, 250, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		layout(list);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime, so events sent back to back carry
		// almost the same time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static void layout(View v) {
		// Measures and lays out the whole window at a fixed 480 by 800, giving views real bounds
		// for the touch coordinates to hit.
		View root = v.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Clicks the view under root that shows this text. */
	static void clickText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one match is required, so missing or duplicated text fails the test before
		// anything is clicked.
		assertEquals(1, found.size());
		found.get(0).performClick();
	}
}
