/*
 * Drives screens and receivers that no in-app link opens, starting each the way the system would.
 * A Bluetooth shadow lets the pillow-binding steps be walked forward and back. Sample rows written
 * straight into the database let TestActivity judge one night. A manifest lookup and a broadcast
 * check the remaining declared screen and the WeChat refresh receiver. Static SleepInfo settings
 * the night test touches are put back afterwards, so test order does not matter.
 */
package com.ixsania.sleep.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.pillow.BindPillowActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.SleepInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Screens and handlers nothing in the app opens: they start by an intent (or a broadcast) as Android starts them. */
public class UnlinkedScreensTest extends AppTest {

	/**
	 * One application context serves the database helper, the package manager lookup and the
	 * broadcast, so all three work on the same app state.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pillowBindingStepsFollowBluetooth() {
		// Bluetooth starts off so the screen opens on its power step and the start button later
		// takes its turn-on branch.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<BindPillowActivity> controller = Robolectric.buildActivity(BindPillowActivity.class).setup();
		BindPillowActivity a = controller.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bind_pillow_power_tip1).getVisibility());
		ListView menu = a.findViewById(R.id.bind_pillow_listview);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		// Idling the main looper runs the work the item click posted, so the Bluetooth step is
		// showing before its button is read.
		ShadowLooper.idleMainLooper();
		Button start = a.findViewById(R.id.bind_pillow_bluetooth_start);
		assertEquals("打开蓝牙", start.getText().toString());
		start.performClick();
		// With the adapter off, the start button's label asks to turn Bluetooth on, and a click
		// opens the system Bluetooth settings instead of searching.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // back from the system settings
		// Pausing and resuming replays the return from settings, which is when the screen notices
		// the adapter is now on and starts searching.
		controller.pause().resume();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bind_pillow_searching_icon).getVisibility());
		// While a search runs the start button is not clickable, so a second search cannot be
		// started on top of it.
		assertFalse(start.isClickable());
		a.findViewById(R.id.bind_pillow_bluetooth_unbind).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bind_pillow_failed_tip).getVisibility());
		// Unbinding turns the search into a failure and tags the start button "restart", and the
		// next click reads that tag to search again and hide the failure tip.
		assertEquals("restart", start.getTag());
		start.performClick(); // restart: searching again
		assertEquals(View.VISIBLE, a.findViewById(R.id.bind_pillow_searching_icon).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bind_pillow_failed_tip).getVisibility());

		// The first back press steps back to the power step without closing, and only the second
		// one finishes the screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.findViewById(R.id.bind_pillow_power_tip1).getVisibility());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void testActivityJudgesTheNightOfItsFixedDate() throws Exception {
		// SET_STARTTIME and SET_ENDTIME are static and TestActivity may change them, so their
		// values are kept here and restored in the finally block for later tests.
		int start = SleepInfo.SET_STARTTIME, end = SleepInfo.SET_ENDTIME;
		try {
			// 23:00-23:30 restless, quiet until 06:30, restless again until 07:00, a sample every 30 s
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			long from = sdf.parse("2015-02-09-23-00-00").getTime();
			long quiet = from + 30 * 60000L, up = sdf.parse("2015-02-10-06-30-00").getTime();
			SQLiteDatabase db = MyDatabaseHelper.getInstance(app).getWritableDatabase();
			// From 23:00 to 07:00 inclusive in 30 s steps gives 961 rows. In the two restless half
			// hours x alternates 0 and 2 on odd samples, while the quiet stretch stays at x 0 with
			// z at 9.8.
			for (long t = from, i = 0; t <= up + 30 * 60000L; t += 30000L, i++) {
				ContentValues cv = new ContentValues();
				cv.put("date", "2015-02-09");
				cv.put("time", t);
				cv.put("x", (t < quiet || t >= up) && i % 2 == 1 ? "2" : "0");
				cv.put("y", "0");
				cv.put("z", "9.8");
				db.insert("sleep_data", null, cv);
			}
			// Setting up TestActivity runs its judgement over these rows and writes the result
			// into the day table read below.
			Robolectric.buildActivity(TestActivity.class).setup();
			try (Cursor c = db.query("day", new String[] { "record_state", "sleeptime", "uptime", "sleeplength" },
					"date = ?", new String[] { "2015-02-09" }, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals("4", c.getString(0));
				assertEquals("23:30", c.getString(1));
				assertEquals("06:30", c.getString(2));
				// Asleep at 23:30 and up at 06:30 is seven hours, which is 420 minutes.
				assertEquals("420", c.getString(3));
			}
		} finally {
			SleepInfo.SET_STARTTIME = start;
			SleepInfo.SET_ENDTIME = end;
		}
	}

	@Test
	public void declaredScreenAndWeChatReceiverStart() {
		// A non-null resolution proves the manifest declares SleepMessage, so the system could
		// start it by intent.
		assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, SleepMessage.class), 0));
		assertFalse(Robolectric.buildActivity(SleepMessage.class).setup().get().isFinishing());
		// Clearing the list first means it afterwards holds only what the receiver registered in
		// answer to the broadcast.
		WXAPIFactory.registeredApps.clear();
		app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		ShadowLooper.idleMainLooper();
		assertEquals("[YOUR_WECHAT_APP_ID]", WXAPIFactory.registeredApps.toString());
	}
}
