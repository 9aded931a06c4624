package com.ixsania.sleep.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.utils.ImageLoaderUtils;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 与好友聊天：显示与该好友的全部消息，发送文字消息，进入和收到新消息时标为已读
 */
public class ChatActivity extends BaseActivity {

	// 与上一条消息相隔超过 5 分钟时显示时间
	private static final long TIME_GAP = 5 * 60 * 1000;

	private String huanxinID, picture, nickName;
	private EMConversation conversation;
	private ListView list;
	private EditText et_sendmessage;
	private MessageAdapter adapter;
	private NewMessageReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		huanxinID = getIntent().getStringExtra("huanxinID");
		picture = getIntent().getStringExtra("picture");
		nickName = getIntent().getStringExtra("nickName");

		((TextView) findViewById(R.id.name)).setText(nickName);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		list = (ListView) findViewById(R.id.list);

		conversation = EMChatManager.getInstance().getConversation(huanxinID);
		conversation.resetUnreadMsgCount();
		adapter = new MessageAdapter();
		list.setAdapter(adapter);
		list.setSelection(adapter.getCount() - 1);

		// 优先于主界面接收新消息，本会话的消息在这里处理
		msgReceiver = new NewMessageReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
				.getNewMessageBroadcastAction());
		intentFilter.setPriority(5);
		registerReceiver(msgReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		conversation.resetUnreadMsgCount();
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReceiver);
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		list.setSelection(adapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_send:
			String content = et_sendmessage.getText().toString();
			if (TextUtils.isEmpty(content.trim())) {
				break;
			}
			sendText(content);
			break;
		default:
			break;
		}
	}

	private void sendText(String content) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		message.setReceipt(huanxinID);
		et_sendmessage.setText("");
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastManager.getInstance(ChatActivity.this).show("发送失败");
						refresh();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	/**
	 * 新消息：来自当前好友的消息直接显示并标为已读，其它消息交给主界面
	 */
	private class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			if (huanxinID != null && huanxinID.equals(from)) {
				conversation.resetUnreadMsgCount();
				refresh();
				abortBroadcast();
			}
		}
	}

	private class MessageAdapter extends BaseAdapter {

		private static final int TYPE_RECEIVED = 0;
		private static final int TYPE_SENT = 1;
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		private List<EMMessage> messages() {
			return conversation.getAllMessages();
		}

		@Override
		public int getCount() {
			return messages().size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).direct == EMMessage.Direct.RECEIVE ? TYPE_RECEIVED : TYPE_SENT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage message = getItem(position);
			boolean received = getItemViewType(position) == TYPE_RECEIVED;
			if (convertView == null) {
				convertView = View.inflate(ChatActivity.this,
						received ? R.layout.row_received_message : R.layout.row_sent_message, null);
			}
			TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			ImageView iv_userhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			TextView tv_chatcontent = (TextView) convertView.findViewById(R.id.tv_chatcontent);

			long time = message.getMsgTime();
			if (position == 0 || time - getItem(position - 1).getMsgTime() > TIME_GAP) {
				timestamp.setVisibility(View.VISIBLE);
				boolean today = dateFormat.format(new Date(time)).substring(0, 10)
						.equals(dateFormat.format(new Date()).substring(0, 10));
				timestamp.setText(today ? timeFormat.format(new Date(time)) : dateFormat.format(new Date(time)));
			} else {
				timestamp.setVisibility(View.GONE);
			}

			if (message.getBody() instanceof TextMessageBody) {
				tv_chatcontent.setText(((TextMessageBody) message.getBody()).getMessage());
			} else {
				tv_chatcontent.setText("");
			}

			if (received) {
				ImageLoaderUtils.getInstance().displayImage(picture, iv_userhead,
						ImageLoaderUtils.getOpthion());
			} else {
				ImageLoaderUtils.getInstance().displayImage(
						PreManager.instance().getUserProfileUrl(ChatActivity.this),
						PreManager.instance().getUserProfileKey(ChatActivity.this), iv_userhead,
						ImageLoaderUtils.getOpthion());
			}
			return convertView;
		}
	}
}
