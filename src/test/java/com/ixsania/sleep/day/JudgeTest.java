/*
 * Pins down how the judge turns a night's accelerometer samples into bedtime, wake time, sleep
 * length and healthy length, and how corrections on the Day tab recompute them. judge() writes a
 * synthetic night straight into sleep_data, marks it ended, runs JudgFuction and reads back the
 * day row. correct() drives the page's time picker and waits for the rebuilt page, which keeps
 * corrections in step with what the tab shows.
 */
package com.ixsania.sleep.day;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.NumberPicker;

import com.ixsania.sleep.R;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.JudgFuction;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.SleepInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sleep judge's rules (JudgFuction over a night's samples, preset 23:00 to 07:00) and the
 * correction of a night on the Day tab.
 */
public class JudgeTest extends NightTest {

	@Test
	public void fallingAsleepIsTheFirstQuarterHourAtRest() throws Exception {
		// A ten-minute rest is not sleep
		assertEquals("23:20 07:15 475 160",
				judge("2015-03-02", "10:00", "22:00 move", "23:00 still", "23:10 move", "23:20 still", "07:15 move",
						"07:25 still"));
		// One move in the first quarter hour is allowed, a second one is not
		assertEquals("23:00", judge("2015-03-03", "10:00", "22:00 move", "23:00 still", "23:05 turn", "07:15 move",
				"07:25 still").substring(0, 5));
		// The turns at 23:05 and 23:08 are two moves within the quarter hour from 23:00, so sleep
		// starts at 23:05, where only one move (23:08) falls in the next quarter hour.
		assertEquals("23:05", judge("2015-03-04", "10:00", "22:00 move", "23:00 still", "23:05 turn", "23:08 turn",
				"07:15 move", "07:25 still").substring(0, 5));
		// Never at rest: no night, and the record is judged all the same
		assertEquals("  0 0", judge("2015-03-05", "10:00", "22:00 move"));
		// State "4" is set even when no sleep was found.
		assertEquals("4", DataUtils.getRecordState(app, "2015-03-05"));
	}

	@Test
	public void gettingUpIsTheLastRunOfMoves() throws Exception {
		// A run of moves at 05:00 is not the last one; a turn over (two moves) after getting up does not count
		assertEquals("23:30 07:15 465 150", judge("2015-03-09", "10:00", "22:00 move", "23:30 still", "05:00 move",
				"05:03 still", "07:15 move", "07:25 still", "09:00 turn", "09:02 turn"));
		// The record ended while the phone was being picked up: one move at the end is getting up
		assertEquals("23:30 07:30 480 150", judge("2015-03-10", "07:30", "22:00 move", "23:30 still", "07:30 move"));
		// No moves after falling asleep: up at the last sample
		assertEquals("23:30 10:00 630 150", judge("2015-03-11", "10:00", "22:00 move", "23:30 still"));
	}

	@Test
	public void lengthsAndHealthySleepBetween22And2() throws Exception {
		// 22:10 to 06:00 is 470 minutes, and 22:10 to 02:00 is 230 healthy.
		assertEquals("22:10 06:00 470 230", judge("2015-03-16", "10:00", "22:00 move", "22:10 still", "06:00 move",
				"06:10 still"));
		// 01:00 to 08:30 is 450 minutes, with 60 healthy up to 02:00; falling asleep at 02:30
		// leaves none.
		assertEquals("01:00 08:30 450 60", judge("2015-03-17", "10:00", "22:00 move", "01:00 still", "08:30 move",
				"08:40 still"));
		assertEquals("02:30 09:00 390 0", judge("2015-03-18", "10:00", "22:00 move", "02:30 still", "09:00 move",
				"09:10 still"));
	}

	@Test
	public void correctionsOnTheDayTabRecomputeTheNight() throws Exception {
		// A night of moves only, with no sleep found, placed the day before; it is the earlier
		// page reached below.
		judge("2015-03-23", "10:00", "22:00 move");
		night("2015-03-24", "23:30", "07:15");
		openDayTab();
		// The judged night, its record-window labels hidden; a bedtime corrected to 21:00 falls outside the
		// window 22:00 to 10:00, which the page marks, and all four hours of healthy sleep are reached
		assertEquals(View.GONE, dayPage().findViewById(R.id.tv_record_start_time).getVisibility());
		// 21:00 to 07:15 is 10 hours 15, and 22:00 to 02:00 fully inside the night makes 4.0
		// healthy hours.
		correct(R.id.set_sleeptime, 21, 0);
		assertEquals("10|小时|15|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		assertEquals("4.0|小时|", drawn(dayPage().findViewById(R.id.progress_beauty)));
		assertEquals(View.INVISIBLE, dayPage().findViewById(R.id.tv_record_start_time).getVisibility());
		assertEquals("22:00", text(dayPage(), R.id.tv_record_start_time));
		// The night the judge found no sleep in: the user enters both times
		View page = dayPage();
		page.findViewById(R.id.ib_last_day).performClick();
		waitFor(() -> dayPage() != page && dayPage().findViewById(R.id.set_sleeptime).isEnabled());
		assertEquals("暂无数据|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		correct(R.id.set_sleeptime, 23, 40);
		assertEquals("--:--", text(dayPage(), R.id.tv_wakeuptime));
		assertEquals("暂无数据|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		correct(R.id.set_wakeuptime, 6, 40);
		// 23:40 to 06:40 is 7 hours, and 23:40 to 02:00 is 140 minutes, drawn as 2.3 hours.
		assertEquals("7|小时|0|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		assertEquals("2.3|小时|", drawn(dayPage().findViewById(R.id.progress_beauty)));
		assertEquals("23:40", text(dayPage(), R.id.tv_sleeptime));
	}

	/** Sets a time with the page's time picker and waits for the page to show it. */
	private void correct(int row, int hour, int minute) {
		// The current page is kept so the wait below can tell when a rebuilt page replaces it.
		View page = dayPage();
		page.findViewById(row).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.hourPicker)).setValue(hour);
		((NumberPicker) picker.findViewById(R.id.minutePicker)).setValue(minute);
		picker.findViewById(R.id.timepicker_submit).performClick();
		// The expected text pads hour and minute with dealData, e.g. 6 and 40 give "06:40".
		String time = DataUtils.dealData(hour) + ":" + DataUtils.dealData(minute);
		// A bedtime row is checked on the bedtime text, any other row on the wake time.
		int shown = row == R.id.set_sleeptime ? R.id.tv_sleeptime : R.id.tv_wakeuptime;
		waitFor(() -> dayPage() != page && time.equals(text(dayPage(), shown)));
	}

	/**
	 * Judges a night of date from a sample every 30 s, from 22:00 up to the end time. The readings
	 * change at the given times: "move" (each sample differs from the last), "still" (at rest), "turn"
	 * (one move to another resting position). Returns "sleeptime uptime sleeplength healthlength".
	 */
	private String judge(String date, String end, String... changes) throws Exception {
		// Same preset window as samples(), since the judge reads the night against it.
		SleepInfo.SET_STARTTIME = 23 * 60;
		SleepInfo.SET_ENDTIME = 7 * 60;
		SQLiteDatabase db = MyDatabaseHelper.getInstance(app).getWritableDatabase();
		boolean moving = false;
		float rest = 0;
		int next = 0;
		// One transaction for all the rows of the night.
		db.beginTransaction();
		// onNight puts hours before noon on the next day, so an end of "10:00" means 10:00 the
		// morning after date.
		for (long t = DataUtils.getT1(date) + STEP; t <= onNight(date, end); t += STEP) {
			// Applies every change whose time t has reached, in the given order; the time is the
			// first five characters and the kind follows after the space.
			while (next < changes.length && t >= onNight(date, changes[next].substring(0, 5))) {
				String change = changes[next++].substring(6);
				moving = "move".equals(change);
				// A turn flips the resting x value between 0 and 0.3, so one sample differs from
				// the last and the readings are still again after it.
				rest = "turn".equals(change) ? 0.3f - rest : rest;
			}
			// With sleep at Long.MAX_VALUE every t is before it, so sample() alternates and each
			// sample differs from the last.
			float[] v = moving ? sample(t, Long.MAX_VALUE, 0, 0) : new float[] { rest, 0f, 9.8f };
			insertSample(db, date, t, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		// State "3" is set before judging, as night() does for a record the service has ended.
		DataUtils.saveRecordState(app, date, "3");
		new JudgFuction().judge(app, date);
		Cursor c = db.rawQuery("select sleeptime, uptime, sleeplength, healthlength from day where date = ?",
				new String[] { date });
		c.moveToFirst();
		String result = c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3);
		c.close();
		return result;
	}
}
