/*
 * Binds a list of ChatMsg rows, each wrapping a chat conversation, to list item views showing an
 * avatar, a nickname, a text digest of the conversation's last message, its time and an unread
 * badge. getView reuses rows through a ViewHolder kept in the view tag. On each bind it
 * re-attaches click and long-click handlers that pass the row's ChatMsg to the ItemClickListener.
 * replaceAll swaps the backing list and triggers a redraw.
 */
package com.ixsania.sleep.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ixsania.sleep.CircleImageView;
import com.ixsania.sleep.R;
import com.ixsania.sleep.model.ChatMsg;
import com.ixsania.sleep.model.ItemClickListener;
import com.ixsania.sleep.utils.ImageLoaderUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	private ItemClickListener listener;
	private List<ChatMsg> list=new ArrayList<ChatMsg>();
	
	/**
	 * Both formats are shared across rows; a dateFormat day string matches the first ten
	 * characters of a timeFormat string, and getView relies on that.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public MessageListAdapter(List<ChatMsg> msgList,ItemClickListener listener){
		this.list=msgList;
		this.listener=listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The previously held list object is emptied, not just dropped, so any other holder of that
	 * list sees it empty; the same list passed again is kept as it is.
	 */
	public void replaceAll(List<ChatMsg> list) {
		if (this.list != list)
			this.list.clear();
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.adapter_message, null);
			holder = new ViewHolder();
			holder.picImg = (CircleImageView) convertView
					.findViewById(R.id.adapter_message_pic);
			holder.nameTextView = (TextView) convertView		//联系人姓名
					.findViewById(R.id.adapter_message_name);
			holder.contentTextView = (TextView) convertView // 最后内容
					.findViewById(R.id.adapter_message_content);
			holder.timeTextView = (TextView) convertView   //时间
					.findViewById(R.id.adapter_message_time);
			holder.noreadButton = (Button) convertView   //未读消息条数
					.findViewById(R.id.adapter_notread_counts);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// 行数据对象
		final ChatMsg msg = list.get(position);
		//设置未读消息条数
		int unreadCount=msg.getConversation().getUnreadMsgCount();
		// Badge rules: zero or below hides it; 1 to 9 shows the number on the small red
		// background; 10 to 99 shows the number on the wide one; 100 or more is capped, e.g. 150
		// shows "99+".
		if (unreadCount<=0) {
			holder.noreadButton.setVisibility(View.GONE);
		}else{
			holder.noreadButton.setVisibility(View.VISIBLE);
			if (unreadCount<10&&unreadCount>0) {
			
				holder.noreadButton.setText(unreadCount+"");
				holder.noreadButton.setBackgroundResource(R.drawable.set_advices_red9);
			
			}else if(unreadCount<100&&unreadCount>=10){

				holder.noreadButton.setText(unreadCount+"");
				holder.noreadButton.setBackgroundResource(R.drawable.set_advices_red99);

			}else if (unreadCount>=100) {
				
				holder.noreadButton.setText("99+");
				holder.noreadButton.setBackgroundResource(R.drawable.set_advices_red99);
			}
		
		}
		
		//设置联系人头像
		ImageLoaderUtils.getInstance().displayImage(msg.getPicUrl(), holder.picImg,ImageLoaderUtils.getOpthion());
		//设置联系人姓名
		holder.nameTextView.setText(msg.getNickName());
		// A last message that is not text yields an empty digest (see getMessageDigest).
		holder.contentTextView
				.setText(getMessageDigest(msg.getConversation().getLastMessage()));
		//获取时间比较 
		String currentDateString = dateFormat.format(new Date());
		// The last message's timestamp in milliseconds is formatted as yyyy-MM-dd HH:mm:ss, so its
		// first ten characters are the day.
		String msgtime = timeFormat.format(new Date(msg.getConversation().getLastMessage().getMsgTime()));
		// On the same calendar day as now only HH:mm is shown (characters 11 to 15); on any other
		// day the full yyyy-MM-dd is shown.
		if (currentDateString.equals(msgtime.substring(0, 10))) {
			holder.timeTextView.setText(msgtime.substring(11, 16));
		}else{
			holder.timeTextView.setText(msgtime.substring(0, 10));
		}
			
		// Handlers are set again on every bind so a recycled row reports the message now at this
		// position, not the one it was created for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				listener.itemClick(msg);
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				listener.itemLongClick(msg);
				// Returning true consumes the long press, so no click fires after it.
				return true;
			}
		});

		return convertView;
	}

	/**
	 * Caches the child views of one inflated row so rebinding skips findViewById.
	 */
	private class ViewHolder {
		private CircleImageView picImg;
		private TextView nameTextView;
		private TextView contentTextView;
		private TextView timeTextView;
		private Button noreadButton;
		private View v_message_divider;
	}

	/**
	 * Only TXT messages produce text, which is the body's message string; every other type logs to
	 * stderr and returns the empty string.
	 */
	private String getMessageDigest(EMMessage message) {
		String digest = "";
		switch (message.getType()) {
		case TXT: // 文本消息
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			break;
		default:
			System.err.println("error, unknow type");
			break;
		}
		return digest;
	}
}
