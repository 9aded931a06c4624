package com.ixsania.sleep.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ixsania.sleep.R;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.SleepInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Issue 4 and 11 end to end: from the app's first start, a night recorded until the end of its window
 * and a night the user ends early reach the Day tab as the judge computed them.
 */
public class RecordNightsTest extends NightTest {

	@Test
	public void recordedNightsReachTheDayTab() throws Exception {
		SleepInfo.SET_STARTTIME = 23 * 60;
		SleepInfo.SET_ENDTIME = 7 * 60;
		// The night the phone's calendar is in now (DayFragment asks new Date()), and the one before it.
		String tonight = DataUtils.getRecordDate(new Date());
		String lastNight = day(tonight, -1);
		String tomorrow = day(tonight, 1);

		start(at(lastNight + " 21:50"));
		long t0 = System.nanoTime();
		live(at(tonight + " 10:05"), at(lastNight + " 23:30"), at(tonight + " 07:15"), at(tonight + " 07:25"));
		System.out.println("night took " + (System.nanoTime() - t0) / 1000000 + " ms");
		android.database.Cursor c = com.ixsania.sleep.background.MyDatabaseHelper.getInstance(app).getWritableDatabase().rawQuery("select date, record_state, sleeptime, uptime, sleeplength from day", null);
		while (c.moveToNext()) System.out.println("DAY " + c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
		c = com.ixsania.sleep.background.MyDatabaseHelper.getInstance(app).getWritableDatabase().rawQuery("select count(*), min(time), max(time) from sleep_data", null);
		c.moveToNext(); System.out.println("SAMPLES " + c.getInt(0) + " " + new Date(c.getLong(1)) + " " + new Date(c.getLong(2)));
		waitFor(() -> dayPage() != null && "07:15".equals(text(dayPage(), R.id.tv_wakeuptime)));
		assertEquals(title(lastNight), text(main.get().getWindow().getDecorView(), R.id.tv_title));
		assertEquals("23:30", text(dayPage(), R.id.tv_sleeptime));
		assertEquals("7|小时|45|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));
		assertEquals("2.5|小时|", drawn(dayPage().findViewById(R.id.progress_beauty)));

		main.pause().stop();
		live(at(tomorrow + " 07:45"), at(tonight + " 23:30"), at(tomorrow + " 07:30"), Long.MAX_VALUE);
		main.restart().start().resume();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否结束昨晚记录？", shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitFor(() -> title(tonight).equals(text(main.get().getWindow().getDecorView(), R.id.tv_title))
				&& "07:30".equals(text(dayPage(), R.id.tv_wakeuptime)));
		assertEquals("23:30", text(dayPage(), R.id.tv_sleeptime));
		assertEquals("8|小时|0|分|目标8小时|", drawn(dayPage().findViewById(R.id.progress_sleep)));

		dayPage().findViewById(R.id.ib_last_day).performClick();
		waitFor(() -> title(lastNight).equals(text(main.get().getWindow().getDecorView(), R.id.tv_title)));
		assertEquals("07:15", text(dayPage(), R.id.tv_wakeuptime));
	}

	private static String day(String date, int days) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar c = Calendar.getInstance();
		c.setTime(f.parse(date));
		c.add(Calendar.DAY_OF_MONTH, days);
		return f.format(c.getTime());
	}

	private static String title(String date) {
		return date.substring(5, 7) + "月" + date.substring(8, 10) + "日晚";
	}

	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
