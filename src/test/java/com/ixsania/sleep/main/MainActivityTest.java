/*
 * Starts MainActivity under Robolectric and checks behaviour outside any single tab. It covers
 * restoring the last tab, the two-press exit, storing the GPS location, upload messages, the
 * friend-request count during a server outage, logout by a login on another device, and the chat
 * receiver after recreation. Tests that need an account register one under a fresh name, and the
 * rest set login state directly through PreManager. Each test waits on toasts, preferences or
 * broadcasts, since those effects arrive asynchronously.
 */
package com.ixsania.sleep.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.easemob.EMConnectionListener;
import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.AlarmFragment;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	@Test
	public void theLastTabIsShownAgainAndTwoBacksExit() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_alarm).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof AlarmFragment);
		// The first activity is finished before the second is built, so the tab has to come from
		// stored state, not from a live instance.
		main.finish();

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(((RadioButton) again.findViewById(R.id.rb_alarm)).isChecked());
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof AlarmFragment);

		// The first back press only shows the press-again toast; only the second one finishes the
		// activity.
		back(again);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		back(again);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theLocationLandsWhereTheUploadReadsIt() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider and the last known location are set before the activity is built, because
		// it reads them during setup.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(104.5);
		here.setLatitude(30.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Robolectric.buildActivity(MainActivity.class).setup();
		// Longitude is stored as user_location_x and latitude as user_location_y, both as strings.
		SharedPreferences user = app.getSharedPreferences("user", Context.MODE_APPEND);
		assertEquals("104.5", user.getString("user_location_x", ""));
		assertEquals("30.25", user.getString("user_location_y", ""));
	}

	@Test
	public void uploadRepliesAndLoginStateGiveTheirMessages() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.doUpload("2026-01-01");
		// Without a login the upload stops at the login message.
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

		// logged in, the server out of reach (a refused upload: RankingTest)
		PreManager.instance().saveIsLogin(app, true);
		PreManager.instance().saveUserId(app, "99999");
		ContentValues cv = new ContentValues();
		cv.put("date", "2026-01-01");
		cv.put("starttime", 23 * 60);
		cv.put("endtime", 7 * 60);
		cv.put("sleeplength", "400");
		// A day row is inserted so the upload has a record for that date; 23 * 60 and 7 * 60 are
		// 23:00 and 07:00 in minutes.
		MyDatabaseHelper.getInstance(app).getWritableDatabase().insert("day", null, cv);
		withServerDown(() -> {
			main.doUpload("2026-01-01");
			waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		});
	}

	@Test
	public void anUnreachableServerKeepsTheFriendRequestCount() {
		String me = register("rq_" + System.nanoTime() % 100000, "Rita");
		// A second account signs up and sends a friend request to the first, leaving one pending
		// request.
		askFriend(signup("rq_" + System.nanoTime() % 100000, "Rob", "1"), me);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_alarm).performClick();
		// Opening a tab lets the main screen fetch the count; the wait ends once it is stored as
		// 1.
		waitFor(() -> PreManager.instance().getMessageCount(main) == 1);
		withServerDown(() -> {
			main.findViewById(R.id.layout_home).performClick();
			// A one-second wall-clock wait during the outage gives the failed fetch time to run;
			// the count must still be 1 afterwards.
			long end = System.currentTimeMillis() + 1000;
			waitFor(() -> System.currentTimeMillis() > end);
		});
		assertEquals(1, PreManager.instance().getMessageCount(main));
	}

	@Test
	public void loggingInElsewhereLogsThisPhoneOut() throws Exception {
		register("ot_" + System.nanoTime() % 100000, "Otto");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The listener is a private inner class, so it is built by reflection with the activity as
		// its enclosing instance.
		Class<?> listener = Class.forName(MainActivity.class.getName() + "$MyConnectionListener");
		java.lang.reflect.Constructor<?> make = listener.getDeclaredConstructor(MainActivity.class);
		make.setAccessible(true);
		((EMConnectionListener) make.newInstance(main)).onDisconnected(-1014);
		waitFor(() -> "当前账号已在其它设备登录".equals(ShadowToast.getTextOfLatestToast()));
		// The logout clears both the login flag and the user id, then sends OTHER_LOGIN.
		assertFalse(PreManager.instance().getIsLogin(main));
		assertEquals("", PreManager.instance().getUserId(main));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.xiangcheng.login.OTHER_LOGIN".equals(sent.getAction())));
	}

	@Test
	public void aMainScreenRecreatedLoggedInStillTakesChatMessages() {
		register("rc_" + System.nanoTime() % 100000, "Rex");
		// A non-null saved-state Bundle makes setup take the recreation path.
		Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("easemob.newmsg"))
				.stream().anyMatch(r -> r.getClass().getName().equals(MainActivity.class.getName() + "$NewMessageBroadcastReceiver")));
	}

	private static void back(MainActivity main) {
		// A full press, down then up, as a real key gives.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
