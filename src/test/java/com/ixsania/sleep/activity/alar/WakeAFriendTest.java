package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The whole story from the app's main screen: Al records, saves, publishes and sends a clip to his
 * friend Bea; Bea receives it, accepts it and has it as an alarm.
 */
public class WakeAFriendTest extends RingtoneCase {

	@Test
	public void recordPublishSendThenTheFriendAcceptsItAsAnAlarm() throws Exception {
		String bea = register("wake_bea", "Bea");
		String al = register("wake_al", "Al");
		Activity page = click(bea, R.id.layout_not_friend); // Al asks Bea to be friends
		waitFor(() -> "好友申请已发送".equals(((TextView) page.findViewById(R.id.tv_other_msg)).getText().toString()));
		login("wake_bea");
		Activity agree = click(al, R.id.tv_agree);
		waitFor(() -> agree.findViewById(R.id.layout_friend).getVisibility() == View.VISIBLE);
		login("wake_al");

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_personal).performClick();
		waitFor(() -> main.findViewById(R.id.btn_audio_record) != null);
		main.findViewById(R.id.btn_audio_record).performClick();
		RecordActivity record = Robolectric.buildActivity(RecordActivity.class, started(RecordActivity.class))
				.setup().get();
		RecordTest.hold(record, 10);
		record.findViewById(R.id.btn_record_save).performClick();
		Activity save = Robolectric.buildActivity(SaveAudioActivity.class, started(SaveAudioActivity.class))
				.setup().get();
		((EditText) save.findViewById(R.id.et_title_edit)).setText("Bea起床");
		pickCover(save);
		save.findViewById(R.id.btn_save).performClick();

		Activity publish = Robolectric.buildActivity(PublishAudioActivity.class, started(PublishAudioActivity.class))
				.setup().get();
		ListView published = publish.findViewById(R.id.lv_publish_current);
		View clip = PublishAudioTest.row(publish.findViewById(R.id.lv_publish_record), "Bea起床");
		clip.findViewById(R.id.ib_publish).performClick();
		rows(published);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
		waitFor(() -> published.getAdapter().getCount() == 1);
		assertEquals("上传铃音成功", ShadowToast.getTextOfLatestToast());

		click(bea, R.id.layout_weak_ta);
		Activity send = Robolectric.buildActivity(SendAudioActivity.class, started(SendAudioActivity.class)).setup().get();
		ListView mine = send.findViewById(R.id.lv_local_record);
		waitFor(() -> rows(mine).size() == 1);
		rows(mine).get(0).performClick();
		Activity edit = Robolectric.buildActivity(SendAudioEditActivity.class, started(SendAudioEditActivity.class))
				.setup().get();
		edit.findViewById(R.id.btn_send).performClick();
		started(ExclusiveActivity.class);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		login("wake_bea");
		Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.layout_personal).performClick();
		waitFor(() -> home.findViewById(R.id.layout_exclusive_audio) != null);
		home.findViewById(R.id.layout_exclusive_audio).performClick();
		Activity exclusive = Robolectric.buildActivity(ExclusiveActivity.class, started(ExclusiveActivity.class))
				.setup().get();
		View ring = ExclusiveTest.row(((PullToRefreshListView) exclusive.findViewById(R.id.lv_audio_receiver))
				.getRefreshableView(), 1);
		assertEquals("Bea起床", ExclusiveTest.text(ring, R.id.tv_title));
		ring.findViewById(R.id.cb_state).performClick();
		ring.findViewById(R.id.btn_launch).performClick();
		Activity alarm = Robolectric.buildActivity(AwakeAlarmEditActivity.class, started(AwakeAlarmEditActivity.class))
				.setup().get();
		alarm.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "1".equals(ExclusiveTest.receivedOnServer(bea, 0).optString("status")));

		try (Cursor c = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT AlarmTitle, AlarmAudio, AlarmType, AlarmUserId FROM alarmtime", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Bea起床", c.getString(0));
			assertArrayEquals(Files.readAllBytes(new File(savedClip()[1]).toPath()), // Al's recording
					Files.readAllBytes(new File(c.getString(1)).toPath()));
			assertEquals(2, c.getInt(2));
			assertEquals(al, c.getString(3));
		}
	}

	/** Opens the user's home page as the app's lists open it, waits for the control to show and clicks it. */
	private static Activity click(String user, int id) {
		Intent page = new Intent(RuntimeEnvironment.getApplication(), HomePageActivity.class).putExtra("target_int_id", user);
		Activity home = Robolectric.buildActivity(HomePageActivity.class, page).setup().get();
		View control = home.findViewById(id);
		waitFor(() -> control.getVisibility() == View.VISIBLE && ((View) control.getParent()).getVisibility() == View.VISIBLE);
		control.performClick();
		return home;
	}
}
