/*
 * Seeds three nights over two calendar weeks, opens the Day tab and switches it to the week view.
 * It then checks each week's averages, bar labels and three analysis texts. The texts are checked
 * only by membership in the string arrays for the expected gender and band. Leaving the week view
 * and coming back must give the same texts.
 */
package com.ixsania.sleep.day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.WeekPagerAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The week view of the Day tab: each week's averages, its bars and three texts by gender and age. */
public class WeekViewTest extends NightTest {

	@Test
	public void weekViewAveragesEachWeek() throws Exception {
		night("2015-02-09", "23:30", "07:15");
		night("2015-02-10", "23:00", "07:15");
		// 2015-02-09 and 2015-02-10 are the Monday and Tuesday of one week and 2015-02-16 is the
		// next Monday, so the newest week holds one night and the week before it holds two.
		night("2015-02-16", "01:30", "09:30");
		// "02" is the gender code FirstStartTest finds stored for a female user, which is why the
		// female arrays are expected.
		openDayTab("02");
		Button toggle = (Button) main.get().findViewById(R.id.btn_week_view);
		toggle.performClick();
		ShadowLooper.idleMainLooper(); // laid out on the page it opens on
		assertEquals("日视图", toggle.getText().toString());
		// it opens on the newest week, under a title that names no night
		View newest = weekPage();
		assertEquals("", title());
		assertEquals("01:30\n平均入睡", text(newest, R.id.radio_aver_fallasleep));
		assertEquals("09:30\n平均起床", text(newest, R.id.radio_aver_getup));
		String[] texts = texts(newest);
		assertIn(R.array.week_sleeptime_xlate_female, texts[0]);
		assertIn(R.array.week_getuptime_xlate_female, texts[2]);

		newest.findViewById(R.id.ib_last_week).performClick();
		waitFor(() -> weekPage() != newest);
		View week = weekPage();
		assertEquals("", title());
		// These are the averages of the two older nights: (23:30 + 23:00) / 2 = 23:15, (7 h 45 + 8
		// h 15) / 2 = 8 h 0 min, and both get-ups were 07:15.
		assertEquals("23:15\n平均入睡", text(week, R.id.radio_aver_fallasleep));
		assertEquals("8h0m\n平均睡眠", text(week, R.id.radio_aver_sleep));
		assertEquals("07:15\n平均起床", text(week, R.id.radio_aver_getup));
		// Bar lengths are in hours to one decimal: 7.75 shows as 7.8h and 8.25 as 8.3h.
		assertEquals("一|二|三|四|五|六|日|7.8h|8.3h|", drawn(week.findViewById(R.id.sleep_statistics)));
		// A woman of working age: late bedtime, healthy length, healthy get-up time
		String[] older = texts(week);
		assertIn(R.array.week_sleeptime_late_female, older[0]);
		assertIn(R.array.week_sleeplength_adult_health, older[1]);
		assertIn(R.array.week_getuptime_health_female, older[2]);
		assertEquals(View.VISIBLE, week.findViewById(R.id.tv_analyze_sleeptime_result).getVisibility());
		// Each average button shows its own analysis text and hides the other ones.
		week.findViewById(R.id.radio_aver_sleep).performClick();
		assertEquals(View.GONE, week.findViewById(R.id.tv_analyze_sleeptime_result).getVisibility());
		assertEquals(View.VISIBLE, week.findViewById(R.id.tv_analyze_sleeplength_result).getVisibility());
		week.findViewById(R.id.radio_aver_getup).performClick();
		assertEquals(View.VISIBLE, week.findViewById(R.id.tv_analyze_uptime_result).getVisibility());

		// Back to the day view and to the week view again: each week keeps its texts
		toggle.performClick();
		assertEquals("周视图", toggle.getText().toString());
		waitFor(() -> dayPage() != null);
		toggle.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(texts), Arrays.asList(texts(weekPage())));
	}

	private View weekPage() {
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
		// Null while the pager holds the day adapter, which lets a wait tell the two views apart.
		return pager.getAdapter() instanceof WeekPagerAdapter
				? ((WeekPagerAdapter) pager.getAdapter()).getPrimaryItem() : null;
	}

	private String[] texts(View week) {
		return new String[] { text(week, R.id.tv_analyze_sleeptime_result),
				text(week, R.id.tv_analyze_sleeplength_result), text(week, R.id.tv_analyze_uptime_result) };
	}

	private void assertIn(int array, String text) {
		// The text itself is the failure message, so a miss shows the entry that was actually
		// picked.
		assertTrue(text, Arrays.asList(app.getResources().getStringArray(array)).contains(text));
	}
}
