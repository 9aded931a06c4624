/*
 * Walks the first-start questionnaire screen by screen, building each activity from the intent the
 * one before it started. It then checks what the last screen saves and starts: the preferences,
 * the sleep_settime file, today's row in the day table, PermanentService and MainActivity. Every
 * questionnaire screen must be finishing by then, and a second welcome start must go straight to
 * the main screen. The second test checks the time screen's empty-field guard. With a registered
 * account, it also checks that the saved times reach that account's home page on the server.
 */
package com.ixsania.sleep.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.RulerView;
import com.ixsania.sleep.activity.BirthInfoActivity;
import com.ixsania.sleep.activity.GenderInfoActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.ProfessionActivity;
import com.ixsania.sleep.activity.SetTimeActivity;
import com.ixsania.sleep.activity.WelcomeActivity;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.background.PermanentService;
import com.ixsania.sleep.utils.PreManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The first start: Welcome → gender → birth year → occupation → bed/wake times → main screen. */
public class FirstStartTest extends AppTest {

	@Test
	public void questionnaireLeadsToMainAndTheSecondStartSkipsIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		GenderInfoActivity gender = next(GenderInfoActivity.class);
		gender.findViewById(R.id.iv_female).performClick();
		gender.findViewById(R.id.btn_next).performClick();
		// The chosen gender travels to the birth screen as an intent extra.
		Intent toBirth = shadowOf(gender).getNextStartedActivity();
		assertEquals("female", toBirth.getStringExtra("gender"));

		BirthInfoActivity birth = Robolectric.buildActivity(BirthInfoActivity.class, toBirth).setup().get();
		drag((RulerView) birth.findViewById(R.id.ruler), 5); // five years to the right of 1990
		assertEquals("1985", ((TextView) birth.findViewById(R.id.tv_birth)).getText().toString());
		birth.findViewById(R.id.btn_next).performClick();

		ProfessionActivity profession = Robolectric.buildActivity(ProfessionActivity.class,
				shadowOf(birth).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) profession.findViewById(R.id.gv_profession);
		// The grid creates its item views only once it is laid out, so the looper is idled before
		// counting and before reaching into a child.
		ShadowLooper.idleMainLooper();
		assertEquals(12, grid.getAdapter().getCount());
		// getChildAt(3) is the fourth cell of the twelve.
		grid.getChildAt(3).findViewById(R.id.gv_item_icon).performClick(); // education

		SetTimeActivity setTime = Robolectric.buildActivity(SetTimeActivity.class,
				shadowOf(profession).getNextStartedActivity()).setup().get();
		Main.pickTime(setTime, R.id.layout_sleep_time, 22, 30);
		Main.pickTime(setTime, R.id.layout_wakeup_time, 6, 45);
		setTime.findViewById(R.id.btn_next).performClick();

		PreManager pre = PreManager.instance();
		assertEquals("02", pre.getUserGender(app));
		// The age preference holds the birth year 1985, not an age.
		assertEquals(1985, pre.getUserAge(app));
		assertEquals(200000004, pre.getUserProfession(app));
		assertEquals("22:30", pre.getSleepTime_Setting(app));
		assertEquals("06:45", pre.getGetupTime_Setting(app));
		SharedPreferences settime = app.getSharedPreferences("sleep_settime", Context.MODE_PRIVATE);
		// Times are saved as minutes after midnight, in strings: 22 × 60 + 30 = 1350 and 6 × 60 +
		// 45 = 405.
		assertEquals("1350", settime.getString("starttime", ""));
		assertEquals("405", settime.getString("endtime", ""));
		MytabOperate day = new MytabOperate(MyDatabaseHelper.getInstance(app).getWritableDatabase(), "day");
		String today = DataUtils.getRecordDate(new Date());
		// The day table gets the same minutes under today's record date.
		assertEquals("1350", day.query("starttime", "date = ?", new String[] { today }));
		assertEquals("405", day.query("endtime", "date = ?", new String[] { today }));
		assertEquals(PermanentService.class.getName(),
				shadowOf(setTime).getNextStartedService().getComponent().getClassName());
		Intent toMain = shadowOf(setTime).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// All four questionnaire screens finish, so none of them stays behind the main screen.
		assertTrue(setTime.isFinishing() && profession.isFinishing() && birth.isFinishing() && gender.isFinishing());

		Robolectric.buildActivity(MainActivity.class, toMain).setup();
		// With the answers stored, a second start of the welcome screen must lead straight to
		// MainActivity.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		next(MainActivity.class);
	}

	@Test
	public void setTimeChecksForEmptyFieldsAndUploadsWhenLoggedIn() throws Exception {
		// The name takes up to five digits from System.nanoTime, so repeated runs register
		// different accounts.
		String id = register("st_" + System.nanoTime() % 100000, "Sue");
		SetTimeActivity setTime = Robolectric.buildActivity(SetTimeActivity.class).setup().get();
		Main.pickTime(setTime, R.id.layout_wakeup_time, 8, 15);
		TextView sleepMinute = (TextView) setTime.findViewById(R.id.tv_sleep_minute);
		// Emptying one field of the bedtime is enough to trip the empty check.
		sleepMinute.setText("");
		setTime.findViewById(R.id.btn_next).performClick();
		assertEquals(setTime.getString(R.string.check_time_empty), ShadowToast.getTextOfLatestToast());
		// The refused save leaves the wake time at 07:00, not the 08:15 just picked, and no next
		// screen is started.
		assertEquals("07:00", PreManager.instance().getGetupTime_Setting(setTime));
		assertEquals(null, shadowOf(setTime).getNextStartedActivity());

		sleepMinute.setText("00");
		setTime.findViewById(R.id.btn_next).performClick();
		// With the field filled again the save goes through, and since the account is logged in,
		// the times appear on its home page.
		waitFor(() -> homePage(id).contains("08:15 起床"));
	}

	/** Drags the ruler right by whole steps: the year goes down by that many. */
	static void drag(RulerView ruler, int years) {
		// One ruler step is 10 dp, converted to pixels with the screen density.
		float step = 10 * ruler.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Down, a move by whole steps, then up at the same x; the events are 2 s apart in event
		// time.
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 100 + step * years, 10, 0));
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 100 + step * years, 10, 0));
	}
}
