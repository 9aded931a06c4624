/*
 * Checks the friends ranking shown by the main screen and the actions reached from it. These are
 * paging, a friend's home page and bell, adding friends, and binding QQ, Weibo, WeChat and a phone
 * number. Accounts and nights are created through the Social helpers. List contents are compared
 * as the set of texts they display and polled with waitFor, because the server answers
 * asynchronously. Contacts is a ContentProvider registered under the contacts authority only in
 * the phone test; it feeds the app a single number whose owner is already signed up.
 */
package com.ixsania.sleep.social;

import static com.ixsania.sleep.social.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.ResultActivity;
import com.ixsania.sleep.utils.PreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FriendsTabTest extends AppTest {

	@Test
	public void friendsRankingComesTenAtATimeWithMyRowMarked() {
		String me = register("fr_me", "FrMe");
		// Eleven friends plus the user make 12 ranked rows, two pages at ten rows a page.
		for (int i = 0; i < 11; i++) {
			String f = signup("fr_f" + i, "Fr" + i, "200000001");
			befriend(f, me);
			if (i == 0) {
				// Only Fr0 gets a night, and its 8.5 is expected to show as the texts 8 and 30.
				night(f, rankDate(), "8.5", "200000001");
			}
		}
		View root = openRanking().getWindow().getDecorView();
		// The user's own row carries a suffix after the nickname.
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).containsAll(java.util.Arrays.asList("FrMe( 自己 )", "Fr0", "8", "30")));
		assertEquals(10, rows(list(root, R.id.lv_friends_ranking)));
		answered(); // each date broadcast asks for page 1 too

		// Pulling up loads page 2, adding the remaining two rows.
		pullUp(root.findViewById(R.id.lv_friends_ranking));
		waitFor(() -> rows(list(root, R.id.lv_friends_ranking)) == 12);
		// pulled down again: page 1 of the same day
		((com.ixsania.sleep.pulltorefresh.PullToRefreshListView) root.findViewById(R.id.lv_friends_ranking)).setRefreshing();
		waitFor(() -> rows(list(root, R.id.lv_friends_ranking)) == 10);
		// Page 1 again still holds Fr0's night.
		assertTrue(texts(list(root, R.id.lv_friends_ranking)).containsAll(java.util.Arrays.asList("Fr0", "8", "30")));
	}

	@Test
	public void friendRowOpensHomePageAndItsBellSendsARingtone() {
		String f = signup("fr_bell_f", "Bella", "200000002");
		befriend(f, register("fr_bell_me", "BellMe"));
		View root = openRanking().getWindow().getDecorView();
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).contains("Bella"));
		ListView list = list(root, R.id.lv_friends_ranking);
		clickRow(list, "Bella");
		Intent home = nextStarted();
		// The regex drops everything up to the last dot, leaving the simple class name.
		assertEquals("HomePageActivity", home.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertEquals(f, home.getStringExtra("target_int_id"));
		// The tap also records Bella as the application's current send friend.
		assertEquals(f, MyApplication.instance().getCurrentSendFriend().int_id);

		// Bella's row is found among the laid-out children and its bell button is clicked, which
		// opens SendAudioActivity.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains("Bella")) {
				list.getChildAt(i).findViewById(R.id.ib_to_weak).performClick();
			}
		}
		assertEquals("SendAudioActivity", started());
	}

	@Test
	public void addFriendsOpensSearchOrLoginWhenLoggedOut() {
		// While logged out, the ranking shows its empty layout and its button leads to login.
		View out = openRanking().getWindow().getDecorView();
		assertEquals(View.VISIBLE, out.findViewById(R.id.layout_noresult_friend).getVisibility());
		out.findViewById(R.id.btn_noresult_friend).performClick();
		assertEquals("LoginActivity", started());

		register("fr_add_me", "AddMe");
		View root = openRanking().getWindow().getDecorView();
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).contains("AddMe( 自己 )"));
		// Once logged in, the add-friend button opens the user search.
		root.findViewById(R.id.btn_add_friend).performClick();
		assertEquals("UserSearchActivity", started());
	}

	/** A new user, logged in, on the friends ranking (where the bind footer shows). */
	private static View newUserRanking(String account, String nickname) {
		register(account, nickname);
		View root = openRanking().getWindow().getDecorView();
		// Waiting for the user's own row ensures the ranking, and the bind footer with it, has
		// loaded.
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).contains(nickname + "( 自己 )"));
		return root;
	}

	@Test
	public void qqBindReachesTheServer() {
		View root = newUserRanking("fr_bind_me", "BindMe");
		root.findViewById(R.id.btn_bound_qq).performClick();
		waitFor(() -> "绑定成功".equals(toast()));
		// Both the stored bound message and the row label change once the bind succeeds.
		assertEquals("0010", PreManager.instance().getPlatformBoundMsg(app()));
		assertEquals("已绑定", ((TextView) root.findViewById(R.id.tv_boundstate_qq)).getText().toString());
	}

	@Test
	public void weiboBindReachesTheServer() {
		View root = newUserRanking("fr_weibo_me", "WeiboMe");
		root.findViewById(R.id.btn_bound_weibo).performClick();
		waitFor(() -> "绑定成功".equals(toast()));
		assertEquals("1000", PreManager.instance().getPlatformBoundMsg(app()));
		assertEquals("已绑定", ((TextView) root.findViewById(R.id.tv_boundstate_weibo)).getText().toString());
		// The server's login answer reports the same bound_msg, so the bind reached the server and
		// not only local preferences.
		assertEquals("1000", post("internal_login", "my_int_username", "fr_weibo_me", "my_int_pwd", PASSWORD)
				.optString("bound_msg"));
	}

	@Test
	public void wechatBindShowsTheTokenAnswer() {
		View root = newUserRanking("fr_wechat_me", "WechatMe");
		root.findViewById(R.id.btn_bound_weixin).performClick();
		// peekNextStartedActivity leaves the intent queued for the next step to read.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		String answer = ((TextView) next(ResultActivity.class).findViewById(R.id.tv_result)).getText().toString();
		// The answer text is the failure message, so an unexpected reply is printed in full.
		assertTrue(answer, answer.contains("\"access_token\"") && answer.contains("\"openid\""));
	}

	/** The phone's address book: one number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Must be set before the provider is queried; query takes substrings of it, so it needs at
		 * least three characters.
		 */
		static String number;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor uses the caller's projection and gets one row: the number split after
			// three digits, so 13900001212 becomes "139 00001212".
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { number.substring(0, 3) + " " + number.substring(3) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void phoneBindThenContactsFindFriends() {
		Contacts.number = "13900001212";
		// The contact is signed up with the phone number as its account, so the address-book
		// upload can match it.
		signup(Contacts.number, "Contact", "200000001");
		// Registered under the contacts authority, the provider answers the app's address-book
		// queries.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		register("fr_phone_me", "PhoneMe");
		MainActivity main = openRanking();
		View root = main.getWindow().getDecorView();
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).contains("PhoneMe( 自己 )"));
		root.findViewById(R.id.btn_bound_phone).performClick();
		Intent bound = nextStarted();
		assertEquals("PhoneBoundActivity", bound.getComponent().getShortClassName().replaceAll(".*\\.", ""));

		// On the result from PhoneBoundActivity, the main screen shows a dialog asking for
		// address-book access.
		shadowOf(main).receiveResult(bound, 1111, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("绑定成功，是否允许香橙访问手机通讯录?"));
		// Agreeing uploads the address book; after the success toast, the matched contact joins
		// the ranking.
		dialog.findViewById(R.id.btn_bound_phone_agree).performClick();
		waitFor(() -> "上传通讯录好友成功".equals(toast()));
		waitFor(() -> texts(list(root, R.id.lv_friends_ranking)).contains("Contact"));
	}
}
