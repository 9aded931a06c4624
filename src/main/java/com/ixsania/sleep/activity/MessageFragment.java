/*
 * Shows the user's chat conversations, limited to users found in the friend list fetched from the
 * server, plus a badge counting pending friend requests. On each resume while logged in, it clears
 * the list and starts two background tasks. One fetches friend requests and passes the reply to
 * mHandler, which updates the badge, the application's friendRequestCount and the stored message
 * count. The other fetches friend data and rebuilds msgList by matching local Easemob
 * conversations against friend_list by user name. A broadcast receiver registered in onCreateView
 * and unregistered in onDestroy refreshes a listed conversation when a new message arrives, while
 * row clicks open the chat and long clicks open a mark/delete dialog.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.google.gson.JsonParseException;
import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.adapter.MessageListAdapter;
import com.ixsania.sleep.background.DataUtils;
import com.ixsania.sleep.im.ChatActivity;
import com.ixsania.sleep.model.ChatMsg;
import com.ixsania.sleep.model.FriendsNearbyInfo;
import com.ixsania.sleep.model.ItemClickListener;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.UserMsg;
import com.ixsania.sleep.net.JsonHelper;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.Util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * Implements ItemClickListener so the adapter, which receives this fragment in initView, reports
 * row clicks and long clicks back here.
 */
public class MessageFragment extends Fragment implements ItemClickListener,
		View.OnClickListener {

	private View fragment_message;
	private Activity activity;
	private TextView titleText;
	/**
	 * Handed to the adapter in initView; every change made to it in this class is followed by
	 * notifyDataSetChanged so the list view matches.
	 */
	private List<ChatMsg> msgList = new ArrayList<ChatMsg>();
	private MessageListAdapter adapter;
	private ListView messageListView;

	private NewMessageBroadcastReceiver receiver;

	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	private MyDialog optionDialog;
	private TextView optionNameTextView;
	private LinearLayout optionMarkLayout;
	private LinearLayout optionDeleteLayout;
	/**
	 * Row last long-clicked; the dialog's mark and delete actions act on it, so itemLongClick sets
	 * it before showing the dialog.
	 */
	private ChatMsg selectedMsg;
	private ProgressUtils pb = null;
	private RelativeLayout messageLayout;
	private Button messageText;
	/**
	 * Pending friend requests from the last checkRequest reply, set in mHandler; null until a
	 * reply arrives, and passed as is to FriendRequestActivity.
	 */
	private ArrayList<FriendsNearbyInfo> request_list;
	private static final int REQUEST_CODE = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment_message = inflater
				.inflate(R.layout.fragment_message, null);
		// initView and initReceiver both use activity, which onAttach sets before onCreateView
		// runs.
		initView();
		initReceiver();
		return fragment_message;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	private void initView() {
		titleText = (TextView) fragment_message.findViewById(R.id.conshare_title);
		titleText.setText(getResources().getString(
				R.string.activity_message_title));

		messageLayout = (RelativeLayout) fragment_message
				.findViewById(R.id.activity_message_layout);
		messageLayout.setOnClickListener(this);
		messageText = (Button) fragment_message
				.findViewById(R.id.message_friend_counttext);

		adapter = new MessageListAdapter(msgList, this);
		messageListView = (ListView) fragment_message
				.findViewById(R.id.message_listview);
		messageListView.setAdapter(adapter);
		// Built once and reused for every long click; its mark and delete rows send clicks to
		// onClick, as the header layout does.
		optionDialog = new MyDialog(activity, 0, 0, R.layout.dialog_message,
				R.anim.settime_bottom_in, Gravity.CENTER, 0.96f, 0f);
		optionNameTextView = (TextView) optionDialog.view
				.findViewById(R.id.dialog_message_name);
		optionMarkLayout = (LinearLayout) optionDialog.view
				.findViewById(R.id.dialog_message_mark_layout);
		optionDeleteLayout = (LinearLayout) optionDialog.view
				.findViewById(R.id.dialog_message_delete_layout);
		optionMarkLayout.setOnClickListener(this);
		optionDeleteLayout.setOnClickListener(this);
		pb = new ProgressUtils(activity);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("正在加载...");
	}

	private void initReceiver() {
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// On an ordered broadcast, higher priority runs this receiver before lower-priority ones,
		// which is what lets abortBroadcast in onReceive stop them.
		intentFilter.setPriority(4);
		activity.registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (PreManager.instance().getIsLogin(activity)) {
			// The list is emptied at once so stale rows vanish while the two requests below run;
			// they finish in no fixed order.
			msgList.clear();
			adapter.notifyDataSetChanged();
			checkRequest();
			try {
				// If getRecordDate throws ParseException, the list is not reloaded and stays empty
				// until the next resume.
				getFriendsSleepData(
						PreManager.instance().getUserId(
								activity.getApplicationContext()),
						DataUtils.getRecordDate(new Date()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Consume the broadcast so lower-priority receivers don't handle it
			abortBroadcast();
			String username = intent.getStringExtra("from");
			String msgid = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgid);
			// Group messages are keyed by their group, taken from getTo, so the lookup below
			// matches the group conversation rather than the sender.
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				username = message.getTo();
			}
			// Refresh only the first entry belonging to this conversation; a message of a
			// conversation that is not listed raises the new-message notification.
			for (ChatMsg msg : msgList) {
				if (msg.getConversation().getUserName().equals(username)) {
					msg.setConversation(EMChatManager.getInstance()
							.getConversation(username));
					adapter.notifyDataSetChanged();
					return;
				}
			}
			((BaseActivity) activity).notifyNewMessage(message);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver is not registered; any such exception is
		// swallowed so destruction goes on.
		try {
			if (receiver != null) {
				activity.unregisterReceiver(receiver);
			}
			receiver = null;
		} catch (Exception e) {

		}
	}

	private void checkRequest() {
		// On a parse or network exception, or a null reply, nothing is posted, so the badge keeps
		// whatever it showed before.
		final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					return JsonHelper.instance().checkFriendRequest(
							PreManager.instance().getUserId(
									activity.getApplicationContext()));
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;

			}

			@Override
			protected void onPostExecute(Object result) {
				if (result != null) {
					Message msg = new Message();
					// what 1 is the only case mHandler handles.
					msg.what = 1;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		};
		task.execute(1);

	}

	/**
	 * Keeps only conversations holding at least one message, so the comparator never sees one
	 * without messages, and returns them newest first.
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		List<EMConversation> list = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0) {
				list.add(conversation);
			}
		}
		sortConversationByLastChatTime(list);
		return list;
	}

	// Newest conversation first
	private void sortConversationByLastChatTime(
			List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1,
					final EMConversation con2) {
				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				// Returns 1 when con2 is newer, putting it first; with con1 at time 100 and con2
				// at time 200 the result is 1, so con2 sorts ahead.
				if (con2LastMessage.getMsgTime() == con1LastMessage
						.getMsgTime()) {
					return 0;
				}
				return (con2LastMessage.getMsgTime() > con1LastMessage
						.getMsgTime()) ? 1 : -1;
			}

		});
	}

	@Override
	public void itemLongClick(ChatMsg msg) {
		selectedMsg = msg;
		optionNameTextView.setText(selectedMsg.getNickName());
		// The mark-as-read row appears only when the conversation has unread messages.
		if (msg.getConversation().getUnreadMsgCount() <= 0) {
			optionMarkLayout.setVisibility(View.GONE);
		} else {
			optionMarkLayout.setVisibility(View.VISIBLE);
		}
		optionDialog.show();
	}

	@Override
	public void itemClick(ChatMsg msg) {
		try {
			// The contact names are cached only when the application is a MyApplication; any
			// failure is printed and the chat still opens.
			if (activity.getApplication() instanceof MyApplication) {
				((MyApplication) activity.getApplication()).contactUsernames = EMContactManager
						.getInstance().getContactUserNames();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("huanxinID", msg.getConversation().getUserName());
		intent.putExtra("picture", msg.getPicUrl());
		intent.putExtra("nickName", msg.getNickName());
		startActivity(intent);
	}

	private void getFriendsSleepData(final String my_int_id,
			final String date_of_data) {
		AsyncTask<Void, Void, UserMsg> task = new AsyncTask<Void, Void, UserMsg>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (pb != null && !pb.isShowing()) {
					pb.show();
				}
			}

			@Override
			protected UserMsg doInBackground(Void... params) {
				try {
					return JsonHelper.instance().getFriendsSleepData(activity,
							my_int_id, date_of_data);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(UserMsg result) {
				super.onPostExecute(result);
				if (pb != null && pb.isShowing()) {
					pb.dismiss();
					pb = null;
				}

				if (result != null) {
					// A response of 0 shows the network-failure toast, but the friend list below
					// is still processed.
					if (result.response == 0) {
						Util.toastMessage(activity, "网络连接失败，请稍后再试");
					}
					// msgList is rebuilt only for a non-empty friend list; an empty or missing one
					// leaves it as cleared in onResume.
					if (result.friend_list != null
							&& result.friend_list.size() > 0) {
						msgList.clear();
						// Keep only conversations with users in the friend list
						for (EMConversation emConversation : loadConversationsWithRecentChat()) {
							for (FriendsNearbyInfo friends : result.friend_list) {
								if (emConversation.getUserName().equals(
										friends.int_id)) {
									ChatMsg msg = new ChatMsg();
									msg.setNickName(friends.nickname);
									msg.setPicUrl(friends.profile);
									msg.setConversation(emConversation);
									msgList.add(msg);
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
				}

			}
		};
		task.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_message_mark_layout:
			// Resets unread counts on every row sharing the selected conversation's user name, not
			// just the selected row.
			for (ChatMsg msg : msgList) {
				if (msg.getConversation().getUserName()
						.equals(selectedMsg.getConversation().getUserName())) {
					msg.getConversation().resetUnreadMsgCount();
				}
			}
			adapter.notifyDataSetChanged();
			optionDialog.dismiss();
			break;
		case R.id.dialog_message_delete_layout:
			// Deletes the conversation from the chat SDK, then drops the selected row object from
			// the list.
			EMChatManager.getInstance().deleteConversation(
					selectedMsg.getConversation().getUserName());
			msgList.remove(selectedMsg);
			adapter.notifyDataSetChanged();
			optionDialog.dismiss();
			break;

		case R.id.activity_message_layout:
			// The header opens the friend request screen with the cached list when logged in,
			// otherwise the login screen.
			if (PreManager.instance().getIsLogin(activity)) {
				Intent intent = new Intent(activity,
						FriendRequestActivity.class);
				intent.putExtra("request_list", request_list);
				startActivity(intent);
			} else {
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on whatever thread created the fragment, and reads activity and messageText, so it
	 * depends on the view being created.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				UserMsg userMsg = (UserMsg) msg.obj;
				request_list = userMsg.request_list;

				// The application-wide count mirrors the list size, falling back to 0 when no list
				// came back.
				if (request_list != null) {
					((MyApplication) activity.getApplication()).friendRequestCount = request_list
							.size();
				} else {
					((MyApplication) activity.getApplication()).friendRequestCount = 0;
				}

				if (request_list != null && request_list.size() > 0) {
					messageText.setVisibility(View.VISIBLE);

					int messageCount = request_list.size();
					PreManager.instance().saveMessageCount(
							activity.getApplicationContext(), messageCount);
					// Badge text and background by count: 7 gives "7" on the small background, 42
					// gives "42" on the wide one, and 150 gives "99+" on the wide one.
					if (messageCount < 10) {
						messageText.setText(messageCount + "");
						messageText.setBackgroundResource(R.drawable.set_advices_red9);
					} else if (messageCount < 100) {
						messageText.setText(messageCount + "");
						messageText.setBackgroundResource(R.drawable.set_advices_red99);
					} else {
						messageText.setText("99+");
						messageText.setBackgroundResource(R.drawable.set_advices_red99);
					}
				} else {
					// With no requests the stored count is zeroed and the badge hidden, so a
					// previous count does not linger.
					PreManager.instance().saveMessageCount(
							activity.getApplicationContext(), 0);
					messageText.setVisibility(View.GONE);
				}

				break;
			}
		};
	};

}
