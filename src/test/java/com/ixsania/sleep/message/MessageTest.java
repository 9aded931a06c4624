/*
 * Builds chat scenarios across several accounts and checks how the Message tab, the settings
 * message screen and ChatActivity present them. Accounts are registered and then either made
 * friends or only sent a request. chat() logs the shared EMChatManager in as the sender before
 * sending, so the account that logged in last is the one the chat client acts for. messageTab then
 * logs the app user in and waits until the list holds the expected rows. Rows are read by asking
 * the list's adapter for a fresh view, so assertions do not depend on layout having run. Each test
 * uses its own account prefix, keeping its accounts apart from the other tests' accounts.
 */
package com.ixsania.sleep.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ixsania.sleep.AppTest;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.FriendRequestActivity;
import com.ixsania.sleep.activity.LoginActivity;
import com.ixsania.sleep.activity.MainActivity;
import com.ixsania.sleep.activity.MessageActivity;
import com.ixsania.sleep.activity.MessageFragment;
import com.ixsania.sleep.activity.SettingActivity;
import com.ixsania.sleep.im.ChatActivity;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.utils.PreManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Message tab, Settings → messages, and the chat: users registered on the local server, made friends
 * through the app's friend request/accept calls, chatting through the chat stand-in.
 */
public class MessageTest extends AppTest {

	/**
	 * Callback that ignores every outcome, used for chat logins whose result is not checked.
	 */
	private static final EMCallBack NONE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String message) {
		}

		public void onProgress(int progress, String status) {
		}
	};

	/** The chat user from sends each text to to, as another phone would. */
	private static void chat(String from, String to, String... texts) throws Exception {
		// After this call the chat client stays logged in as from until the next login.
		EMChatManager.getInstance().login(from, "", NONE);
		for (String text : texts) {
			// The send is made with no callback.
			EMChatManager.getInstance().sendMessage(message(to, text), null);
			// The 2 ms pause gives each message created in this loop a later time than the one
			// before, which the newest-first ordering checks rely on.
			Thread.sleep(2);
		}
	}

	private static EMMessage message(String to, String text) {
		// A text message with a single body; setReceipt sets the account it goes to.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(to);
		return message;
	}

	/** Logs account in, starts the app's main screen and taps the Message tab; waits for count rows. */
	private static MainActivity messageTab(String account, int count) {
		login(account);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_im).performClick();
		// findViewById returns null until the Message fragment's view exists, so that check comes
		// first and rows are counted only after it.
		waitFor(() -> main.findViewById(R.id.message_listview) != null && rows(main) == count);
		answered(); // an empty list may still be loading
		return main;
	}

	private static int rows(Activity screen) {
		return ((ListView) screen.findViewById(R.id.message_listview)).getCount();
	}

	private static View row(Activity screen, int listId, int i) {
		ListView list = screen.findViewById(listId);
		// A null convertView makes the adapter build a new row view for position i, so rows can be
		// read before the ListView lays out its children.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(Activity screen, int id) {
		// Searches the whole window, so views outside the activity's content view are found too.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text of a view, or "" when it is not shown. */
	private static String text(View parent, int id) {
		TextView v = parent.findViewById(id);
		// A hidden view and an empty one both read as "", so an expected "" means the badge is not
		// shown.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void friendsChatsNewestFirstWithUnreadCountsAndATapOpensTheChat() throws Exception {
		String ann = register("m1_ann", "Ann"), cid = register("m1_cid", "Cid"), bob = register("m1_bob", "Bob");
		befriend(ann, bob);
		befriend(cid, bob);
		chat(ann, bob, "hi bob", "are you up?");
		chat(cid, bob, "good night");
		// The stranger is never befriended, so that conversation is left out and Bob's list holds
		// two rows.
		chat("m1_stranger", bob, "not a friend");

		MainActivity main = messageTab("m1_bob", 2);
		View first = row(main, R.id.message_listview, 0), second = row(main, R.id.message_listview, 1);
		// Cid's message was sent last, so Cid's row comes first; Ann sent two messages, so her row
		// shows an unread count of 2.
		assertEquals("Cid", text(first, R.id.adapter_message_name));
		assertEquals("good night", text(first, R.id.adapter_message_content));
		assertEquals("1", text(first, R.id.adapter_notread_counts));
		assertEquals("Ann", text(second, R.id.adapter_message_name));
		assertEquals("are you up?", text(second, R.id.adapter_message_content));
		assertEquals("2", text(second, R.id.adapter_notread_counts));

		// Tapping Ann's row queues ChatActivity with her chat ID and nickname as extras.
		second.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ann, next.getStringExtra("huanxinID"));
		assertEquals("Ann", next.getStringExtra("nickName"));
	}

	@Test
	public void twoFriendsExchangeMessagesInTheChat() throws Exception {
		String ann = register("m2_ann", "Ann"), bob = register("m2_bob", "Bob");
		befriend(ann, bob);
		chat(ann, bob, "hi bob");

		MainActivity main = messageTab("m2_bob", 1);
		row(main, R.id.message_listview, 0).performClick();
		// The chat screen is built from the intent the row tap queued, so it carries Ann's extras.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Ann", ((TextView) chat.findViewById(R.id.name)).getText().toString());
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello ann");
		chat.findViewById(R.id.btn_send).performClick();
		ListView list = chat.findViewById(R.id.list);
		// The list holds Ann's received message and then Bob's sent reply, and the input box is
		// cleared after sending.
		assertEquals(2, list.getCount());
		assertEquals("hi bob", text(row(chat, R.id.list, 0), R.id.tv_chatcontent));
		assertEquals("hello ann", text(row(chat, R.id.list, 1), R.id.tv_chatcontent));
		assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());

		// Ann sees Bob's answer, unread, on her own Message tab
		main = messageTab("m2_ann", 1);
		View bobsRow = row(main, R.id.message_listview, 0);
		assertEquals("Bob", text(bobsRow, R.id.adapter_message_name));
		assertEquals("hello ann", text(bobsRow, R.id.adapter_message_content));
		assertEquals("1", text(bobsRow, R.id.adapter_notread_counts));
	}

	@Test
	public void longPressMarksAConversationReadOrDeletesIt() throws Exception {
		String ann = register("m3_ann", "Ann"), cid = register("m3_cid", "Cid"), bob = register("m3_bob", "Bob");
		befriend(ann, bob);
		befriend(cid, bob);
		chat(ann, bob, "one", "two");
		chat(cid, bob, "three");

		MainActivity main = messageTab("m3_bob", 2);
		// Row 1 is Ann's conversation, older than Cid's, and the long press opens an options
		// dialog naming her.
		row(main, R.id.message_listview, 1).performLongClick();
		Dialog options = ShadowDialog.getLatestDialog();
		assertEquals("Ann", text(options.getWindow().getDecorView(), R.id.dialog_message_name));
		options.findViewById(R.id.dialog_message_mark_layout).performClick();
		// Marking the conversation read hides the unread badge on Ann's row.
		assertEquals("", text(row(main, R.id.message_listview, 1), R.id.adapter_notread_counts));

		row(main, R.id.message_listview, 0).performLongClick();
		// The same Dialog object is read after the second long press, so the options dialog is
		// reused and now names Cid.
		assertEquals("Cid", text(options.getWindow().getDecorView(), R.id.dialog_message_name));
		options.findViewById(R.id.dialog_message_delete_layout).performClick();
		// Deleting Cid's conversation leaves one row.
		assertEquals(1, rows(main));

		// from the app's start again: Cid's chat is gone and Ann's is read
		main = messageTab("m3_bob", 1);
		View annsRow = row(main, R.id.message_listview, 0);
		assertEquals("Ann", text(annsRow, R.id.adapter_message_name));
		// The read mark survives the restart, and with nothing unread the long-press dialog hides
		// its mark option.
		assertEquals("", text(annsRow, R.id.adapter_notread_counts));
		annsRow.performLongClick();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_mark_layout)
				.getVisibility());
	}

	@Test
	public void friendRequestCountAndTheHeaderOpensTheRequestsOrLogin() throws Exception {
		String cid = register("m4_cid", "Cid"), bob = register("m4_bob", "Bob");
		// Cid only asks and is never made a friend, so Bob's message list stays empty while the
		// request count shows 1.
		askFriend(cid, bob);

		MainActivity main = messageTab("m4_bob", 0);
		// The request count arrives separately from the list, so it is polled on its own.
		waitFor(() -> "1".equals(text(main, R.id.message_friend_counttext)));
		main.findViewById(R.id.activity_message_layout).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FriendRequestActivity.class.getName(), next.getComponent().getClassName());
		// The request list travels as a Serializable extra, hence the unchecked cast.
		@SuppressWarnings("unchecked")
		List<FriendsNearbyInfo> requests = (List<FriendsNearbyInfo>) next.getSerializableExtra("request_list");
		assertEquals("Cid", requests.get(0).nickname);

		// Once logged out, the same header opens LoginActivity instead of the request list.
		PreManager.instance().saveIsLogin(RuntimeEnvironment.getApplication(), false);
		MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
		out.findViewById(R.id.layout_im).performClick();
		// Idles the new screen's looper so the Message tab's views exist before the header is
		// clicked.
		shadowOf(out.getMainLooper()).idle();
		out.findViewById(R.id.activity_message_layout).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(out).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tabBadgeCountsRequestsPlusUnreadMessages() throws Exception {
		String ann = register("m5_ann", "Ann"), cid = register("m5_cid", "Cid"), bob = register("m5_bob", "Bob");
		befriend(ann, bob);
		askFriend(cid, bob);
		chat(ann, bob, "one", "two");

		MainActivity main = messageTab("m5_bob", 1);
		// The tab badge adds requests and unread messages: 1 request plus Ann's 2 messages gives
		// 3.
		waitFor(() -> "3".equals(text(main, R.id.im_state_num)));

		row(main, R.id.message_listview, 0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_mark_layout).performClick();
		// Tapping the tab again refreshes the badge to 1, the request alone.
		main.findViewById(R.id.layout_im).performClick();
		waitFor(() -> "1".equals(text(main, R.id.im_state_num)));
	}

	@Test
	public void aNewChatsNotificationOpensTheMessageTab() throws Exception {
		String ann = register("m7_ann", "Ann"), bob = register("m7_bob", "Bob");
		befriend(ann, bob);
		MainActivity main = messageTab("m7_bob", 0);
		// Switching to the Alarm tab hides the Message fragment before the chat arrives.
		main.findViewById(R.id.layout_alarm).performClick();
		// Logging in as Ann before message() is called makes Ann the sender of the message object.
		EMChatManager.getInstance().login(ann, "", NONE);
		EMMessage first = message(bob, "hello bob"); // written on Ann's phone
		EMChatManager.getInstance().login(bob, "", NONE);
		EMChatManager.getInstance().sendMessage(first, null); // reaches Bob's, on the Alarm tab
		ShadowLooper.idleMainLooper();
		// The Message tab is still hidden before the notification is used.
		assertFalse(messageTabShows(main));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the first notification's content intent brings the Message tab forward once the
		// looper runs.
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertTrue(messageTabShows(main));
	}

	@Test
	public void settingsMessagesAnnounceANewChat() throws Exception {
		String ann = register("m8_ann", "Ann"), bob = register("m8_bob", "Bob");
		befriend(ann, bob);
		login("m8_bob");
		// MessageActivity is already open when the chat arrives.
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		EMChatManager.getInstance().login(ann, "", NONE);
		EMMessage first = message(bob, "hello bob"); // written on Ann's phone
		EMChatManager.getInstance().login(bob, "", NONE);
		EMChatManager.getInstance().sendMessage(first, null); // not in Bob's list yet
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) messages.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted for the new chat even though this message screen is
		// in front.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void theMessageTabListLaysOutWhileItReloadsOnResume() throws Exception {
		String ann = register("m9_ann", "Ann"), bob = register("m9_bob", "Bob");
		befriend(ann, bob);
		chat(ann, bob, "hi bob");
		login("m9_bob");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.layout_im).performClick();
		waitFor(() -> main.findViewById(R.id.message_listview) != null && rows(main) == 1);
		// Pausing and resuming makes the tab reload its list.
		controller.pause().resume();
		// Forcing a layout before the reload answers checks that the list can lay out mid-reload;
		// the wait afterwards confirms the row comes back.
		main.findViewById(R.id.message_listview).layout(0, 0, 480, 800); // before the reload answers
		waitFor(() -> rows(main) == 1);
	}

	private static boolean messageTabShows(MainActivity main) {
		// True only when a MessageFragment is attached and visible; other fragments in the manager
		// are ignored.
		return main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageFragment && f.isVisible());
	}

	@Test
	public void settingsMessagesListsTheChatsAndRequests() throws Exception {
		String ann = register("m6_ann", "Ann"), cid = register("m6_cid", "Cid"), bob = register("m6_bob", "Bob");
		befriend(ann, bob);
		// Cid's request and Ann's chat must both show on the settings message screen.
		askFriend(cid, bob);
		chat(ann, bob, "hi bob");
		login("m6_bob");

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.message_layout).performClick();
		// The settings message row queues MessageActivity, which is then built from that intent.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
		// Rows and the request count load separately, so both are awaited together.
		waitFor(() -> rows(messages) == 1 && "1".equals(text(messages, R.id.message_friend_counttext)));
		View annsRow = row(messages, R.id.message_listview, 0);
		assertEquals("hi bob", text(annsRow, R.id.adapter_message_content));
		annsRow.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_delete_layout).performClick();
		assertEquals(0, rows(messages));
		// Deleting the row also empties the conversation in the chat client, not only the list.
		assertTrue(EMChatManager.getInstance().getConversation(ann).getAllMessages().isEmpty());
	}
}
