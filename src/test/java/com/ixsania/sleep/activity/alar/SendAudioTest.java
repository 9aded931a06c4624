/*
 * Covers choosing and sending a clip to a friend. SendAudioActivity lists the user's saved clips
 * and opens either the editor or the recorder. SendAudioEditActivity previews the clip, takes a
 * time and a type, and sends it. ExclusiveActivity's sent tab resends a send the server refused.
 * Results are checked on the server through post() and locally through failedSends(), which counts
 * the refused sends kept for a retry. befriend() is called before a send is expected to succeed,
 * and a send to someone not yet a friend is the failing case.
 */
package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.model.RecordAudioInfo;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioSendListClass;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SendAudioTest extends RingtoneCase {

	@Test
	public void pickAClipForTheFriendOrRecordANewOne() throws Exception {
		register("snd_ann", "Ann");
		save("叫醒你", false);
		chooseFriend("42", "Kim");
		// open keeps the serial executor busy until the activity is created; read is queued behind
		// the screen's own task, so awaiting it proves that task finished.
		CountDownLatch open = new CountDownLatch(1), read = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { // the screen's read of its clips waits until it is drawn
			try {
				open.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		SendAudioActivity send = Robolectric.buildActivity(SendAudioActivity.class).setup().get();
		ListView clips = send.findViewById(R.id.lv_local_record);
		open.countDown();
		// SERIAL_EXECUTOR runs its tasks one after another, so this countDown runs only after the
		// screen's read of its clips.
		AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
		read.await(); // the clips are read; the list the view shows changes only when it is told
		// The count stays 0 until the main looper runs the posted update, which the rows() call
		// inside waitFor finally lets happen.
		assertEquals(0, clips.getAdapter().getCount());
		waitFor(() -> rows(clips).size() == 1);
		rows(clips).get(0).performClick();
		Intent edit = started(SendAudioEditActivity.class);
		// The chosen clip travels to the editor as the serializable "audio" extra.
		assertEquals("叫醒你", ((RecordAudioInfo) edit.getSerializableExtra("audio")).title);

		send.findViewById(R.id.record_audio).performClick();
		Intent record = started(RecordActivity.class);
		// The default passed is false, so the assertion proves the recorder was told the take is
		// for a friend.
		assertTrue(record.getBooleanExtra("isSendToFriend", false));
	}

	@Test
	public void previewSetTimeAndTypeThenSendToTheFriend() throws Exception {
		String kim = register("snd_kim", "Kim");
		String bo = register("snd_bo", "Bo");
		befriend(bo, kim);
		save("早起", true);
		SendAudioEditActivity edit = editor(kim);
		assertEquals("Kim", ((TextView) edit.findViewById(R.id.tv_nickname)).getText().toString());

		edit.findViewById(R.id.iv_audio_send).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyPlayDialog);
		ShadowDialog.getLatestDialog().dismiss();
		((NumberPicker) edit.findViewById(R.id.hourPicker)).setValue(6);
		((NumberPicker) edit.findViewById(R.id.minutePicker)).setValue(5);
		// The server later reports ly_type 2 for this send.
		edit.findViewById(R.id.layout_audio_mystical).performClick();
		edit.findViewById(R.id.btn_send).performClick();
		Intent exclusive = started(ExclusiveActivity.class);
		assertTrue(exclusive.getBooleanExtra("isSendEnd", false));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		JSONObject got = post("download_received_exclusive_audio", "my_int_id", kim, "page", "1", "pagesize", "10")
				.getJSONArray("receive_list").getJSONObject(0);
		assertEquals("早起", got.getString("ly_name"));
		assertEquals("06:05", got.getString("ly_date"));
		assertEquals(2, got.getInt("ly_type"));
		assertEquals(bo, got.getString("from_int_id"));
		String clip = SaveAudioTest.savedClip()[1];
		assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), fetch(got.getString("ly_url")));
		// A send the server accepted leaves no entry in send_failed_audio.
		assertEquals(0, failedSends());
	}

	@Test
	public void aRefusedSendIsKeptAndCanBeSentAgainFromTheSentTab() throws Exception {
		String lee = register("snd_lee", "Lee");
		String mo = register("snd_mo", "Mo");
		save("晚安", true);
		SendAudioEditActivity edit = editor(lee); // not friends yet: the server refuses
		edit.findViewById(R.id.btn_send).performClick();
		Intent exclusive = started(ExclusiveActivity.class);
		// The refusal is kept as one row for a later retry.
		assertEquals(1, failedSends());

		ExclusiveActivity sent = Robolectric.buildActivity(ExclusiveActivity.class, exclusive).setup().get();
		ListView list = ((PullToRefreshListView) sent.findViewById(R.id.lv_audio_send)).getRefreshableView();
		// The list carries a header view, so the first send is child 1 and the wait is for more
		// than one child.
		waitFor(() -> rows(list).size() > 1);
		TextView state = rows(list).get(1).findViewById(R.id.btn_state);
		assertEquals("重新发送", state.getText().toString());
		state.performClick(); // still not friends
		// The failure is reported by toast, and the row must still offer a resend.
		waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("重新发送", state.getText().toString());
		assertEquals(1, failedSends());
		befriend(mo, lee);
		state.performClick();
		// With the friendship in place, the resend flips the row's label once the server accepts
		// it.
		waitFor(() -> "发送成功".equals(state.getText().toString()));
		assertEquals(0, failedSends());
		// bound again before a refresh (a scroll), the row stays sent
		TextView again = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list)
				.findViewById(R.id.btn_state);
		assertEquals("发送成功", again.getText().toString());
		// refreshed, it is listed once, as sent
		((PullToRefreshListView) sent.findViewById(R.id.lv_audio_send)).setRefreshing();
		// Through the header-wrapped adapter the send is item 1; the wait is for its
		// myIsSendSuccess flag after the reload.
		waitFor(() -> ((ExclusiveAudioSendListClass) list.getAdapter().getItem(1)).myIsSendSuccess);
		// After the refresh the resent clip appears once, not once as failed and once as sent.
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// The server holds a single received clip for Lee, so the refused first attempt did not
		// reach it.
		assertEquals(1, post("download_received_exclusive_audio", "my_int_id", lee, "page", "1", "pagesize", "10")
				.getJSONArray("receive_list").length());
	}

	static long failedSends() {
		// Counts every row of send_failed_audio, whatever its state.
		return DatabaseUtils.queryNumEntries(MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.getReadableDatabase(), "send_failed_audio");
	}
}
