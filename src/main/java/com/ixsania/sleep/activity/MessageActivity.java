/*
 * Shows the user's chat conversations that belong to friends, plus a badge with the count of
 * pending friend requests. On each resume two background tasks run. One fetches friend requests
 * and hands the result to mHandler, which updates the badge, the application's request count and
 * the saved message count. The other fetches friend data and joins it with the chat SDK's
 * conversations, newest first, into msgList for the adapter. A long press stores selectedMsg and
 * opens a dialog whose mark-read and delete actions use that entry, while a receiver registered in
 * onCreate and removed in onDestroy refreshes a listed conversation when a new message arrives.
 */
package com.ixsania.sleep.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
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
 * Passes itself to MessageListAdapter as the row listener, so taps and long presses on list rows
 * arrive in itemClick and itemLongClick.
 */
public class MessageActivity extends BaseActivity implements
		ItemClickListener {
	private TextView titleText, optionNameTextView;
	private ListView messageListView;
	private List<ChatMsg> msgList = new ArrayList<ChatMsg>();
	private MessageListAdapter adapter;
	private RelativeLayout messageLayout;
	private Button messageText;
	/**
	 * Holds the pending friend requests from the latest check; it is null until the first check
	 * succeeds and is passed as is to FriendRequestActivity.
	 */
	private ArrayList<FriendsNearbyInfo> request_list;
	/**
	 * Holds the row chosen by the last long press; the dialog's mark and delete actions read it,
	 * so itemLongClick sets it before showing the dialog.
	 */
	private ChatMsg selectedMsg;
	private MyDialog optionDialog;
	private LinearLayout optionMarkLayout, optionDeleteLayout;
	/**
	 * The friend-data task sets this to null after dismissing it, so later loads in the same
	 * activity instance show no progress dialog.
	 */
	private ProgressUtils pb = null;
	private NewMessageBroadcastReceiver receiver;
	private static final int REQUEST_CODE = 1;
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		initView();
		initReceiver();
	}

	private void initView() {
		titleText = (TextView) findViewById(R.id.conshare_title);
		titleText.setText(getResources()
				.getString(R.string.activity_message_title));
		messageLayout = (RelativeLayout) findViewById(R.id.activity_message_layout);
		messageLayout.setOnClickListener(this);
		messageText = (Button) findViewById(R.id.message_friend_counttext);
		adapter = new MessageListAdapter(msgList, this);
		messageListView = (ListView) findViewById(R.id.message_listview);
		messageListView.setAdapter(adapter);
		optionDialog = new MyDialog(this, 0, 0, R.layout.dialog_message,
				R.anim.settime_bottom_in, Gravity.CENTER, 0.96f, 0.0f);
		optionNameTextView = (TextView) optionDialog.view
				.findViewById(R.id.dialog_message_name);
		optionMarkLayout = (LinearLayout) optionDialog.view
				.findViewById(R.id.dialog_message_mark_layout);
		optionDeleteLayout = (LinearLayout) optionDialog.view
				.findViewById(R.id.dialog_message_delete_layout);
		optionMarkLayout.setOnClickListener(this);
		optionDeleteLayout.setOnClickListener(this);
		pb = new ProgressUtils(this);
		pb.setCanceledOnTouchOutside(false);// 点击外部时dialog不消失
		pb.setMessage("正在加载...");
	}

	private void initReceiver() {
		receiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		// 设置广播的优先级，收到后在onReceive中中断广播
		intentFilter.setPriority(4);
		// The priority lets this receiver get the ordered broadcast before lower-priority
		// receivers, which matters because onReceive aborts it.
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both loads run on every resume, so the badge and list are rebuilt after returning from
		// chat or request screens; if the record date fails to parse, only the friend list load is
		// skipped.
		checkRequest();
		try {
			getFriendsSleepData(PreManager.instance().getUserId(
					getApplicationContext()),
					DataUtils.getRecordDate(new Date()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (receiver != null) {
				// 注销广播
				unregisterReceiver(receiver);
			}
			// Clearing the field means a second call to onDestroy would not try to unregister
			// again; any exception from unregistering is ignored.
			receiver = null;
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_message_layout: {
			Intent intent = new Intent(this, FriendRequestActivity.class);
			intent.putExtra("request_list", request_list);
			startActivity(intent);
		}
			break;
		case R.id.dialog_message_mark_layout: {
			// Every entry whose conversation has the selected user name is reset, not only the
			// selected row.
			for (ChatMsg msg : msgList) {
				if (msg.getConversation().getUserName()
						.equals(selectedMsg.getConversation().getUserName())) {
					msg.getConversation().resetUnreadMsgCount();
				}
			}
			adapter.notifyDataSetChanged();
			optionDialog.dismiss();
		}
			break;
		case R.id.dialog_message_delete_layout: {
			// The conversation is removed from the chat SDK by user name first, then only the
			// selected row is dropped from the list.
			EMChatManager.getInstance().deleteConversation(
					selectedMsg.getConversation().getUserName());
			msgList.remove(selectedMsg);
			adapter.notifyDataSetChanged();
			optionDialog.dismiss();
		}
			break;
		}
	}

	private void checkRequest() {
		// Runs the friend-request check off the main thread and forwards any non-null result to
		// mHandler as message 1.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					return JsonHelper.instance().checkFriendRequest(
							PreManager.instance().getUserId(
									getApplicationContext()));
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Any network or parse failure returns null, so the handler is not called and the
				// badge keeps its previous state.
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result != null) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			}
		};
		task.execute(1);
	}

	/**
	 * Runs on the main thread and is the only place that writes request_list, the application's
	 * friendRequestCount and the saved message count.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				UserMsg userMsg = (UserMsg) msg.obj;
				request_list = userMsg.request_list;
				if (request_list != null) {
					MyApplication myApp = (MyApplication) getApplication();
					myApp.friendRequestCount = request_list.size();
				} else {
					MyApplication myApp = (MyApplication) getApplication();
					myApp.friendRequestCount = 0;
				}
				if (request_list != null && request_list.size() > 0) {
					messageText.setVisibility(View.VISIBLE);
					int count = request_list.size();
					PreManager.instance().saveMessageCount(
							getApplicationContext(), count);
					// Chooses the badge text and background by count: for example 5 shows "5" on
					// set_advices_red9, 42 shows "42" on set_advices_red99, and 150 shows "99+" on
					// set_advices_red99.
					if (count < 10) {
						messageText.setText(count + "");
						messageText
								.setBackgroundResource(R.drawable.set_advices_red9);
					} else if (count < 100) {
						messageText.setText(count + "");
						messageText
								.setBackgroundResource(R.drawable.set_advices_red99);
					} else {
						messageText.setText("99+");
						messageText
								.setBackgroundResource(R.drawable.set_advices_red99);
					}
				} else {
					PreManager
							.instance()
							.saveMessageCount(getApplicationContext(),
									0);
					messageText.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	/**
	 * 获取会话列表
	 * 
	 * @return 按最后一条消息时间排序的会话列表
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话，包括离线消息
		Hashtable<String, EMConversation> conversations = EMChatManager
				.getInstance().getAllConversations();
		// Collects conversations from all values of the SDK's table, then keeps only those that
		// have messages.
		List<EMConversation> sortList = new ArrayList<EMConversation>();
		/**
		 * 过滤掉messages size为0的conversation
		 */
		for (EMConversation conversation : conversations.values()) {
			// The comparator reads each conversation's last message, so only conversations with at
			// least one message are passed to the sort.
			if (conversation.getAllMessages().size() != 0)
				sortList.add(conversation);
		}
		// 排序
		sortConversationByLastChatTime(sortList);
		return sortList;
	}

	/**
	 * 根据最后一条消息的时间排序
	 * 
	 * @param conversationList
	 */
	private void sortConversationByLastChatTime(
			List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1,
					final EMConversation con2) {
				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				// Sorts newest first: with con1 at time 100 and con2 at time 200, the method
				// returns 1, so con1 goes after con2; equal times keep their relative order
				// because Collections.sort is stable.
				if (con2LastMessage.getMsgTime() == con1LastMessage
						.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage
						.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}

	@Override
	public void itemLongClick(ChatMsg msg) {
		selectedMsg = msg;
		optionNameTextView.setText(selectedMsg.getNickName());
		// The mark-as-read option is shown only when the conversation has unread messages.
		if (msg.getConversation().getUnreadMsgCount() <= 0) {
			optionMarkLayout.setVisibility(View.GONE);
		} else {
			optionMarkLayout.setVisibility(View.VISIBLE);
		}
		optionDialog.show();
	}

	@Override
	public void itemClick(ChatMsg msg) {
		// Refreshes the contact usernames held by the application before opening chat; on
		// EaseMobException the old value stays and the chat still opens.
		try {
            /** 获取好友列表 */
            ((MyApplication) getApplication()).contactUsernames = EMContactManager
                    .getInstance().getContactUserNames();
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
		// 进入聊天页面
		Intent intent = new Intent(this, ChatActivity.class);
		// The conversation user name is sent as the chat partner's ID, together with the avatar
		// and nickname taken from the matched friend data.
		intent.putExtra("huanxinID", msg.getConversation()
				.getUserName());
		intent.putExtra("picture", msg.getPicUrl());
		intent.putExtra("nickName", msg.getNickName());
		startActivity(intent);
	}

	/**
	 * 获取好友数据，并与本地会话匹配生成消息列表
	 * 
	 * @param my_int_id
	 * @param date_of_data
	 */
	private void getFriendsSleepData(final String my_int_id,
			final String date_of_data) {
		// Shows the progress dialog, loads friend data for the given user and date in the
		// background, then rebuilds msgList on the main thread.
		AsyncTask<Void, Void, UserMsg> task = new AsyncTask<Void, Void, UserMsg>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (null != pb) {
					if (!pb.isShowing()) {
						pb.show();
					}
				}
			}

			@Override
			protected UserMsg doInBackground(Void... params) {
				UserMsg user = null;
				try {
					user = JsonHelper.instance().getFriendsSleepData(
							MessageActivity.this, my_int_id, date_of_data);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return user;
			}

			@Override
			protected void onPostExecute(UserMsg result) {
				super.onPostExecute(result);
				// The dialog is dismissed before any result check, so it closes on failure too.
				if (null != pb) {
					if (pb.isShowing()) {
						pb.dismiss();
						pb = null;
					}
				}
				if (result != null) {
					// A response of 0 shows a toast, but a friend list in the same result is still
					// processed.
					if (result.response == 0) {// fail
						Util.toastMessage(MessageActivity.this, "网络连接失败，请稍后再试");
					}
					// The list is replaced only when the friend list is non-empty; a null or empty
					// list leaves the previous rows in place.
					if (result.friend_list != null
							&& result.friend_list.size() > 0) {
						msgList.clear();
						List<EMConversation> conversationList = loadConversationsWithRecentChat();
						// For each conversation in newest-first order, it adds one row for each
						// friend whose int_id equals the conversation user name, so conversations
						// with no matching friend are not shown.
						for (EMConversation emConversation : conversationList) {
							for (FriendsNearbyInfo friends : result.friend_list) {
								if(emConversation.getUserName().equals(friends.int_id)){
								ChatMsg msg = new ChatMsg();
								msg.setNickName(friends.nickname);
								msg.setPicUrl(friends.profile);
								msg.setConversation(emConversation);
								msgList.add(msg);
							}
						}
					}
						adapter.notifyDataSetChanged();
						return;
					}
				} else {
					return;
				}
			}
		};
		task.execute();
	}

	public void back(View view) {
		finish();
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborting the ordered broadcast stops receivers with lower priority from also
			// handling this message while the activity is registered.
			abortBroadcast();
			// 发消息人的username
			String from = intent.getStringExtra("from");
			// 消息id
			String msgid = intent.getStringExtra("msgid");
			// 获取此条消息
			EMMessage message = EMChatManager.getInstance()
					.getMessage(msgid);
			// 判断是否是群聊
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				// For group chat the message's recipient, not its sender, is used as the
				// conversation user name.
				from = message.getTo();
			}
			String username = from;
			// 刷新对应会话在列表中的内容
			// Only the first entry for this conversation is refreshed. Conversations that are
			// not already in the list are not added here; their message raises the new-message
			// notification.
			for (ChatMsg msg : msgList) {
				if (msg.getConversation().getUserName()
						.equals(username)) {
					msg.setConversation(EMChatManager.getInstance()
							.getConversation(username));
					adapter.notifyDataSetChanged();
					return;
				}
			}
			// When no listed row matches, the message is passed to notifyNewMessage.
			notifyNewMessage(message);
		}
	}
}
