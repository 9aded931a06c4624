/*
 * Drives HomePageActivity under Robolectric against the test server. It opens a user's profile web
 * page by putting a user id in the "target_int_id" extra, then calls HostJsScope's bridge methods
 * on its WebView in place of the page's script. The static helpers build and set up the activity,
 * rebuild the expected profile URL from the viewed and logged-in ids, and read view visibility and
 * text. Each test creates its users first through the Social helpers, and the order of signup,
 * register and login decides whose page is seen by whom. Relationship tests then wait for the
 * toasts and bar layouts that follow each server answer.
 */
package com.ixsania.sleep.social;

import static com.ixsania.sleep.social.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.MyPlayDialog;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.AudioDetailActivity;
import com.ixsania.sleep.activity.HomePageActivity;
import com.ixsania.sleep.activity.alar.AwakeAlarmEditActivity;
import com.ixsania.sleep.samplewww.HostJsScope;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomePageTest extends AppTest {

	/**
	 * Runs the activity through setup, so it is created, started and resumed before it is
	 * returned. Tests that later pause, stop or destroy the activity keep this controller.
	 */
	private static ActivityController<HomePageActivity> open(String target) {
		return Robolectric.buildActivity(HomePageActivity.class,
				new Intent(app(), HomePageActivity.class).putExtra("target_int_id", target)).setup();
	}

	private static HomePageActivity home(String target) {
		return open(target).get();
	}

	/**
	 * The test server's base, the fixed profile path, the viewed uid and the logged-in uid. For
	 * uid "5" and me "9" the URL ends in "index.php?uid=5&loginuid=9". Tests compare it with
	 * WebView.getUrl as a whole string, so the parameter order matters.
	 */
	private static String page(String uid, String me) {
		return server.url() + "/orangesleep/grxx/index.php?uid=" + uid + "&loginuid=" + me;
	}

	/**
	 * Throws a NullPointerException if the id is not in the activity's layout, since findViewById
	 * returns null then.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profilePageOpensAnotherUserAndStepsBackThroughItsHistory() {
		String peer = signup("hp_page_peer", "Peer", "200000001");
		String other = signup("hp_page_other", "Other", "200000001");
		String me = register("hp_page_me", "PageMe");
		// The page is expected to carry "me", the user registered last, as loginuid.
		HomePageActivity home = home(peer);
		WebView web = home.findViewById(R.id.webView);
		assertEquals(page(peer, me), web.getUrl());
		// The test puts each loaded URL into the shadow WebView's history itself. The two return
		// taps below rely on there being exactly two entries.
		shadowOf(web).pushEntryToHistory(web.getUrl()); // the page has loaded
		// The not-friend bar shows that the page's relationship query has answered before the
		// bridge switches users.
		waitFor(() -> shown(home, R.id.layout_not_friend));

		HostJsScope.openUserHomePage(web, other);
		idle();
		assertEquals(page(other, me), web.getUrl());
		shadowOf(web).pushEntryToHistory(web.getUrl());
		// The first tap steps back from the second user's page to the first and leaves the
		// activity open. The second tap has no earlier entry left, so it finishes the activity.
		home.findViewById(R.id.btn_return).performClick();
		assertEquals(page(peer, me), web.getUrl());
		assertFalse(home.isFinishing());
		home.findViewById(R.id.btn_return).performClick();
		assertTrue(home.isFinishing());
	}

	/** Taps the chat button until the page's user info has loaded and a chat opens; returns whom with. */
	private static String chatWith(HomePageActivity home) {
		// The one-element array lets the lambda keep the intent it caught, because a lambda can
		// only capture effectively final locals. Taps made before the user info loads start
		// nothing and are simply repeated on the next try.
		Intent[] chat = new Intent[1];
		waitFor(() -> {
			home.findViewById(R.id.layout_message).performClick();
			return (chat[0] = nextStarted()) != null;
		});
		// The chat intent names its partner in the "huanxinID" extra, which the tests compare with
		// the ids from signup.
		return chat[0].getStringExtra("huanxinID");
	}

	@Test
	public void aPageSwitchedToAnotherUserChatsWithThemAndOnlyBackCloses() {
		String first = signup("hp_sw_first", "First", "200000001");
		String second = signup("hp_sw_second", "Second", "200000001");
		register("hp_sw_me", "SwitchMe");
		HomePageActivity home = home(first);
		assertEquals(first, chatWith(home));
		// After the bridge switches users, the same chat button must reach the second user, not
		// the one the activity was opened for.
		HostJsScope.openUserHomePage((WebView) home.findViewById(R.id.webView), second);
		idle();
		assertEquals(second, chatWith(home));

		// A volume key must leave the activity open. Only the back key finishes it, even after the
		// page has moved to another user.
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void relationshipBarAsksAcceptsChatsSendsAndDeletes() {
		String b = register("hp_bar_b", "BarB");
		// A is registered last, so A is the one logged in while viewing B's page and sending the
		// request.
		String a = register("hp_bar_a", "BarA");
		HomePageActivity ofB = home(b);
		waitFor(() -> shown(ofB, R.id.layout_not_friend));
		ofB.findViewById(R.id.layout_not_friend).performClick();
		waitFor(() -> "好友申请已提交".equals(toast()));
		assertEquals("好友申请已发送", text(ofB, R.id.tv_other_msg));

		// Logging in as B and then opening A's page shows the incoming-request bar, whose agree
		// button makes the two friends.
		login("hp_bar_b");
		HomePageActivity ofA = home(a);
		waitFor(() -> shown(ofA, R.id.layout_someone_add));
		ofA.findViewById(R.id.tv_agree).performClick();
		waitFor(() -> "好友添加成功".equals(toast()));
		assertTrue(shown(ofA, R.id.layout_friend));

		ofA.findViewById(R.id.layout_message).performClick();
		Intent chat = nextStarted();
		// Compares the class name without its package, by stripping everything up to the last dot.
		assertEquals("ChatActivity", chat.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertEquals(a, chat.getStringExtra("huanxinID"));
		ofA.findViewById(R.id.layout_weak_ta).performClick();
		assertEquals("SendAudioActivity", started());
		// The wake button stores the viewed friend in MyApplication as the current send target
		// before it starts the send screen.
		assertEquals("BarA", MyApplication.instance().getCurrentSendFriend().nickname);

		ofA.findViewById(R.id.layout_more).performClick();
		// The delete button lives in the dialog opened by the more button. After the removal, the
		// bar falls back to not-friend.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_friend).performClick();
		waitFor(() -> "已成功删除好友".equals(toast()));
		assertTrue(shown(ofA, R.id.layout_not_friend));

		// With B logged in, B's own id shows the self-edit bar instead of any relationship bar.
		HomePageActivity own = home(b);
		assertTrue(shown(own, R.id.layout_self_edit));
		own.findViewById(R.id.layout_self_edit).performClick();
		assertEquals("UpdateUserMessageActivity", started());
	}

	@Test
	public void relationshipRepliesAndErrors() {
		String c = register("hp_codes_c", "CodesC");
		String me = register("hp_codes_me", "CodesMe");
		HomePageActivity ofC = home(c);
		waitFor(() -> shown(ofC, R.id.layout_not_friend));
		ofC.findViewById(R.id.layout_not_friend).performClick();
		waitFor(() -> "好友申请已提交".equals(toast()));
		// A second request to the same user gets the duplicate reply rather than a new request.
		ofC.findViewById(R.id.layout_not_friend).performClick();
		waitFor(() -> "好友申请提交重复".equals(toast())); // 4009
		ofC.findViewById(R.id.tv_agree).performClick(); // no request from C to accept
		waitFor(() -> "操作失败".equals(toast())); // 4015

		String d = signup("hp_codes_d", "CodesD", "200000001");
		// D's request to me goes straight to the server, so D's page opens with the
		// incoming-request bar already due.
		askFriend(d, me);
		HomePageActivity ofD = home(d);
		waitFor(() -> shown(ofD, R.id.layout_someone_add)); // 4041
		ofD.findViewById(R.id.tv_refuse).performClick();
		// The refusal switches the bar at once, with no wait for the server.
		assertTrue(shown(ofD, R.id.layout_not_friend));
		ofD.findViewById(R.id.layout_more).performClick(); // delete someone who is no friend
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_friend).performClick();
		waitFor(() -> "两者非好友关系".equals(toast())); // 4012
		ofD.findViewById(R.id.layout_not_friend).performClick(); // D had asked: friends at once
		waitFor(() -> "好友添加成功".equals(toast())); // 4010
		ofD.findViewById(R.id.layout_not_friend).performClick();
		waitFor(() -> "好友关系已建立无法申请".equals(toast())); // 4008

		// No registered user has id "1", so the relationship query fails and its error text takes
		// the message line.
		HomePageActivity nobody = home("1");
		waitFor(() -> "查询错误".equals(text(nobody, R.id.tv_other_msg))); // 4038

	}

	@Test
	public void webActionsPlayARingtoneToSetAsAlarmShowPicturesAndOpenAudioDetail() {
		String peer = signup("hp_web_peer", "WebPeer", "200000001");
		// publishAudio returns the audio id that the bridge calls below play and open.
		String lyid = publishAudio(peer, "Morning", "0", "0");
		String me = register("hp_web_me", "WebMe");
		mountStorage(); // a storage card for the player's download
		ActivityController<HomePageActivity> home = open(peer);
		WebView web = home.get().findViewById(R.id.webView);

		HostJsScope.playAudio(web, lyid);
		// The play dialog appears only after the ringtone's info comes back, so the test waits for
		// it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyPlayDialog);
		MyPlayDialog dialog = (MyPlayDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("WebPeer"));
		dialog.findViewById(R.id.layout_set_alarm).performClick();
		AwakeAlarmEditActivity edit = next(AwakeAlarmEditActivity.class);
		// The alarm editor opened from the dialog carries the ringtone's title.
		assertEquals("铃声：Morning", ((TextView) edit.findViewById(R.id.tv_awake_alarm_title)).getText().toString());
		// An audio id the server does not know gives a failure toast instead of a dialog.
		HostJsScope.playAudio(web, "999999");
		waitFor(() -> "获取铃音信息失败".equals(toast()));

		// The URLs arrive as one comma-separated string. The wall's info must hold them as a list
		// of two.
		HostJsScope.visitPictureWall(web, "http://p/1.png,http://p/2.png", 1);
		idle();
		Intent wall = nextStarted();
		assertEquals("PictureWallPagerActivity", wall.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertEquals(2, ((HostJsScope.PictureSelectInfo) wall.getSerializableExtra("picture_wall_info")).urls.size());

		HostJsScope.addPicture(web); // not my page: nothing
		idle();
		assertEquals(null, nextStarted());

		// The relative page name is resolved against the profile directory on the test server.
		HostJsScope.openAudioDetail(web, "audio.php?lyid=" + lyid);
		idle();
		assertEquals(server.url() + "/orangesleep/grxx/audio.php?lyid=" + lyid, nextStarted().getStringExtra("audio_detail_url"));

		home.pause().stop().destroy(); // back from that page, to my own
		HomePageActivity own = home(me);
		// Only on the logged-in user's own page does add-picture open the profile editor.
		HostJsScope.addPicture((WebView) own.findViewById(R.id.webView));
		idle();
		assertEquals("UpdateUserMessageActivity", started());
	}

	@Test
	public void audioDetailPagePlaysAndOpensAUserOnANewHomePage() {
		String peer = signup("hp_ad_peer", "AdPeer", "200000001");
		String lyid = publishAudio(peer, "Evening", "0", "0");
		String me = register("hp_ad_me", "AdMe");
		mountStorage();
		WebView web = home(peer).findViewById(R.id.webView);
		HostJsScope.openAudioDetail(web, "audio.php?lyid=" + lyid);
		idle();
		Intent detail = nextStarted();
		// Builds the detail activity from the very intent the home page started, so its WebView
		// loads the "audio_detail_url" extra.
		ActivityController<AudioDetailActivity> page = Robolectric.buildActivity(AudioDetailActivity.class, detail).setup();
		AudioDetailActivity audio = page.get();
		WebView audioWeb = audio.findViewById(R.id.webView);
		assertEquals(server.url() + "/orangesleep/grxx/audio.php?lyid=" + lyid, audioWeb.getUrl());

		HostJsScope.playDetailAudio(audioWeb, lyid);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyPlayDialog);
		Dialog played = ShadowDialog.getLatestDialog();
		// From the detail page, opening a user starts a new home page. The one below keeps its
		// URL.
		HostJsScope.openUserHomePage(audioWeb, me);
		idle();
		Intent next = nextStarted();
		assertEquals(me, next.getStringExtra("target_int_id"));
		assertEquals(page(peer, me), web.getUrl()); // the home page below stays on its user
		assertEquals(1, MyApplication.instance().getHomePageReceiverOrder());

		played.dismiss();
		HostJsScope.playDetailAudio(audioWeb, lyid); // played again; the page closes before or after the answer
		idle();
		page.pause().stop().destroy();
		// Lets half a second of wall time pass, so an answer arriving after the page is destroyed
		// is handled before the check.
		long later = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > later);
		// No play dialog may still be showing once its page is gone.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MyPlayDialog && d.isShowing()));
	}
}
