/*
 * Drives ringtone choice for alarms against a live server. The static helpers create users and
 * published audio through AppTest's post and publishAudio, seed local downloads and recordings in
 * the database, and open RingtoneSelectActivity and its More screen. Server results arrive
 * asynchronously, so tests poll with waitFor and idle the main looper instead of asserting at
 * once; withServerDown runs a block while requests fail. Choosing works through
 * RingtoneInfo.state, which pick moves from 1 to 2 by downloading and to 0 by selecting. The
 * chosen ringtone is read back from MyApplication's current selection. runPlayerService starts the
 * play dialog's PlayerServie by hand and keeps one service instance across calls.
 */
package com.ixsania.sleep.alarm;

import static com.ixsania.sleep.alarm.AlarmTest.alarmTab;
import static com.ixsania.sleep.alarm.AlarmTest.row;
import static com.ixsania.sleep.alarm.AlarmTest.text;
import static com.ixsania.sleep.alarm.AlarmTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.alar.AwakeAlarmEditActivity;
import com.ixsania.sleep.activity.alar.LocalRingtoneSelectActivity;
import com.ixsania.sleep.activity.alar.MoreRingtoneSelectActivity;
import com.ixsania.sleep.activity.alar.OrderAudioActivity;
import com.ixsania.sleep.activity.alar.RingtoneSelectActivity;
import com.ixsania.sleep.background.AlarmService.ListAlarmTime;
import com.ixsania.sleep.background.MyDatabaseHelper;
import com.ixsania.sleep.dao.AudioDAO;
import com.ixsania.sleep.model.alarm.RingtoneInfo;
import com.ixsania.sleep.pulltorefresh.PullToRefreshListView;
import com.ixsania.sleep.service.PlayerServie;
import com.ixsania.sleep.utils.PreManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class RingtoneTest extends AppTest {

	@Before
	public void sdCard() {
		mountStorage();
	}

	/** A new user on the server (the name gets a unique suffix); returns their id. */
	static String user(String name) {
		// nanoTime modulo a million appends up to six digits, so reruns against the same server
		// don't collide on a name; the name is passed twice, as login name and as nickname.
		name = name + System.nanoTime() % 1000000;
		return signup(name, name, "200000001");
	}

	/** Plays the ringtone's file until it has more plays than the ranking's first: it tops the list. */
	static void makeTop(String lyid) throws Exception {
		// Asks the ranking for page 1 with one row to learn the current leader and its play count;
		// nothing more is done if lyid already leads.
		JSONObject top = post("download_ranked_audio", "page", "1", "pagesize", "1").getJSONArray("audio_list")
				.getJSONObject(0);
		if (top.getString("lyid").equals(lyid)) {
			return;
		}
		String url = post("get_audio_info", "lyid", lyid).getString("url");
		// Looping from 0 to play_times inclusive reads the file play_times + 1 times: a leader
		// with 5 plays gets 6 reads of this file, one more than it has.
		for (int i = 0; i <= top.getInt("play_times"); i++) {
			try (InputStream in = new URL(url).openStream()) {
				// Reading every byte counts as a full play, and try-with-resources closes the
				// stream each round.
				in.readAllBytes();
			}
		}
	}

	/** A ringtone already downloaded: its file and its download_audio row. */
	static File downloaded(String title, String nickname) throws Exception {
		// The file goes under XIANGCHENG_AUDIO_PATH, the same location that
		// playDialogSaysWhenTheDownloadFails replaces with a plain file.
		File file = new File(MyApplication.XIANGCHENG_AUDIO_PATH, title + ".aac");
		file.createNewFile();
		AudioDAO.DownloadAudioInfoClass info = new AudioDAO.DownloadAudioInfoClass();
		info.AudioTitle = title;
		info.AudioUserNickName = nickname;
		info.AudioKey = title + ".aac";
		// The date ends with up to six digits taken from the title's hash, so two downloads seeded
		// in one test get different dates; abs of the remainder keeps it non-negative.
		info.AudioDownloadDate = "20260101" + Math.abs(title.hashCode() % 1000000);
		info.AudioLocalPath = file.getPath();
		new AudioDAO(MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase(),
				"download_audio").saveDownloadInfo(info);
		return file;
	}

	/** A recording of my own: its file and its record_audio row. */
	static File recorded(String title) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".aac");
		file.createNewFile();
		AudioDAO.SaveRecordAudioClass info = new AudioDAO.SaveRecordAudioClass();
		// The userId is left empty and the record date is a fixed yyyyMMddHHmmss string, so the
		// row doesn't depend on a logged-in user or on the clock.
		info.userId = "";
		info.AudioTitle = title;
		info.AudioRecordDate = "20260101080000";
		info.AudioLocalPath = file.getPath();
		new AudioDAO(MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase(),
				"record_audio").saveRecordInfo(info);
		return file;
	}

	static RingtoneSelectActivity ringtoneSelect() {
		// Opens the Alarm tab, presses add, and returns the selection screen that the press
		// started.
		MainActivity main = alarmTab();
		main.findViewById(R.id.ib_add).performClick();
		return next(RingtoneSelectActivity.class);
	}

	static MyPlayDialog playDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog must be a MyPlayDialog that is showing; any other dialog fails here.
		assertTrue(d instanceof MyPlayDialog && d.isShowing());
		return (MyPlayDialog) d;
	}

	@Test
	public void addAnAlarmWithARecommendedRingtoneDownloadedAfterTheDataWarning() throws Exception {
		String uid = user("rec_top");
		String lyid = null;
		// Seven uploads with the last one made top, so the recommend list is expected to settle at
		// six rows with 推荐6 first.
		for (int i = 0; i < 7; i++) {
			lyid = publishAudio(uid, "推荐" + i, "0", "0");
		}
		makeTop(lyid);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.layout_alarm).performClick();
		ShadowLooper.idleMainLooper();
		main.get().findViewById(R.id.ib_add).performClick();
		RingtoneSelectActivity select = next(RingtoneSelectActivity.class);
		// Confirming with nothing chosen must only toast and stay on the screen.
		select.findViewById(R.id.btn_ok).performClick();
		assertEquals("请选择铃声", ShadowToast.getTextOfLatestToast());
		final ListView list = (ListView) select.findViewById(R.id.lv_recommend);
		waitFor(() -> list.getAdapter().getCount() == 6 && text(row(list, 0), R.id.tv_title).equals("推荐6"));

		row(list, 0).findViewById(R.id.layout_state).performClick(); // on mobile data: the warning first
		ShadowLooper.idleMainLooper();
		Dialog warning = ShadowDialog.getLatestDialog();
		// Closing the warning clears the remind-on-mobile flag, so the second tap below downloads
		// without asking.
		assertEquals("橙橙提醒您", ((TextView) warning.findViewById(R.id.tv_title)).getText().toString());
		warning.findViewById(R.id.btn_close).performClick();
		assertFalse(PreManager.instance().getRemindNotWifi(select));
		row(list, 0).findViewById(R.id.layout_state).performClick();
		// rankingRingtones is the static list behind the recommend rows, so the first entry's
		// state and path show the download's outcome.
		waitFor(() -> RingtoneSelectActivity.rankingRingtones.get(0).state == RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED);
		assertTrue(new File(RingtoneSelectActivity.rankingRingtones.get(0).ringtonePath).exists());

		row(list, 0).findViewById(R.id.ib_item_play).performClick(); // preview
		playDialog().dismiss();
		row(list, 0).findViewById(R.id.layout_state).performClick(); // select
		select.findViewById(R.id.btn_ok).performClick();
		AwakeAlarmEditActivity edit = next(AwakeAlarmEditActivity.class);
		((NumberPicker) edit.findViewById(R.id.hourPicker)).setValue(6);
		((NumberPicker) edit.findViewById(R.id.minutePicker)).setValue(45);
		edit.findViewById(R.id.btn_ok).performClick();
		// Saving from the edit screen must finish both the edit screen and the selection screen
		// beneath it.
		assertTrue(select.isFinishing() && edit.isFinishing());
		// The new alarm is scheduled only once its AlarmService start has run; pausing and
		// resuming then reloads the alarm list.
		AlarmTest.runStartedServices();
		main.pause().resume();
		ListView alarms = (ListView) main.get().findViewById(R.id.lv_alarm);
		assertEquals(1, alarms.getAdapter().getCount());
		assertEquals("06:45", text(row(alarms, 0), R.id.tv_awaketime));
		assertEquals("推荐6", text(row(alarms, 0), R.id.tv_title));
		// Reads the trigger time with the default Calendar, the zone the pickers were set in, and
		// the trigger must lie in the future, on the next day if 06:45 has passed.
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(AlarmTest.nextAlarmAt());
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		assertTrue(AlarmTest.nextAlarmAt() > System.currentTimeMillis());

		// My downloaded ringtones: dated the day it was uploaded
		ListView downloads = Robolectric.buildActivity(OrderAudioActivity.class).setup().get().findViewById(R.id.lv_audio_order);
		waitFor(() -> downloads.getAdapter().getCount() == 1);
		// The download row shows the upload day, which is today because the audio was published
		// during this test.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row(downloads, 0), R.id.tv_file_upload_time));
	}

	@Test
	public void changingAnAlarmsRingtoneShowsTheCurrentOneToPreview() throws Exception {
		// The alarm's AlarmAudio points at a seeded download, whose title and nickname the
		// selection screen is expected to show as the current ringtone.
		File file = downloaded("现在的", "作者");
		ListAlarmTime a = AlarmTest.alarm("07:00", "1111111", 1, null, null);
		a.AlarmAudio = file.getPath();
		AlarmTest.alarms().insertAwakeAlarm(RuntimeEnvironment.getApplication(), a);
		ListView alarms = (ListView) alarmTab().findViewById(R.id.lv_alarm);
		alarms.performItemClick(row(alarms, 0), 0, 0);
		next(AwakeAlarmEditActivity.class).findViewById(R.id.layout_ringtone_select).performClick();
		RingtoneSelectActivity select = next(RingtoneSelectActivity.class);
		assertEquals(View.VISIBLE, select.findViewById(R.id.layout_current_ringtone).getVisibility());
		assertEquals("现在的", ((TextView) select.findViewById(R.id.tv_current_title)).getText().toString());
		assertEquals("作者", ((TextView) select.findViewById(R.id.tv_current_nickname)).getText().toString());
		// Reached from editing, the cancel button is hidden, and confirming returns to an edit
		// screen still marked isEdit.
		assertEquals(View.GONE, select.findViewById(R.id.btn_cancel).getVisibility());
		select.findViewById(R.id.ib_current_play).performClick();
		playDialog();
		select.findViewById(R.id.btn_ok).performClick();
		assertTrue(next(AwakeAlarmEditActivity.class).getIntent().getBooleanExtra("isEdit", false));
	}

	@Test
	public void localRingtonesChooseARecordingOrADownloadThenConfirm() throws Exception {
		// Both seeded items must appear in the local list, the recording before the download.
		recorded("我的录音");
		downloaded("下载的", "别人");
		RingtoneSelectActivity select = ringtoneSelect();
		select.findViewById(R.id.layout_loacal).performClick();
		LocalRingtoneSelectActivity local = next(LocalRingtoneSelectActivity.class);
		final ListView list = (ListView) local.findViewById(R.id.lv_local_ringtone);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("我的录音", text(row(list, 0), R.id.tv_title));
		assertEquals("下载的", text(row(list, 1), R.id.tv_title));
		local.findViewById(R.id.btn_affirm_localring).performClick();
		// A null peek proves that confirming without a choice started no activity.
		assertEquals("未选择铃声", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		row(list, 1).findViewById(R.id.ib_item_play).performClick();
		assertEquals(View.GONE, playDialog().findViewById(R.id.layout_set_alarm).getVisibility()); // the web page's only
		playDialog().dismiss();
		// Tapping the recording and then the download must leave only the download selected, since
		// the current selection follows the last tap.
		row(list, 0).findViewById(R.id.layout_state).performClick();
		row(list, 1).findViewById(R.id.layout_state).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("下载的", MyApplication.instance().getCurrentSelectRingInfo().title);
		local.findViewById(R.id.btn_affirm_localring).performClick();
		AwakeAlarmEditActivity edit = next(AwakeAlarmEditActivity.class);
		assertEquals("铃声：下载的", ((TextView) edit.findViewById(R.id.tv_awake_alarm_title)).getText().toString());
	}

	@Test
	public void downloadedRingtonesPlayAndLongPressToDelete() throws Exception {
		File kept = downloaded("留着", "甲");
		File gone = downloaded("删掉", "乙");
		OrderAudioActivity order = Robolectric.buildActivity(OrderAudioActivity.class).setup().get();
		final ListView list = (ListView) order.findViewById(R.id.lv_audio_order);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The second seeded download is expected at row 1, the row long-pressed below.
		assertEquals("删掉", text(row(list, 1), R.id.tv_title));
		row(list, 0).findViewById(R.id.layout_image_view).performClick();
		playDialog().dismiss();

		// longPress reads child bounds, so the list must be laid out first.
		AlarmTest.layout(list);
		longPress(list, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_delete).performClick();
		// Deletion finishes asynchronously, so the test waits for both the success toast and the
		// shorter list before checking the files.
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 1);
		assertEquals("留着", text(row(list, 0), R.id.tv_title));
		assertFalse(gone.exists());
		assertTrue(kept.exists());
	}

	/** A finger held on the row until the long-press timeout. */
	static void longPress(ListView list, int position) {
		// Converts the adapter position to a child index and presses at the row's centre.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Advancing the main looper 100 ms past the long-press timeout lets the pending long-click
		// run before the finger lifts; the last idle lets the dialog it opens appear.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		touch(list, MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper();
	}

	/** More, from RingtoneSelect; its tabs laid out and their first automatic refresh (after 100 ms) begun. */
	static MoreRingtoneSelectActivity more(RingtoneSelectActivity select) {
		select.findViewById(R.id.layout_more).performClick();
		MoreRingtoneSelectActivity more = next(MoreRingtoneSelectActivity.class);
		// The pager needs a layout pass for its tabs to have lists, and 200 ms covers the 100 ms
		// delay before the first refresh.
		AlarmTest.layout(more.findViewById(R.id.tingtonepager));
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return more;
	}

	static ListView list(android.app.Activity a, int id) {
		// The pull-to-refresh view wraps the real ListView, and rows are read from that inner
		// list.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static boolean shows(ListView list, String title) {
		return indexOf(list, title) >= 0;
	}

	/**
	 * Positions count header rows, so the result can be passed straight to row and pick; items
	 * that are not RingtoneInfo are skipped, and -1 means no match.
	 */
	static int indexOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof RingtoneInfo && title.equals(((RingtoneInfo) item).title)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void moreRingtonesFriendsNeedLoginNearbyAndRankedPages() throws Exception {
		String uid = user("more_near");
		// The nearby audio is published a fraction of a degree from the stored user location, so
		// it is expected in the nearby tab.
		publishAudio(uid, "附近的铃声", "-70.51", "-33.41");
		for (int i = 0; i < 11; i++) {
			publishAudio(uid, "排行" + i, "0", "0");
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
				.putString("user_location_x", "-70.5").putString("user_location_y", "-33.4").commit();
		RingtoneSelectActivity select = ringtoneSelect();
		MoreRingtoneSelectActivity more = more(select);
		// With no login the friends tab shows its no-result layout, whose button must lead to
		// LoginActivity.
		assertEquals(View.VISIBLE, more.findViewById(R.id.layout_noresult_friend).getVisibility());
		more.findViewById(R.id.btn_noresult_friend).performClick();
		next(LoginActivity.class);

		final ListView nearby = list(more, R.id.lv_nearby_ringtone);
		waitFor(() -> shows(nearby, "附近的铃声"));
		final ListView ranked = list(more, R.id.lv_ringtone_ranking);
		// Eleven ranked uploads exist at least, yet the first load must stop at ten rows, so more
		// can only come from a pull-up.
		waitFor(() -> countRows(ranked) >= 10);
		assertEquals(10, countRows(ranked));
		answered();
		// Switching to the ranking tab first puts its list under the drag.
		more.findViewById(R.id.layout_ringtone_ranking).performClick();
		pullUp((PullToRefreshListView) more.findViewById(R.id.lv_ringtone_ranking));
		waitFor(() -> countRows(ranked) > 10);
		more.findViewById(R.id.btn_ok_moreringtone).performClick();
		assertEquals("未选择铃声", ShadowToast.getTextOfLatestToast());
	}

	/** Rows of ringtones, without the list's header and footer. */
	static int countRows(ListView list) {
		// With header or footer views the ListView wraps its adapter, so counting the wrapped
		// adapter leaves those rows out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Drags the list up from its end, past the footer: the pull-up that loads the next page. */
	public static void pullUp(PullToRefreshListView ptr) {
		// Idles 300 ms so the animation of an earlier refresh can settle before the list is
		// measured.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		ptr.computeScroll(); // a footer or header that slid back after an earlier refresh, as a draw would
		AlarmTest.layout(ptr);
		ListView lv = ptr.getRefreshableView();
		// Selecting the last item scrolls to the end, and the second layout places the rows there,
		// so the drag starts from the list's bottom.
		lv.setSelection(lv.getCount() - 1);
		AlarmTest.layout(ptr);
		// The drag starts 10 px above the bottom; ten moves of 40 px go up 400 px in all, and the
		// finger lifts at that height.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
		touch(ptr, MotionEvent.ACTION_DOWN, x, y);
		for (int dy = 40; dy <= 400; dy += 40) {
			touch(ptr, MotionEvent.ACTION_MOVE, x, y - dy);
		}
		touch(ptr, MotionEvent.ACTION_UP, x, y - 400);
	}

	@Test
	public void friendsRingtoneOnceLoggedInReplacesTheRecommendedChoice() throws Exception {
		// befriend links the new user to me, and wifi lets pick download without the mobile-data
		// warning.
		String me = register("i14_more_me", "我");
		String friend = user("more_friend");
		befriend(friend, me);
		publishAudio(friend, "好友铃声", "0", "0");
		String top = publishAudio(user("more_other"), "推荐的", "0", "0");
		makeTop(top);
		AlarmTest.wifi();
		RingtoneSelectActivity select = ringtoneSelect();
		final ListView recommend = (ListView) select.findViewById(R.id.lv_recommend);
		waitFor(() -> shows(recommend, "推荐的"));
		pick(recommend, indexOf(recommend, "推荐的"));
		// The selected object is kept so that its state can be checked after a friend's ringtone
		// is chosen on the More screen.
		RingtoneInfo recommended = MyApplication.instance().getCurrentSelectRingInfo();

		MoreRingtoneSelectActivity more = more(select);
		final ListView friends = list(more, R.id.lv_friends_ringtone);
		waitFor(() -> shows(friends, "好友铃声"));
		pick(friends, indexOf(friends, "好友铃声"));
		assertEquals("好友铃声", MyApplication.instance().getCurrentSelectRingInfo().title);
		assertEquals(RingtoneSelectActivity.AUDIO_STATE_DOWNLOADED, recommended.state); // no longer marked chosen
		more.findViewById(R.id.btn_ok_moreringtone).performClick();
		AwakeAlarmEditActivity edit = next(AwakeAlarmEditActivity.class);
		assertEquals("铃声：好友铃声", ((TextView) edit.findViewById(R.id.tv_awake_alarm_title)).getText().toString());
	}

	/** The footer's spinner shows: a pull-up whose refresh has not ended. */
	public static boolean loadingMore(PullToRefreshListView ptr) {
		// Child 2 of the pull-to-refresh view is taken as the footer; its progress view stays
		// visible while a pull-up is loading.
		return ptr.getChildAt(2).findViewById(R.id.pull_to_refresh_progress).getVisibility() == View.VISIBLE;
	}

	static PullToRefreshListView ptr(android.app.Activity a, int id) {
		return (PullToRefreshListView) a.findViewById(id);
	}

	/** lyids of the ringtones the list shows, in order. */
	static List<String> lyids(ListView list) {
		// Non-ringtone rows are skipped, so the result can be compared directly with the server's
		// own lyid order.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof RingtoneInfo) {
				ids.add(((RingtoneInfo) item).lyid);
			}
		}
		return ids;
	}

	@Test
	public void aFailedNextPageOfFriendsOrRankedRingtonesIsAskedAgain() throws Exception {
		String me = register("i30_page_me", "我");
		String friend = user("page_friend");
		befriend(friend, me);
		// Eleven friend uploads fill one page of ten with one left over for page two; both tabs
		// must show ten rows before paging starts.
		for (int i = 0; i < 11; i++) {
			publishAudio(friend, "好友页" + i, "0", "0");
		}
		MoreRingtoneSelectActivity more = more(ringtoneSelect());
		PullToRefreshListView friends = ptr(more, R.id.lv_friends_ringtone), ranked = ptr(more, R.id.lv_ringtone_ranking);
		waitFor(() -> countRows(friends.getRefreshableView()) == 10 && countRows(ranked.getRefreshableView()) == 10);
		answered(); // a page-1 answer landing after the pull-up would end the list's paging
		// While the server is down the pull-up must fail and its spinner stop. The next pull-up,
		// with the server back, must ask for the same page again and bring the eleventh row.
		withServerDown(() -> {
			pullUp(friends);
			waitFor(() -> !loadingMore(friends));
		});
		pullUp(friends);
		waitFor(() -> countRows(friends.getRefreshableView()) == 11);

		more.findViewById(R.id.layout_ringtone_ranking).performClick();
		withServerDown(() -> {
			pullUp(ranked);
			waitFor(() -> !loadingMore(ranked));
		});
		pullUp(ranked);
		waitFor(() -> countRows(ranked.getRefreshableView()) > 10);
		// Twenty from page 1 match two pages of ten, so the ranked list must equal the server's
		// order exactly: the failed page neither skipped nor added twice.
		org.json.JSONArray top = post("download_ranked_audio", "page", "1", "pagesize", "20").getJSONArray("audio_list");
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < top.length(); i++) {
			expected.add(top.getJSONObject(i).getString("lyid"));
		}
		assertEquals(expected, lyids(ranked.getRefreshableView()));
	}

	@Test
	public void aPullUpWithNothingToLoadAfterAFailedFirstLoadEnds() {
		register("i30_pull_me", "我");
		RingtoneSelectActivity select = ringtoneSelect();
		// A one-element array lets the lambda hand the activity back out.
		MoreRingtoneSelectActivity[] more = new MoreRingtoneSelectActivity[1];
		// Every tab's first load fails inside this block, and the extra second of idling lets
		// those failures land before the server returns.
		withServerDown(() -> {
			more[0] = more(select);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		});
		int[][] tabs = { { R.id.layout_friends_ringtone, R.id.lv_friends_ringtone },
				{ R.id.layout_nearby_ringtone, R.id.lv_nearby_ringtone },
				{ R.id.layout_ringtone_ranking, R.id.lv_ringtone_ranking } };
		// On each tab a pull-up after the failed first load must end at once, leaving no spinner.
		for (int[] tab : tabs) {
			more[0].findViewById(tab[0]).performClick();
			pullUp(ptr(more[0], tab[1]));
			ShadowLooper.idleMainLooper();
			assertFalse(loadingMore(ptr(more[0], tab[1])));
		}
	}

	@Test
	public void aRefreshThatComesBackEmptyEmptiesTheFriendsAndNearbyLists() throws Exception {
		String me = register("i30_empty_me", "我");
		String friend = user("empty_friend");
		befriend(friend, me);
		// Placing the audio near the stored location puts it in both the friends list and the
		// nearby list; once it is deleted on the server, a refresh must empty both lists and show
		// their no-result layouts.
		String gone = publishAudio(friend, "将删除", "151.21", "-33.87");
		RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
				.putString("user_location_x", "151.2").putString("user_location_y", "-33.9").commit();
		MoreRingtoneSelectActivity more = more(ringtoneSelect());
		final ListView friends = list(more, R.id.lv_friends_ringtone), nearby = list(more, R.id.lv_nearby_ringtone);
		waitFor(() -> shows(friends, "将删除") && shows(nearby, "将删除"));
		answered(); // each list's second first load (on resume and by its own refresh) is in too
		post("delete_public_audio", "lyid", gone);
		// setRefreshing starts each list's refresh from code, as a pull-down would.
		ptr(more, R.id.lv_friends_ringtone).setRefreshing();
		ptr(more, R.id.lv_nearby_ringtone).setRefreshing();
		waitFor(() -> !shows(friends, "将删除") && !shows(nearby, "将删除"));
		assertEquals(View.VISIBLE, more.findViewById(R.id.layout_no_friend_ringtone).getVisibility());
		assertEquals(View.VISIBLE, more.findViewById(R.id.layout_noresult1).getVisibility());
	}

	@Test
	public void aDownloadWhoseLookupFailsCanBeTappedAgain() throws Exception {
		// Made top so that it shows in the recommend list, and wifi avoids the warning dialog on
		// tap.
		makeTop(publishAudio(user("dl_again"), "再试", "0", "0"));
		AlarmTest.wifi();
		RingtoneSelectActivity select = ringtoneSelect();
		final ListView list = (ListView) select.findViewById(R.id.lv_recommend);
		waitFor(() -> shows(list, "再试"));
		// The item itself is kept, because row views are rebuilt on every row call and the state
		// must be read from the data.
		final RingtoneInfo ring = (RingtoneInfo) list.getAdapter().getItem(indexOf(list, "再试"));
		// With the server down the tap's lookup fails, and the row must return to state 1; pick
		// then downloads and selects it once the server is back.
		withServerDown(() -> {
			row(list, indexOf(list, "再试")).findViewById(R.id.layout_state).performClick();
			waitFor(() -> ring.state == 1); // the download button again
		});
		pick(list, indexOf(list, "再试"));
	}

	/** Downloads the row's ringtone if needed (on WiFi), then selects it. */
	static void pick(final ListView list, final int position) {
		final RingtoneInfo ring = (RingtoneInfo) list.getAdapter().getItem(position);
		// State 1 needs a download first: one tap, then a wait for 2. An item already at 2 is
		// selected with one tap, and selecting must leave state 0.
		if (ring.state == 1) {
			row(list, position).findViewById(R.id.layout_state).performClick();
			waitFor(() -> ring.state == 2);
		}
		row(list, position).findViewById(R.id.layout_state).performClick();
		// Idling runs the work the selection posted before the state is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(0, ring.state);
	}

	/**
	 * One PlayerServie controller is reused for every start, with startId counting up, as a single
	 * running service would receive them.
	 */
	private ServiceController<PlayerServie> player;
	private int startId;

	/** Runs the dialog's service starts the way the system would: the implicit intent resolves to PlayerServie. */
	void runPlayerService() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The dialog's starts are implicit intents, so each is resolved through the package
			// manager; intents that resolve elsewhere or nowhere are dropped.
			ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
			if (resolved != null && resolved.serviceInfo.name.equals(PlayerServie.class.getName())) {
				if (player == null) {
					player = Robolectric.buildService(PlayerServie.class, intent).create();
				}
				// The controller is created on the first match only, and every later intent is
				// delivered to it.
				player.withIntent(intent).startCommand(0, ++startId);
			}
		}
		// Idling afterwards delivers what the service posted back to the dialog.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void playDialogDownloadsOnFirstPlayThenPausesSeeksAndOpensTheUploader() throws Exception {
		// Players are collected, and each source gets 30 s of media, so a forward seek lands
		// inside the track.
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		String uploader = user("play_up");
		makeTop(publishAudio(uploader, "试听", "0", "0"));
		register("i14_play_me", "听众");
		AlarmTest.wifi();
		RingtoneSelectActivity select = ringtoneSelect();
		final ListView list = (ListView) select.findViewById(R.id.lv_recommend);
		waitFor(() -> shows(list, "试听"));
		// The first play of a ringtone not yet downloaded starts the download; running the service
		// then plays the downloaded file, which is also recorded in download_audio.
		row(list, indexOf(list, "试听")).findViewById(R.id.ib_item_play).performClick();
		MyPlayDialog dialog = playDialog();
		runPlayerService();
		waitFor(() -> players.size() > 0 && players.get(players.size() - 1).isPlaying());
		MediaPlayer playing = players.get(players.size() - 1);
		String path = RingtoneSelectActivity.rankingRingtones.get(indexOf(list, "试听")).ringtonePath;
		assertEquals(DataSource.toDataSource(path), shadowOf(playing).getDataSource());
		assertTrue(new File(path).exists());
		assertEquals("试听", new AudioDAO(MyDatabaseHelper.getInstance(select).getWritableDatabase(), "download_audio")
				.GetDownloadAudioInfo().get(0).title);

		dialog.findViewById(R.id.ib_onpause).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(playing.isPlaying());
		SeekBar seek = (SeekBar) dialog.findViewById(R.id.sb_progress);
		// A DPAD_RIGHT key moves the seek bar forward by its key step, and the service start that
		// follows must put the player at that same position.
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		runPlayerService();
		assertEquals(seek.getProgress(), playing.getCurrentPosition());
		assertTrue(seek.getProgress() > 0);

		// The add-friend button must open the uploader's home page, with their id in
		// target_int_id.
		dialog.findViewById(R.id.btn_addfriens).performClick();
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(uploader, home.getStringExtra("target_int_id"));
	}

	@Test
	public void playDialogSaysWhenTheDownloadFails() throws Exception {
		makeTop(publishAudio(user("play_fail"), "坏的", "0", "0"));
		// A plain file put where the download directory was leaves no place to write the ringtone,
		// so the first play's download must fail with a toast.
		File downloads = new File(MyApplication.XIANGCHENG_AUDIO_PATH);
		downloads.delete();
		downloads.createNewFile(); // no room for the file: storage not writable
		AlarmTest.wifi();
		RingtoneSelectActivity select = ringtoneSelect();
		final ListView list = (ListView) select.findViewById(R.id.lv_recommend);
		waitFor(() -> shows(list, "坏的"));
		row(list, indexOf(list, "坏的")).findViewById(R.id.ib_item_play).performClick();
		playDialog();
		waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
