/*
 * Base for tests of nights under Robolectric. It sets up an accelerometer, builds the main screen,
 * runs the app's PermanentService and fires due alarms. Nights are produced two ways: live() moves
 * the clock in 30 s steps, feeding samples to registered listeners or jumping to the next alarm
 * when none listen; samples() and night() write the same samples straight into sleep_data and, for
 * night(), mark the record ended and judge it. dayPage(), text() and the drawing helpers then read
 * what the Day tab shows, redrawing custom views on a recording canvas.
 */
package com.ixsania.sleep.day;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BirthInfoActivity;
import com.ixsania.sleep.activity.GenderInfoActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.ProfessionActivity;
import com.ixsania.sleep.activity.SetTimeActivity;
import com.ixsania.sleep.adapter.DayPagerAdapter;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.JudgFuction;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.PermanentService;
import com.ixsania.sleep.background.SleepInfo;
import com.ixsania.sleep.utils.PreManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

/**
 * Nights lived on a phone under Robolectric: the app's clock (System.currentTimeMillis in the app's
 * background and activity packages) is Robolectric's, the accelerometer is fed through the sensor
 * shadow every 30 s, alarms fire when their time comes and the services they start run.
 */
@Config(instrumentedPackages = { "com.ixsania.sleep.background", "com.ixsania.sleep.activity" })
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public abstract class NightTest extends AppTest {
	// One sample every 30 s, in milliseconds; samples(), judge() and live() all step by it, and
	// sample() uses it for the move parity.
	static final long STEP = 30 * 1000L;
	// Only gravity on z: the reading of a phone lying flat and still; it is returned shared, never
	// built anew.
	private static final float[] STILL = { 0f, 0f, 9.8f };

	// The application context, set before each test by phone().
	protected Context app;
	private Sensor accelerometer;
	// The running PermanentService, kept between runServices() calls so later start intents reach
	// the same instance.
	private PermanentService service;
	// The main screen last built, by start() or openDayTab().
	protected ActivityController<MainActivity> main;

	@Before
	public void phone() {
		app = RuntimeEnvironment.getApplication();
		// Registers an accelerometer with the sensor manager shadow, so the app can find one and
		// register listeners on it.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
	}

	/** The phone's clock (what the app's System.currentTimeMillis returns). */
	static long now() {
		// Reads Robolectric's clock, which SystemClock.setCurrentTimeMillis and the idling looper
		// move forward.
		return ShadowSystem.currentTimeMillis();
	}

	/** "yyyy-MM-dd HH:mm" in the phone's time zone. */
	static long at(String dateTime) {
		try {
			// Parses in the default time zone; a bad string becomes an AssertionError so callers
			// need no checked exception.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dateTime).getTime();
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The app's first start at the given moment: the questionnaire as a man born in 1990 (the ruler's
	 * default), any occupation, the preset bedtime 23:00 and wake time 07:00, then the main screen.
	 */
	protected MainActivity start(long now) {
		// The clock is set first, so every screen and alarm of the first start is timed from now.
		SystemClock.setCurrentTimeMillis(now);
		Activity gender = Robolectric.buildActivity(GenderInfoActivity.class).setup().get();
		gender.findViewById(R.id.iv_male).performClick();
		gender.findViewById(R.id.btn_next).performClick();
		Activity birth = next(BirthInfoActivity.class);
		birth.findViewById(R.id.btn_next).performClick();
		Activity profession = next(ProfessionActivity.class);
		android.widget.GridView grid = (android.widget.GridView) profession.findViewById(R.id.gv_profession);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.gv_item_icon).performClick();
		Activity setTime = next(SetTimeActivity.class);
		setTime.findViewById(R.id.btn_next).performClick();
		// Finishing the questionnaire may start the service; it runs before the main screen is
		// built.
		runServices();
		// The main screen is built from the intent the last questionnaire screen started, not from
		// a fresh one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		runServices();
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	/**
	 * Lives until the given moment, 30 s at a time. The phone lies still on the bed, except before
	 * {@code sleep} (in use: the first quiet sample is at {@code sleep}) and from {@code up} until
	 * {@code upEnd} (picked up on getting up).
	 */
	protected void live(long until, long sleep, long up, long upEnd) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		while (now() < until) {
			// With no listener, nothing records, so time jumps to the next alarm or to until,
			// whichever comes first.
			if (shadowOf(sm).getListeners().isEmpty()) {
				// Nothing records: on to the next alarm
				ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
				long next = alarm == null ? until : Math.min(until, alarm.getTriggerAtMs());
				// Only idles when the target is ahead, since a due alarm can already lie at or
				// before now.
				if (next > now()) {
					ShadowLooper.idleMainLooper(next - now(), java.util.concurrent.TimeUnit.MILLISECONDS);
				}
				fireAlarms();
				continue;
			}
			// Each recorded step delivers the sample at now + 30 s, then moves the clock by that
			// step.
			long t = now() + STEP;
			float[] values = sample(t, sleep, up, upEnd);
			// The timestamp is in nanoseconds (ms times 1,000,000), and the values are cloned so
			// the event never shares the STILL array.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(values.clone()).setTimestamp(t * 1000000L).build());
			ShadowLooper.idleMainLooper(STEP, java.util.concurrent.TimeUnit.MILLISECONDS);
			// Alarms that came due during the step fire after it, with any services they started.
			fireAlarms();
		}
	}

	/** The reading at t: still, or (in use) alternating so that each sample differs from the last. */
	static float[] sample(long t, long sleep, long up, long upEnd) {
		// The sample at sleep - STEP is already STILL, so the sample at sleep is the first equal
		// to the one before. For up at 07:15 and upEnd ten minutes later, samples from 07:15 up to
		// 07:24:30 move.
		boolean moving = t < sleep - STEP || (t >= up && t < upEnd);
		// t/STEP alternates parity on the 30 s grid, so consecutive moving samples always differ:
		// an even step gives 0.5 on x, an odd step 0.5 on y.
		return moving ? (t / STEP % 2 == 0 ? new float[] { 0.5f, 0f, 9.8f } : new float[] { 0f, 0.5f, 9.8f })
				: STILL;
	}

	static String plusDays(String date, int days) {
		try {
			// Adds days by calendar, so month ends roll over: "2015-02-28" plus 1 gives
			// "2015-03-01".
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTime(f.parse(date));
			c.add(java.util.Calendar.DAY_OF_MONTH, days);
			return f.format(c.getTime());
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** "HH:mm" of the night of date: before noon it is the next morning. */
	static long onNight(String date, String hhmm) throws Exception {
		long t = at(date + " " + hhmm);
		// Hours 00 to 11 count as the next morning: for date 2015-02-09, "07:15" is 2015-02-10
		// 07:15, while "23:30" stays on the 9th.
		return Integer.parseInt(hhmm.substring(0, 2)) < 12 ? at(plusDays(date, 1) + " " + hhmm) : t;
	}

	/**
	 * A night of date (preset 23:00 to 07:00) as PermanentService leaves it: a sample every 30 s of the
	 * window, in use until sleep and for ten minutes from up; the record is then ended and judged as
	 * the service ends it (state "3", JudgFuction.judge).
	 */
	protected void night(String date, String sleep, String up) throws Exception {
		// Samples cover the whole record, up to DataUtils.getT2(date).
		samples(date, sleep, up, DataUtils.getT2(date));
		DataUtils.saveRecordState(app, date, "3");
		new JudgFuction().judge(app, date);
	}

	/** The samples of a night of date (preset 23:00 to 07:00) the recorder stored until the given moment. */
	protected void samples(String date, String sleep, String up, long until) throws Exception {
		// The window is kept in SleepInfo as minutes after midnight: 1380 for 23:00 and 420 for
		// 07:00.
		SleepInfo.SET_STARTTIME = 23 * 60;
		SleepInfo.SET_ENDTIME = 7 * 60;
		long s = onNight(date, sleep);
		long u = onNight(date, up);
		SQLiteDatabase db = MyDatabaseHelper.getInstance(app).getWritableDatabase();
		db.beginTransaction();
		// Rows start one step after DataUtils.getT1(date) and include until itself when it falls
		// on the grid.
		for (long t = DataUtils.getT1(date) + STEP; t <= until; t += STEP) {
			// The phone is picked up for ten minutes from the wake time.
			float[] v = sample(t, s, u, u + 10 * 60000L);
			insertSample(db, date, t, v);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/** The main screen on its Day tab, for a man born in 1990 (as the questionnaire leaves him). */
	protected MainActivity openDayTab() {
		return openDayTab("01");
	}

	// Gender and age are written straight to preferences, the age as the birth year "1990".
	protected MainActivity openDayTab(String gender) {
		PreManager.instance().saveUserGender(app, gender);
		PreManager.instance().saveUserAge(app, "1990");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
		// Done when the pager has no pages, or when a page shows a wake time other than the "--"
		// placeholder.
		waitFor(() -> pager.getAdapter().getCount() == 0
				|| dayPage() != null && !text(dayPage(), R.id.tv_wakeuptime).startsWith("--"));
		return main.get();
	}

	protected String title() {
		return text(main.get().getWindow().getDecorView(), R.id.tv_title);
	}

	/** Starts the services the system was asked to start, as the system would. */
	protected void runServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!PermanentService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			// A service that stopped itself is replaced by a new instance; otherwise the same one
			// keeps getting the intents.
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				service = Robolectric.buildService(PermanentService.class, intent).create().get();
			}
			service.onStartCommand(intent, 0, 1);
		}
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	// Fires all alarms that are due, earliest first, re-reading the queue after each since a fired
	// alarm may schedule another.
	private void fireAlarms() {
		ShadowAlarmManager alarms = alarms();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		while (alarm != null && alarm.getTriggerAtMs() <= now()) {
			alarms.fireAlarm(alarm);
			alarm = alarms.peekNextScheduledAlarm();
		}
		// Runs the services started by the fired alarms.
		runServices();
	}

	/** The page of the Day tab on screen. */
	protected View dayPage() {
		// Null while the pager is missing or holds an adapter other than DayPagerAdapter;
		// otherwise the adapter's primary page.
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
		return pager != null && pager.getAdapter() instanceof DayPagerAdapter ? ((DayPagerAdapter) pager.getAdapter()).getPrimaryItem()
				: null;
	}

	// The id must name a TextView on the given view, or the cast fails.
	protected String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Draws a custom view (ring, curve, bar) at 400x400 on a recording canvas. */
	static ShadowCanvas draw(View view) {
		// Measures and lays the view out exactly 400 by 400 so its drawing code gets a fixed size.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 400);
		// With the LEGACY graphics mode, the canvas shadow records the texts and arcs drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	/** The texts a custom view draws, each followed by "|". */
	static String drawn(View view) {
		ShadowCanvas shadow = draw(view);
		StringBuilder sb = new StringBuilder();
		// Texts come in drawing order, so assertions on a ring read like its layout: number, unit,
		// number, unit, goal.
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			sb.append(shadow.getDrawnTextEvent(i).text).append('|');
		}
		return sb.toString();
	}

	/** The sweep of the progress arc a ring draws. */
	static float arc(View ring) {
		ShadowCanvas shadow = draw(ring);
		// The sweep of the first arc drawn, or 0 when the view drew no arc.
		return shadow.getArcPaintHistoryCount() == 0 ? 0 : shadow.getDrawnArc(0).sweepAngle;
	}


	/** One accelerometer sample row of sleep_data, as PermanentService stores it. */
	static void insertSample(SQLiteDatabase db, String date, long t, float[] v) {
		ContentValues cv = new ContentValues();
		cv.put("time", t);
		cv.put("date", date);
		// The axes are stored as text, the way the app's rows hold them.
		cv.put("x", String.valueOf(v[0]));
		cv.put("y", String.valueOf(v[1]));
		cv.put("z", String.valueOf(v[2]));
		db.insert("sleep_data", null, cv);
	}
}
