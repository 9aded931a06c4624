package com.ixsania.sleep.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.AlarmFragment;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.background.MytabOperate;
import com.ixsania.sleep.utils.PreManager;

import java.util.Date;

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
		main.finish();

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(((RadioButton) again.findViewById(R.id.rb_alarm)).isChecked());
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof AlarmFragment);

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
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(104.5);
		here.setLatitude(30.25);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		Robolectric.buildActivity(MainActivity.class).setup();
		SharedPreferences user = app.getSharedPreferences("user", Context.MODE_APPEND);
		assertEquals("104.5", user.getString("user_location_x", ""));
		assertEquals("30.25", user.getString("user_location_y", ""));
	}

	@Test
	public void badgeCountsFriendRequestsAndUnreadChat() {
		String suffix = "" + System.nanoTime() % 100000;
		String bob = register("bb_" + suffix, "Bob");
		String ann = register("an_" + suffix, "Ann");
		Main.post("add_delete_friend", "my_int_id=" + bob + "&friend_int_id=" + ann + "&operation_type=2");
		EMChatManager chat = EMChatManager.getInstance();
		chat.login(bob, "", Main.IGNORE);
		for (String text : new String[] { "hi", "are you up?" }) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.addBody(new TextMessageBody(text));
			message.setReceipt(ann);
			chat.sendMessage(message, null);
		}
		login("an_" + suffix);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = (TextView) main.findViewById(R.id.im_state_num);
		waitFor(() -> PreManager.instance().getMessageCount(main) == 1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
	}

	@Test
	public void theJudgedNightIsUploadedAndUpdated() throws Exception {
		String id = register("up_" + System.nanoTime() % 100000, "Uma");
		Context app = RuntimeEnvironment.getApplication();
		String night = DataUtils.getRankDate(app, DataUtils.getRecordDate(new Date()));
		MytabOperate day = new MytabOperate(MyDatabaseHelper.getInstance(app).getWritableDatabase(), "day");
		ContentValues cv = new ContentValues();
		cv.put("date", night);
		cv.put("starttime", 23 * 60);
		cv.put("endtime", 7 * 60);
		cv.put("sleeptime", "23:20");
		cv.put("uptime", "06:50");
		cv.put("sleeplength", "450");
		cv.put("healthlength", "200");
		cv.put("record_state", "4");
		day.insert(cv);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_ranking).performClick();
		waitFor(() -> "1".equals(day.query("isupload", "date = ?", new String[] { night })));
		assertTrue(Main.get("/orangesleep/grxx/index.php?uid=" + id).contains(night + "　睡眠时长：7小时30分钟"));

		// the night corrected on the Day tab goes up again: 4037, updated
		ContentValues changed = new ContentValues();
		changed.put("sleeplength", "480");
		changed.put("isupload", "0");
		day.update(changed, "date = ?", new String[] { night });
		main.doUpload(night);
		waitFor(() -> "1".equals(day.query("isupload", "date = ?", new String[] { night })));
		assertTrue(Main.get("/orangesleep/grxx/index.php?uid=" + id).contains(night + "　睡眠时长：8小时0分钟"));
	}

	@Test
	public void uploadRepliesAndLoginStateGiveTheirMessages() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.doUpload("2026-01-01");
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));

		// logged in as an account the server does not know: 4035
		PreManager.instance().saveIsLogin(app, true);
		PreManager.instance().saveUserId(app, "99999");
		MytabOperate day = new MytabOperate(MyDatabaseHelper.getInstance(app).getWritableDatabase(), "day");
		ContentValues cv = new ContentValues();
		cv.put("date", "2026-01-01");
		cv.put("starttime", 23 * 60);
		cv.put("endtime", 7 * 60);
		cv.put("sleeplength", "400");
		day.insert(cv);
		main.doUpload("2026-01-01");
		waitFor(() -> "上传数据失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", day.query("isupload", "date = ?", new String[] { "2026-01-01" }));

		String url = System.getProperty("sleep.server");
		System.setProperty("sleep.server", "http://127.0.0.1:1");
		try {
			main.doUpload("2026-01-01");
			waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("sleep.server", url);
		}
	}

	@Test
	public void loggingInElsewhereLogsThisPhoneOut() throws Exception {
		register("ot_" + System.nanoTime() % 100000, "Otto");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Class<?> listener = Class.forName(MainActivity.class.getName() + "$MyConnectionListener");
		java.lang.reflect.Constructor<?> make = listener.getDeclaredConstructor(MainActivity.class);
		make.setAccessible(true);
		((EMConnectionListener) make.newInstance(main)).onDisconnected(-1014);
		waitFor(() -> "当前账号已在其它设备登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(PreManager.instance().getIsLogin(main));
		assertEquals("", PreManager.instance().getUserId(main));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.xiangcheng.login.OTHER_LOGIN".equals(sent.getAction())));
	}

	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
