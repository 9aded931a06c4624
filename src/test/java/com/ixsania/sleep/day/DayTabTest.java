/*
 * Checks the Day tab of the main screen against nights stored through NightTest's helpers. Each
 * test stores one or more judged nights with night(), opens the tab, and reads the page on screen
 * through dayPage(). It then asserts on text views, the texts and arcs the custom views draw, and
 * the day table's rows. Page changes (arrows, corrections, reloads) replace the primary page
 * object, so the helpers remember the old page and wait until a different one is shown before
 * reading.
 */
package com.ixsania.sleep.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.NumberPicker;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.ExplanationActivity;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.utils.PreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Day tab's jobs, over nights the judge computed from a recorder's samples. */
public class DayTabTest extends NightTest {

	@Test
	public void aPageShowsTheNightsRingsTimesAndCurve() throws Exception {
		night("2015-02-09", "23:30", "07:15");
		night("2015-02-10", "23:00", "07:30");
		openDayTab();
		// One page per judged night, so the two nights stored above give a count of 2.
		assertEquals(2, pager().getAdapter().getCount());
		// The pager opens on the latest night.
		assertEquals("02月10日晚", title());
		View page = dayPage();
		assertEquals("23:00", text(page, R.id.tv_sleeptime));
		assertEquals("07:30", text(page, R.id.tv_wakeuptime));
		// 8.5 h against the preset 8 h: a full ring; 180 min between 22:00 and 02:00: 3/4 of the healthy ring
		assertEquals("8|小时|30|分|目标8小时|", drawn(page.findViewById(R.id.progress_sleep)));
		assertEquals(360f, arc(page.findViewById(R.id.progress_sleep)), 0.01);
		assertEquals("3.0|小时|", drawn(page.findViewById(R.id.progress_beauty)));
		assertEquals(270f, arc(page.findViewById(R.id.progress_beauty)), 0.01);
		String curve = drawn(page.findViewById(R.id.sleep_distribution));
		assertTrue(curve, curve.contains("|入睡 23:00|") && curve.contains("|起床 07:30|"));
	}

	@Test
	public void arrowsStepBetweenNights() throws Exception {
		night("2015-02-09", "23:30", "07:15");
		night("2015-02-10", "23:00", "07:30");
		night("2015-02-11", "00:10", "06:50");
		openDayTab();
		assertEquals("02月11日晚", title());
		// On the latest night there is no later page, so both forward arrows are hidden.
		assertEquals(View.GONE, dayPage().findViewById(R.id.ib_next_day).getVisibility());
		assertEquals(View.GONE, dayPage().findViewById(R.id.ib_end_day).getVisibility());
		// Each click goes through click(), which waits for a new primary page that shows a real
		// wake time.
		click(R.id.ib_last_day);
		assertEquals("02月10日晚", title());
		click(R.id.ib_last_day);
		assertEquals("02月09日晚", title());
		// On the first night the back arrow is hidden as well.
		assertEquals(View.GONE, dayPage().findViewById(R.id.ib_last_day).getVisibility());
		assertEquals("23:30", text(dayPage(), R.id.tv_sleeptime));
		click(R.id.ib_next_day);
		assertEquals("02月10日晚", title());
		click(R.id.ib_last_day);
		// The end arrow jumps straight to the latest night from any earlier page.
		click(R.id.ib_end_day);
		assertEquals("02月11日晚", title());
		assertEquals("00:10", text(dayPage(), R.id.tv_sleeptime));
	}

	@Test
	public void analysisLabelsFollowTheAgeAndTheTextStaysWithTheDate() throws Exception {
		night("2015-02-09", "23:30", "07:15");
		openDayTab();
		assertEquals("偏晚", text(dayPage(), R.id.tv_asleep_time));
		assertEquals("正常", text(dayPage(), R.id.tv_sleep_duration));
		assertEquals("正常", text(dayPage(), R.id.tv_getup_time));
		// With one night on the tab, the summary labels are on screen and the details text stays
		// hidden until the analysis row is clicked.
		assertTrue(dayPage().findViewById(R.id.tv_asleep_time).isShown());
		assertFalse(dayPage().findViewById(R.id.tv_analyze_details).isShown());
		dayPage().findViewById(R.id.layout_analyze).performClick();
		assertTrue(dayPage().findViewById(R.id.tv_analyze_details).isShown());
		// A text about this night: late bedtime, normal length or normal get-up time. The date keeps it.
		List<String> fitting = new ArrayList<>();
		for (int array : new int[] { R.array.day_sleeptime_late, R.array.day_sleeplength_normal,
				R.array.day_getuptime_normal }) {
			fitting.addAll(Arrays.asList(app.getResources().getStringArray(array)));
		}
		for (int i = 0; i < 10; i++) {
			// Clearing day_docid before each reload lets every round pick a text anew; the second
			// reload, without clearing, must keep the same one.
			MyDatabaseHelper.getInstance(app).getWritableDatabase().delete("day_docid", null, null);
			String text = reload();
			assertTrue(text, fitting.contains(text));
			assertEquals(text, reload());
			// The details block stays open across the reloads.
			assertEquals(View.VISIBLE, dayPage().findViewById(R.id.analyze_details).getVisibility());
		}
		// A child of eight needs 10 to 12 hours: 7.75 h is short
		PreManager.instance().saveUserAge(app, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 8));
		reload();
		assertEquals("偏少", text(dayPage(), R.id.tv_sleep_duration));
	}

	@Test
	public void correctingTheWakeTimeRewritesTheNightAndUploadsItAgain() throws Exception {
		// The name is made unique per run by the last five digits of nanoTime.
		String id = register("day_" + System.nanoTime() % 100000, "Dana");
		night("2015-02-09", "23:30", "07:15");
		openDayTab();
		// The Ranking tab uploads the judged night
		main.get().findViewById(R.id.layout_ranking).performClick();
		// isupload turns "1" once the upload is done: 23:30 to 07:15 gives 7 hours 45 minutes on
		// the home page.
		waitFor(() -> "1".equals(row("2015-02-09", "isupload")));
		assertTrue(homePage(id).contains("2015-02-09　睡眠时长：7小时45分钟"));
		main.get().findViewById(R.id.layout_home).performClick();
		// Back on the Day tab, wait until the page is rebuilt with the measured wake time.
		waitFor(() -> dayPage() != null && "07:15".equals(text(dayPage(), R.id.tv_wakeuptime)));
		View page = dayPage();
		page.findViewById(R.id.set_wakeuptime).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// The picker opens on the time shown now, 07:15.
		assertEquals(7, ((NumberPicker) picker.findViewById(R.id.hourPicker)).getValue());
		assertEquals(15, ((NumberPicker) picker.findViewById(R.id.minutePicker)).getValue());
		((NumberPicker) picker.findViewById(R.id.minutePicker)).setValue(50);
		picker.findViewById(R.id.timepicker_submit).performClick();
		// Submitting replaces the page; the wait ends only when a new page shows 07:50.
		waitFor(() -> dayPage() != page && "07:50".equals(text(dayPage(), R.id.tv_wakeuptime)));
		assertFalse(picker.isShowing());
		assertEquals("8|小时|20|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		// 23:30 to 07:50 is 500 minutes, and 23:30 to 02:00 is 150 healthy minutes; ischange is
		// set, isupload goes back to 0 and orguptime keeps the measured 07:15.
		assertEquals("07:50|500|150|1|0|07:15", row("2015-02-09",
				"uptime, sleeplength, healthlength, ischange, isupload, orguptime"));
		// The curve keeps the measured time and marks the corrected one
		String curve = drawn(dayPage().findViewById(R.id.sleep_distribution));
		assertTrue(curve, curve.contains("|起床 07:50|"));
		main.get().findViewById(R.id.layout_ranking).performClick();
		// Opening the Ranking tab again uploads the corrected row, so the home page shows the 8
		// hours 20 minutes.
		waitFor(() -> "1".equals(row("2015-02-09", "isupload")));
		assertTrue(homePage(id).contains("2015-02-09　睡眠时长：8小时20分钟"));
	}

	@Test
	public void theEndOfTheRecordClosesThePromptToEndItAndShowsTheNight() throws Exception {
		// The preset window is set the same way night() and samples() set it, as minutes after
		// midnight: 23:00 and 07:00.
		SleepInfo.SET_STARTTIME = 23 * 60;
		SleepInfo.SET_ENDTIME = 7 * 60;
		String tonight = DataUtils.getRecordDate(new Date());
		String morning = plusDays(tonight, 1);
		// Recording since 22:00, the user asleep from 23:30 and up at 07:15; the app is opened at 07:40
		openTheMorningAfter(tonight);
		// Starts whatever services the opened screen asked for, so the prompt's record handling is
		// running.
		runServices();
		AlertDialog prompt = endPrompt();
		assertEquals("是否结束昨晚记录？", shadowOf(prompt).getTitle().toString());
		// Left unanswered: the recorder ends the record at 10:00 (07:00 + 3 h)
		live(at(morning + " 10:05"), 0, 0, 0);
		assertFalse(prompt.isShowing());
		waitFor(() -> dayPage() != null && "07:15".equals(text(dayPage(), R.id.tv_wakeuptime)));
		assertEquals("23:30", text(dayPage(), R.id.tv_sleeptime));
		// State "4" is the state the judge leaves on a record, as JudgeTest also checks for a
		// night with no sleep.
		assertEquals("4", DataUtils.getRecordState(app, tonight));
	}

	/** A night recorded from 23:30 to 07:15 and still open; the Day tab opened at 07:40 the morning after. */
	private void openTheMorningAfter(String tonight) throws Exception {
		// Samples run until 07:40 the next morning, with state "2", so the record is still open
		// when the tab opens.
		String morning = plusDays(tonight, 1);
		samples(tonight, "23:30", "07:15", at(morning + " 07:40"));
		DataUtils.saveRecordState(app, tonight, "2");
		// The phone's clock is moved to 07:40 before the screen is built, so the screen sees the
		// open record at that time.
		SystemClock.setCurrentTimeMillis(at(morning + " 07:40"));
		openDayTab();
	}

	/** The prompt to end last night's record, once it shows. */
	private static AlertDialog endPrompt() {
		// The prompt may appear only after the main looper has run, so this waits until the latest
		// alert dialog is showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void endingTheRecordAfterTheWeekViewShowsTheJudgedNight() throws Exception {
		night("2015-02-09", "23:30", "07:15");
		String tonight = DataUtils.getRecordDate(new Date());
		openTheMorningAfter(tonight);
		AlertDialog prompt = endPrompt();
		// To the week view and back, then "是": the night is judged and shown on the day view's new pager adapter
		main.get().findViewById(R.id.btn_week_view).performClick();
		main.get().findViewById(R.id.btn_week_view).performClick();
		ShadowLooper.idleMainLooper();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the looper run for a second after the answer, so the judging and the page rebuild
		// can post their work.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Two pages: the 2015-02-09 night and tonight's newly judged one.
		waitFor(() -> pager().getAdapter().getCount() == 2 && dayPage() != null
				&& "07:15".equals(text(dayPage(), R.id.tv_wakeuptime)));
		// The title is built from tonight's "yyyy-MM-dd" date: for "2015-02-09", substring(5, 7)
		// is "02" and substring(8, 10) is "09".
		assertEquals(tonight.substring(5, 7) + "月" + tonight.substring(8, 10) + "日晚", title());
	}

	@Test
	public void helpOpensTheExplanationAndTheBubbleCloses() throws Exception {
		night("2015-02-09", "23:30", "07:15");
		openDayTab();
		// The help bubble shows when the tab first opens.
		View bubble = main.get().findViewById(R.id.layout_pop);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		main.get().findViewById(R.id.btn_use_help).performClick();
		assertEquals(ExplanationActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		main.get().findViewById(R.id.ib_popwindow_close).performClick();
		assertEquals(View.GONE, bubble.getVisibility());
		// A new main activity keeps the bubble hidden, so closing it is remembered beyond the
		// activity.
		openDayTab();
		assertEquals(View.GONE, main.get().findViewById(R.id.layout_pop).getVisibility());
	}

	/**
	 * The pager holds the Day tab's pages; its adapter may be replaced, so callers read it each
	 * time.
	 */
	private ViewPager pager() {
		return (ViewPager) main.get().findViewById(R.id.viewpager);
	}

	/**
	 * Clicks a control on the current page and waits for a different page whose wake time is not
	 * the "--" placeholder.
	 */
	private void click(int id) {
		View page = dayPage();
		page.findViewById(id).performClick();
		waitFor(() -> dayPage() != page && !text(dayPage(), R.id.tv_wakeuptime).startsWith("--"));
	}

	/** Re-creates the pages (as a saved correction does) and returns the analysis text shown. */
	private String reload() {
		View page = dayPage();
		// notifyDataSetChanged makes the pager build its pages again; assertNotSame proves the
		// page object was replaced.
		pager().getAdapter().notifyDataSetChanged();
		waitFor(() -> dayPage() != page && !text(dayPage(), R.id.tv_analyze_details).isEmpty());
		assertNotSame(page, dayPage());
		return text(dayPage(), R.id.tv_analyze_details);
	}

	/**
	 * Reads the given columns of the day row for date, joined with "|" in the order asked for.
	 * moveToFirst assumes the row exists.
	 */
	private String row(String date, String columns) {
		android.database.Cursor c = MyDatabaseHelper.getInstance(app).getReadableDatabase()
				.rawQuery("select " + columns + " from day where date = ?", new String[] { date });
		StringBuilder sb = new StringBuilder();
		c.moveToFirst();
		for (int i = 0; i < c.getColumnCount(); i++) {
			sb.append(i > 0 ? "|" : "").append(c.getString(i));
		}
		c.close();
		return sb.toString();
	}

}
