/*
 * Tests the exclusive-ringtone screen's received and sent lists against the test server. Ringtones
 * are registered, sent and refused through the RingtoneCase helpers. Accepting one leads to the
 * alarm editor. The paging test checks that loads behave while the server is down. The helpers
 * row(), text() and receivedOnServer() read the same ringtone from the screen and from the server,
 * newest first, so row i lines up with server index i - 1.
 */
package com.ixsania.sleep.activity.alar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.RankingFragment;
import com.ixsania.sleep.alarm.RingtoneTest;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioReceiverListClass;
import com.ixsania.sleep.utils.ProgressUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ExclusiveTest extends RingtoneCase {

	@Test
	public void receivedRingtonesPlayAcceptAndRefuse() throws Exception {
		String kai = register("excl_kai", "Kai");
		String fay = register("excl_fay", "Fay");
		befriend(fay, kai);
		sendTo(kai, "起床歌", false);
		sendTo(kai, "秘密", true);
		login("excl_kai");
		// The ringtone sent last comes first, so the secret one is row 1 and the ordinary song row
		// 2, after the header in row 0.
		ListView list = received(Robolectric.buildActivity(ExclusiveActivity.class).setup().get());
		View secret = row(list, 1), song = row(list, 2);
		assertEquals("秘密", text(secret, R.id.tv_title));
		assertEquals("发送人  【Fay】", text(song, R.id.tv_nickname));
		assertTrue(text(song, R.id.tv_detail).startsWith("闹钟类型：普通  闹钟时间："));

		list.performItemClick(secret, 1, 1);
		// A secret ringtone's dialog has a pause button that cannot be clicked.
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.ib_onpause).isClickable());
		ShadowDialog.getLatestDialog().dismiss();
		rows(list);
		list.performItemClick(song, 2, 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyPlayDialog);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ib_onpause).isClickable());
		ShadowDialog.getLatestDialog().dismiss();
		rows(list);

		secret.findViewById(R.id.cb_state).performClick();
		// Ticking a row's checkbox reveals its accept and refuse buttons.
		assertEquals(View.VISIBLE, secret.findViewById(R.id.layout_receiver_operate).getVisibility());
		secret.findViewById(R.id.btn_refuse).performClick();
		waitFor(() -> "已拒绝".equals(text(secret, R.id.tv_state)));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The refused ringtone is the newest, index 0 on the server, and its status becomes -1
		// there.
		assertEquals("-1", receivedOnServer(kai, 0).getString("status"));

		song.findViewById(R.id.cb_state).performClick();
		String card = MyApplication.XIANGCHENG_AUDIO_PATH;
		// A null audio path makes the screen report the card as missing, and no progress dialog
		// may stay up after that; the path is restored before accepting again.
		MyApplication.XIANGCHENG_AUDIO_PATH = null; // the card out: no spinner left up
		song.findViewById(R.id.btn_launch).performClick();
		assertEquals("存储卡不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(spinnerShows());
		MyApplication.XIANGCHENG_AUDIO_PATH = card;
		song.findViewById(R.id.btn_launch).performClick();
		// Accepting opens the alarm editor as a new alarm (isEdit false) with the received
		// ringtone attached.
		Intent editor = started(AwakeAlarmEditActivity.class);
		assertFalse(editor.getBooleanExtra("isEdit", true));
		assertEquals("起床歌", ((ExclusiveAudioReceiverListClass) editor.getSerializableExtra("receiverAudio")).ly_name);
		try (Cursor c = MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT AudioTitle, AudioLocalPath FROM download_audio", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("起床歌", c.getString(0));
			// The downloaded file must equal, byte for byte, what the ringtone's server URL
			// returns; the song is server index 1 because the secret one is newer.
			assertArrayEquals(fetch(receivedOnServer(kai, 1).getString("ly_url")),
					Files.readAllBytes(new File(c.getString(1)).toPath()));
		}
	}

	@Test
	public void anEnabledRingtoneCanBeSetAgain() throws Exception {
		String ivy = register("excl_ivy", "Ivy");
		String jon = register("excl_jon", "Jon");
		befriend(jon, ivy);
		sendTo(ivy, "晨光", false);
		login("excl_ivy");
		View row = row(received(Robolectric.buildActivity(ExclusiveActivity.class).setup().get()), 1);
		row.findViewById(R.id.cb_state).performClick();
		row.findViewById(R.id.btn_launch).performClick();
		Activity edit = Robolectric.buildActivity(AwakeAlarmEditActivity.class, started(AwakeAlarmEditActivity.class))
				.setup().get();
		edit.findViewById(R.id.btn_ok).performClick();
		// Saving in the alarm editor marks the ringtone on the server with status 1, which the
		// test waits for.
		waitFor(() -> "1".equals(receivedOnServer(ivy, 0).optString("status")));

		View again = row(received(Robolectric.buildActivity(ExclusiveActivity.class).setup().get()), 1);
		// A ringtone that is already enabled shows a set-again button in place of the accept
		// choice.
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_again_set).getVisibility());
		again.findViewById(R.id.btn_again_set).performClick();
		Intent editor = started(AwakeAlarmEditActivity.class);
		assertEquals("晨光", ((ExclusiveAudioReceiverListClass) editor.getSerializableExtra("receiverAudio")).ly_name);
		assertFalse(spinnerShows());
	}

	@Test
	public void receivedAndSentListsEndAPullUpWithNothingToLoadAndAskAFailedPageAgain() throws Exception {
		String nia = register("excl_nia", "Nia");
		String obi = register("excl_obi", "Obi");
		befriend(obi, nia);
		sendTo(nia, "第一", false);
		String key = receivedOnServer(nia, 0).getString("ly_key");
		// One sendTo plus ten posts make 11 ringtones, which is one page of 10 and a second page
		// holding one.
		for (int i = 0; i < 10; i++) {
			post("send_exclusive_audio", "my_int_id", obi, "ly_to_id", nia, "ly_key", key, "ly_type", "1",
					"ly_name", "第" + i, "ly_date", "07:00");
		}
		Intent exclusive = new Intent(RuntimeEnvironment.getApplication(), ExclusiveActivity.class);
		// isSendEnd opens the sent list, read here while the sender is still logged in; the
		// received list is read after logging in as the receiver.
		pages(new Intent(exclusive).putExtra("isSendEnd", true), R.id.lv_audio_send);
		login("excl_nia");
		pages(exclusive, R.id.lv_audio_receiver);
	}

	/** The first load fails: a pull-up ends at once. Loaded, a next page that fails comes with the next pull-up. */
	static void pages(Intent intent, int id) {
		Activity[] exclusive = new Activity[1];
		withServerDown(() -> {
			exclusive[0] = Robolectric.buildActivity(ExclusiveActivity.class, intent).setup().get();
			// Idling a second of looper time lets the failed first load finish while the server is
			// still down.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		});
		PullToRefreshListView ptr = exclusive[0].findViewById(id);
		ListView list = ptr.getRefreshableView();
		RingtoneTest.pullUp(ptr);
		ShadowLooper.idleMainLooper();
		// With nothing loaded, a pull-up ends at once instead of staying in its loading-more
		// state.
		assertFalse(RingtoneTest.loadingMore(ptr));
		ptr.setRefreshing();
		// A manual refresh loads the first page, so the wrapped adapter holds 10 items beside the
		// header and footer views.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10);
		answered();
		withServerDown(() -> {
			RingtoneTest.pullUp(ptr);
			// A next page that fails must clear the loading-more state, so a later pull-up can ask
			// for that page again.
			waitFor(() -> !RingtoneTest.loadingMore(ptr));
		});
		RingtoneTest.pullUp(ptr);
		// The retry adds the last of the 11 ringtones.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 11);
	}

	static boolean spinnerShows() {
		// A spinner counts only while it is showing; a dismissed ProgressUtils dialog is ignored.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressUtils && d.isShowing());
	}

	@Test
	public void nothingSentYetOffersToWakeSomeoneFromTheRanking() {
		register("excl_lou", "Lou");
		// MainActivity is built first so it already exists when the exclusive screen sends the
		// user back to the ranking.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity exclusive = Robolectric.buildActivity(ExclusiveActivity.class).setup().get();
		View none = exclusive.findViewById(R.id.layout_send_none);
		waitFor(() -> none.getVisibility() == View.VISIBLE);
		exclusive.findViewById(R.id.send_wake_ta).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(exclusive.isFinishing());
		// After the exclusive screen finishes, the main screen must be showing its ranking
		// fragment.
		assertTrue(main.getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof RankingFragment && f.isVisible()));
	}

	static ListView received(Activity exclusive) {
		return ((PullToRefreshListView) exclusive.findViewById(R.id.lv_audio_receiver)).getRefreshableView();
	}

	/** Row i of the list once it shows (row 0 is the pull-to-refresh header). */
	static View row(ListView list, int i) {
		// Rows appear only after the server reply, so this waits until index i exists; row 0 is
		// the pull-to-refresh header.
		waitFor(() -> rows(list).size() > i);
		return rows(list).get(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The i-th ringtone (newest first) the server holds for this receiver. */
	static org.json.JSONObject receivedOnServer(String to, int i) {
		try {
			// One page of 10 holds every ringtone these tests send to a receiver, so index i is
			// always on the first page.
			return post("download_received_exclusive_audio", "my_int_id", to, "page", "1", "pagesize", "10")
					.getJSONArray("receive_list").getJSONObject(i);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
