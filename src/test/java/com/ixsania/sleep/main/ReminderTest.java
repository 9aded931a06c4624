/*
 * Drives the sleep reminder end to end. Each test first fixes a bedtime through SetTimeActivity,
 * then edits the reminder in RemindAlarmEditActivity. It then checks what lands in the
 * "sleep_settime" preferences, the alarm queue and the notification tray. Bedtime and lead are
 * chosen relative to now so the reminder is either still ahead or already due. SleepRemindReceiver
 * is called by hand, because the shadow alarm manager only records alarms and never fires them.
 * setBedtime must run before the edit screen is built, since the scheduled trigger time is derived
 * from the stored bedtime.
 */
package com.ixsania.sleep.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.SetTimeActivity;
import com.ixsania.sleep.activity.alar.RemindAlarmEditActivity;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.background.SleepRemindReceiver;
import com.ixsania.sleep.utils.PreManager;

import java.util.Calendar;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTest {

	@Test
	public void savedReminderFiresAtBedtimeMinusTheLead() {
		Context app = RuntimeEnvironment.getApplication();
		Calendar bed = Calendar.getInstance();
		// Seconds and milliseconds are zeroed because setBedtime passes only hour and minute, so
		// the stored bedtime equals bed exactly and the trigger-time assertion can compare to the
		// millisecond.
		bed.set(Calendar.SECOND, 0);
		bed.set(Calendar.MILLISECOND, 0);
		// Forty minutes ahead leaves room for the 20-minute lead: the alarm lands at now plus
		// about 20 minutes, still in the future.
		bed.add(Calendar.MINUTE, 40);
		setBedtime(bed);

		RemindAlarmEditActivity edit = Robolectric.buildActivity(RemindAlarmEditActivity.class).setup().get();
		((ToggleButton) edit.findViewById(R.id.toggleButton)).performClick();
		((NumberPicker) edit.findViewById(R.id.numberpicker)).setValue(20);
		edit.findViewById(R.id.btn_ok).performClick();
		assertTrue(edit.isFinishing());
		SharedPreferences sp = app.getSharedPreferences("sleep_settime", Context.MODE_PRIVATE);
		assertTrue(sp.getBoolean("isopen", false));
		assertEquals(20 * 60000L, sp.getLong(SleepInfo.NOTIFICATION_TIME, 0));
		// The interval seekbar is never touched in this pass, so 10 is the value saved without any
		// interval change.
		assertEquals(10, sp.getInt(SleepInfo.REMIND_SLEEP_INTERVAL_TIME, 0));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Worked example: a bedtime of 22:40:00 with a 20-minute lead gives a trigger at 22:20:00,
		// which is bed minus 1,200,000 ms.
		assertEquals(bed.getTimeInMillis() - 20 * 60000L, alarms.peekNextScheduledAlarm().triggerAtTime);

		// 45 minutes ahead: the reminder is due now
		edit = Robolectric.buildActivity(RemindAlarmEditActivity.class).setup().get();
		((NumberPicker) edit.findViewById(R.id.numberpicker)).setValue(45);
		// The toggle is left alone on this second screen, yet the receiver below still posts a
		// notification, so the on state from the first save carries over.
		edit.findViewById(R.id.btn_ok).performClick();
		// The queued alarm's PendingIntent holds the intent the receiver would get, and delivering
		// it to a new SleepRemindReceiver plays the part of the alarm going off.
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		new SleepRemindReceiver().onReceive(app, fired);
		// The tray was empty before this delivery, so the first posted notification is the
		// reminder.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertTrue(shadowOf(shown).getContentText().toString().startsWith("离设置的入睡时间还有"));
	}

	@Test
	public void discardedOrSwitchedOffRemindersStaySilent() {
		Context app = RuntimeEnvironment.getApplication();
		Calendar bed = Calendar.getInstance();
		bed.add(Calendar.MINUTE, 20); // the default lead is 30 minutes: due now
		setBedtime(bed);
		SharedPreferences sp = app.getSharedPreferences("sleep_settime", Context.MODE_PRIVATE);

		RemindAlarmEditActivity edit = Robolectric.buildActivity(RemindAlarmEditActivity.class).setup().get();
		// Turns the reminder on, which the later Return must throw away.
		edit.findViewById(R.id.toggleButton).performClick();
		SeekBar interval = (SeekBar) edit.findViewById(R.id.sb_time_remind);
		interval.setProgress(17);
		// setProgress alone does not run the screen's seekbar listener, so onStopTrackingTouch is
		// called directly to apply the snapping checked next.
		edit.onStopTrackingTouch(interval);
		assertEquals(20, interval.getProgress()); // snapped to the 15-minute step
		// Return leaves without saving anything, not even the isopen key.
		edit.findViewById(R.id.btn_return).performClick();
		assertFalse(sp.contains("isopen"));

		edit = Robolectric.buildActivity(RemindAlarmEditActivity.class).setup().get();
		// A fresh screen saved without touching the toggle stores the reminder as off.
		edit.findViewById(R.id.btn_ok).performClick();
		assertFalse(sp.getBoolean("isopen", true));
		// Bedtime is inside the default lead, so only the stored off switch explains why no
		// notification is posted.
		new SleepRemindReceiver().onReceive(app, new Intent(app, SleepRemindReceiver.class));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.size());
	}

	private static void setBedtime(Calendar bed) {
		// The first-use flag is cleared before SetTimeActivity is built, so its setup already
		// reads the app as used.
		PreManager.instance().saveIsFirstUse(RuntimeEnvironment.getApplication(), false);
		SetTimeActivity setTime = Robolectric.buildActivity(SetTimeActivity.class).setup().get();
		// Only bed's hour and minute reach the picker; its seconds are dropped.
		Main.pickTime(setTime, R.id.layout_sleep_time, bed.get(Calendar.HOUR_OF_DAY), bed.get(Calendar.MINUTE));
		setTime.findViewById(R.id.btn_next).performClick();
	}
}
