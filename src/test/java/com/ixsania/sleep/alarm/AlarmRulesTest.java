/*
 * Checks the alarm scheduling and display rules against a clock that the @Before hook pins to
 * Monday 08:00, so every expected time below is counted from that moment. dueAt empties the
 * alarmtime table and stores one alarm. It then runs the service starts that the insert queued,
 * through AlarmTest.runStartedServices, and reads the earliest alarm the shadow AlarmManager
 * holds. The other two tests open MainActivity's Alarm tab and compare the alarm rows and the
 * bedtime-reminder texts.
 */
package com.ixsania.sleep.alarm;

import static com.ixsania.sleep.alarm.AlarmTest.alarm;
import static com.ixsania.sleep.alarm.AlarmTest.alarms;
import static com.ixsania.sleep.alarm.AlarmTest.row;
import static com.ixsania.sleep.alarm.AlarmTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.background.AlarmService.ListAlarmTime;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.utils.PreManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules under the alarm jobs, at a fixed time: Monday 2031-01-06 08:00 (the app's alarm classes are
 * instrumented so that their clock is Robolectric's, which the test sets).
 */
@Config(instrumentedPackages = { "com.ixsania.sleep.background", "com.ixsania.sleep.activity" })
public class AlarmRulesTest extends AppTest {
	// Serves both to set the clock and to format scheduled trigger times, so both sides use one
	// time zone; at minute precision, any seconds in a trigger time are not shown.
	private static final SimpleDateFormat AT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Before
	public void mondayMorning() throws Exception {
		// Runs before every test, so the weekday and hour that the rules depend on are fixed.
		SystemClock.setCurrentTimeMillis(AT.parse("2031-01-06 08:00").getTime());
	}

	/** When the only alarm set up is this one, the time it is scheduled for ("none" when not). */
	static String dueAt(ListAlarmTime a) {
		// Emptying the table makes the new alarm the only candidate; without this, alarms stored
		// by earlier calls in the same test could win the peek.
		MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("alarmtime", null, null);
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), a);
		// The insert only queues a start of AlarmService; running that start is what puts an alarm
		// into the shadow AlarmManager.
		AlarmTest.runStartedServices();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// peekNextScheduledAlarm returns the earliest pending alarm without removing it, or null
		// when none is set, which the switched-off case relies on.
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
		return next == null ? "none" : AT.format(next.triggerAtTime);
	}

	// Switches the alarm off in place, so dueAt should find nothing scheduled.
	static ListAlarmTime off(ListAlarmTime a) {
		a.AlarmOnOff = 0;
		return a;
	}

	@Test
	public void nextDueTimeFollowsRepeatDaysAndRecordedDates() {
		// At Monday 08:00 a one-off 09:00 is still ahead today, and 07:00 has passed, so it rolls
		// to Tuesday. Position 0 of the repeat string is Monday: 1000000 at 08:30 fires today, but
		// at 07:00 it waits a week. 0000011 sets the last two positions, so the first due day is
		// Saturday.
		assertEquals("2031-01-06 09:00", dueAt(alarm("09:00", "0000000", 1, null, "今天稍后")));
		assertEquals("2031-01-07 07:00", dueAt(alarm("07:00", "0000000", 1, null, "明天")));
		assertEquals("2031-01-06 08:30", dueAt(alarm("08:30", "1000000", 1, null, "每周一")));
		assertEquals("2031-01-13 07:00", dueAt(alarm("07:00", "1000000", 1, null, "下周一")));
		assertEquals("2031-01-11 07:00", dueAt(alarm("07:00", "0000011", 1, null, "周末")));
		// A type-2 alarm with a future day fires on that day; one whose day has passed falls back
		// to the next time its clock time comes round, here Tuesday 06:00.
		assertEquals("2031-01-20 06:00", dueAt(alarm("06:00", "0000000", 2, "2031-01-20", "录音那天")));
		assertEquals("2031-01-07 06:00", dueAt(alarm("06:00", "0000000", 2, "2031-01-01", "录音已过")));
		assertEquals("none", dueAt(off(alarm("09:00", "1111111", 1, null, "关着"))));
	}

	@Test
	public void listShowsTheAlarmsAndRecordedOnesRevertOnceTheirMomentHasPassed() {
		// Two type-2 alarms dated today sit one minute either side of 08:00. The expected types
		// [1, 2, 1, 2, 1] mean that the 07:59 alarm and yesterday's alarm come back as type 1. The
		// 08:01 alarm and the one with an empty day stay type 2.
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("07:59", "0000000", 2, "2031-01-06", "刚过"));
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("08:01", "0000000", 2, "2031-01-06", "快到"));
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("06:00", "0000000", 2, "2031-01-05", "昨天"));
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("06:00", "0000000", 2, "", "没有日期"));
		alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), alarm("06:00", "0000011", 1, null, "普通"));
		// The types are read only after the tab has opened, so any change made by its load shows
		// in what getAlarmData returns.
		ListView list = (ListView) AlarmTest.alarmTab().findViewById(R.id.lv_alarm);
		int[] types = new int[5];
		for (int i = 0; i < 5; i++) {
			types[i] = alarms().getAlarmData().get(i).AlarmType;
		}
		assertEquals("[1, 2, 1, 2, 1]", Arrays.toString(types));
		// A one-off type-1 row shows a fixed label in the repeat slot, and a dated row shows its
		// day there. The weekend repeat 0000011 is rendered as its own label, separate from the
		// row's title.
		assertEquals("只响一次", text(row(list, 0), R.id.tv_weeks));
		assertEquals("2031-01-06", text(row(list, 1), R.id.tv_weeks));
		assertEquals("周末", text(row(list, 4), R.id.tv_weeks));
		assertEquals("06:00", text(row(list, 4), R.id.tv_awaketime));
		assertEquals("普通", text(row(list, 4), R.id.tv_title));
	}

	@Test
	public void bedtimeReminderTimeWrapsPastMidnight() {
		// The reminder time is the saved sleep time minus the lead, and it wraps through midnight.
		// 00:20 less 30 minutes gives 23:50, 00:30 less 30 gives exactly 00:00, and 07:05 less 45
		// gives 06:20.
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.layout_alarm).performClick();
		String[][] cases = { { "00:20", "30", "23:50" }, { "00:30", "30", "00:00" }, { "07:05", "45", "06:20" } };
		for (String[] c : cases) {
			PreManager.instance().saveSleepTime_Setting(app, c[0]);
			// The lead is stored in milliseconds under NOTIFICATION_TIME, so minutes are
			// multiplied by 60000; commit writes synchronously, so the value is in place before
			// the resume below.
			app.getSharedPreferences("sleep_settime", Context.MODE_PRIVATE).edit()
					.putLong(SleepInfo.NOTIFICATION_TIME, Long.parseLong(c[1]) * 60000).commit();
			// The same activity serves all three cases, and pausing then resuming it is what
			// refreshes the header texts between cases.
			main.pause().resume();
			assertEquals("睡前" + c[1] + "分钟提醒", ((TextView) main.get().findViewById(R.id.tv_forward)).getText().toString());
			// The sleep time is passed as the assertion message, so a failure names its case.
			assertEquals(c[0], c[2], ((TextView) main.get().findViewById(R.id.tv_remindtime)).getText().toString());
		}
	}
}
