/*
 * Drives the app through two recorded nights from its first start, then checks what the Day tab
 * and the week view show. Each night is fed to the recorder through live: the clock, the bedtime
 * and the get-up time, as the existing comments use them. Because the record is written and shown
 * asynchronously, the test waits on the Day page's texts rather than sleeping. The second night
 * ends through the prompt shown when the main screen comes back. The first night is then corrected
 * with the time picker, and the week view must average the two nights as corrected.
 */
package com.ixsania.sleep.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.NumberPicker;

import com.ixsania.sleep.R;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.SleepInfo;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issues 4 and 11 end to end, from the app's first start: a night the recorder ends at the end of its
 * window and a night the user ends early reach the Day tab as the judge computed them from the
 * accelerometer's samples; they can be paged, corrected and summed into the week view.
 */
public class RecordNightsTest extends NightTest {

	@Test
	public void recordedNightsReachTheDayTab() throws Exception {
		// Minutes after midnight: 23 * 60 = 1380 is 23:00 and 7 * 60 = 420 is 07:00, the window
		// the times below are chosen around; they are set before start so they hold from the app's
		// first run.
		SleepInfo.SET_STARTTIME = 23 * 60;
		SleepInfo.SET_ENDTIME = 7 * 60;
		// The night the phone's calendar is in (DayFragment asks new Date()), and the one before
		String tonight = DataUtils.getRecordDate(new Date());
		String lastNight = plusDays(tonight, -1);
		String tomorrow = plusDays(tonight, 1);

		start(at(lastNight + " 21:50"));
		live(at(tonight + " 10:05"), at(lastNight + " 23:30"), at(tonight + " 07:15"), at(tonight + " 07:25"));
		// The recorder ended the record at 10:00 (07:00 + 3 h); its STOP_SLEEP_RECORD shows the night
		waitFor(() -> dayPage() != null && "07:15".equals(text(dayPage(), R.id.tv_wakeuptime)));
		assertEquals(title(lastNight), title());
		assertEquals("23:30", text(dayPage(), R.id.tv_sleeptime));
		// 23:30 to 07:15 is 7 h 45 min, drawn against the 8-hour goal.
		assertEquals("7|小时|45|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		assertEquals("2.5|小时|", drawn(dayPage().findViewById(R.id.progress_beauty)));

		// The second night: the user picks the phone up at 07:30 and ends the record at 07:45
		main.pause().stop();
		// While the screen is stopped the clock moves to 07:45 of the next day, with a 23:30
		// bedtime and a 07:30 get-up.
		live(at(tomorrow + " 07:45"), at(tonight + " 23:30"), at(tomorrow + " 07:30"), Long.MAX_VALUE);
		main.restart().start().resume();
		// Confirms the prompt to end last night's record, then runs the main looper for 600 ms so
		// the work it posts is done before the page is polled.
		waitForPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		waitFor(() -> title(tonight).equals(title()) && "07:30".equals(text(dayPage(), R.id.tv_wakeuptime)));
		assertEquals("23:30", text(dayPage(), R.id.tv_sleeptime));
		assertEquals("8|小时|0|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		// One more step of the clock after the record has ended; by then no sensor listener may
		// remain registered.
		live(at(tomorrow + " 07:47"), 0, 0, 0);
		assertTrue("the recorder stopped", shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.getListeners().isEmpty());

		// Back to the first night, whose get-up time the user corrects to 07:30
		View page = dayPage();
		page.findViewById(R.id.ib_last_day).performClick();
		// Paging back swaps in a new page view, so the wait also requires a page other than the
		// old one, not just the new title.
		waitFor(() -> title(lastNight).equals(title()) && dayPage() != page
				&& "07:15".equals(text(dayPage(), R.id.tv_wakeuptime)));
		dayPage().findViewById(R.id.set_wakeuptime).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.minutePicker)).setValue(30);
		picker.findViewById(R.id.timepicker_submit).performClick();
		waitFor(() -> "07:30".equals(text(dayPage(), R.id.tv_wakeuptime))
				&& drawn(dayPage().findViewById(R.id.progress_sleep)).startsWith("8|小时|0|分|"));

		// Both nights now ran 23:30 to 07:30
		main.get().findViewById(R.id.btn_week_view).performClick();
		View week = ((com.ixsania.sleep.adapter.WeekPagerAdapter) ((android.support.v4.view.ViewPager) main.get()
				.findViewById(R.id.viewpager)).getAdapter()).getPrimaryItem();
		assertEquals("23:30\n平均入睡", text(week, R.id.radio_aver_fallasleep));
		assertEquals("8h0m\n平均睡眠", text(week, R.id.radio_aver_sleep));
		assertEquals("07:30\n平均起床", text(week, R.id.radio_aver_getup));
	}

	private static AlertDialog waitForPrompt() {
		// Waits for a dialog that is actually showing and checks its title, so no other dialog is
		// confirmed by mistake.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否结束昨晚记录？", shadowOf(prompt).getTitle().toString());
		return prompt;
	}

	private static String title(String date) {
		// Works from a yyyy-MM-dd date: "2015-02-09" gives "02月09日晚", with leading zeros kept.
		return date.substring(5, 7) + "月" + date.substring(8, 10) + "日晚";
	}
}
