package com.ixsania.sleep.social;

import static com.ixsania.sleep.social.Social.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.FriendRequestActivity;
import com.ixsania.sleep.activity.UserSearchActivity;
import com.ixsania.sleep.model.FriendsNearbyInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchAndRequestsTest extends AppTest {

	@Test
	public void searchByNicknameOpensHomePageAndClearingEmptiesTheList() {
		String s1 = signup("us_s1", "Searchy One", "200000001");
		signup("us_s2", "searchy two", "200000001");
		signup("us_s3", "Other", "200000001");
		register("us_me", "SearchMe");
		UserSearchActivity search = Robolectric.buildActivity(UserSearchActivity.class).setup().get();
		search.findViewById(R.id.et_search).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.layout_search_edit).getVisibility());
		((EditText) search.findViewById(R.id.et_search_edit)).setText("SEARCHY");
		assertEquals(View.GONE, search.findViewById(R.id.tv_search_explain).getVisibility());
		search.findViewById(R.id.btn_user_search).performClick();
		ListView list = search.findViewById(R.id.lv_search_user);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		assertTrue(texts(list).containsAll(java.util.Arrays.asList("Searchy One", "searchy two")));
		list.performItemClick(null, 0, 0);
		assertEquals(s1, nextStarted().getStringExtra("target_int_id"));

		search.findViewById(R.id.ib_search_clear).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_search_explain).getVisibility());

		String url = System.getProperty("sleep.server");
		System.setProperty("sleep.server", "http://127.0.0.1:1"); // the server cannot be reached
		try {
			((EditText) search.findViewById(R.id.et_search_edit)).setText("x");
			search.findViewById(R.id.btn_user_search).performClick();
			waitFor(() -> "网络连接失败，请检查网络".equals(toast()));
		} finally {
			System.setProperty("sleep.server", url);
		}
	}

	@Test
	public void friendRequestsAreAcceptedOrRefusedAndAvatarsOpenHomePages() {
		String me = register("rq_me", "ReqMe");
		String r1 = signup("rq_r1", "Asker One", "200000001");
		String r2 = signup("rq_r2", "Asker Two", "200000001");
		post("add_delete_friend", "my_int_id", r1, "friend_int_id", me, "operation_type", "2");
		post("add_delete_friend", "my_int_id", r2, "friend_int_id", me, "operation_type", "2");
		// the list the Message tab hands over, as check_friend_request gives it
		ArrayList<FriendsNearbyInfo> requests = new Gson().fromJson(
				post("check_friend_request", "my_int_id", me).get("request_list"),
				new TypeToken<ArrayList<FriendsNearbyInfo>>() {}.getType());
		FriendRequestActivity screen = Robolectric.buildActivity(FriendRequestActivity.class,
				new Intent(app(), FriendRequestActivity.class).putExtra("request_list", requests)).setup().get();
		ListView list = screen.findViewById(R.id.friendrequest_listview);
		shadowOf(list).populateItems();
		assertTrue(texts(list).containsAll(java.util.Arrays.asList("Asker One", "Asker Two")));

		list.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Asker One", "同意", "发好人卡")));
		dialog.findViewById(R.id.btn_add).performClick();
		waitFor(() -> "添加好友成功".equals(toast()) && !dialog.isShowing());
		assertEquals(4039, post("check_friend_status", "my_int_id", me, "friend_int_id", r1).get("response").getAsInt());

		list.performItemClick(null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		waitFor(() -> "操作成功".equals(toast()));
		assertEquals(4042, post("check_friend_status", "my_int_id", me, "friend_int_id", r2).get("response").getAsInt());
		shadowOf(list).populateItems();
		assertTrue(texts(list).containsAll(java.util.Arrays.asList("已添加", "已拒绝")));

		Dialog last = ShadowDialog.getLatestDialog();
		list.performItemClick(null, 0, 0); // handled: no dialog
		assertEquals(last, ShadowDialog.getLatestDialog());
		assertTrue(!last.isShowing());

		list.getChildAt(1).findViewById(R.id.adapter_friendrequest_pic).performClick();
		assertEquals(r2, nextStarted().getStringExtra("target_int_id"));
	}
}
