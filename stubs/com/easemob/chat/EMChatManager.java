/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served; its chat server cannot
 * be reached. This one keeps the chat in process: a static in-memory "server" holds every user's
 * conversations, keyed by user name. Login takes any user id; a sent message goes into the
 * sender's conversation with the receiver and, as a received copy, into the receiver's
 * conversation with the sender, so logging in as B shows what A sent to B. When the copy is for
 * the logged-in user, the new-message broadcast (extras "msgid", "from") is sent as an ordered
 * broadcast, as the app's receivers abort it.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EMChatManager {

	private static final EMChatManager INSTANCE = new EMChatManager();
	/** The chat "server": user name to that user's conversations, keyed by the other user. */
	private static final Map<String, Hashtable<String, EMConversation>> SERVER =
			new HashMap<String, Hashtable<String, EMConversation>>();

	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private final EMChatOptions chatOptions = new EMChatOptions();
	private volatile String currentUser;

	private EMChatManager() {
	}

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg";
	}

	public void addConnectionListener(EMConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	/**
	 * Any non-empty user id logs in; the password is not checked. The callback runs on the
	 * calling thread.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (username == null || username.length() == 0) {
			callback.onError(-1, "用户名不能为空");
			return;
		}
		currentUser = username;
		List<EMConnectionListener> listeners;
		synchronized (connectionListeners) {
			listeners = new ArrayList<EMConnectionListener>(connectionListeners);
		}
		for (EMConnectionListener listener : listeners) {
			listener.onConnected();
		}
		callback.onSuccess();
	}

	public void logout() {
		currentUser = null;
	}

	/** The logged-in user, or null. */
	public String getCurrentUser() {
		return currentUser;
	}

	/** The conversations are kept in memory, so they are already loaded. */
	public void loadAllConversations() {
	}

	/** The logged-in user's conversations (none when nobody is logged in). */
	public Hashtable<String, EMConversation> getAllConversations() {
		String user = currentUser;
		if (user == null) {
			return new Hashtable<String, EMConversation>();
		}
		return conversationsOf(user);
	}

	/** The logged-in user's conversation with username, made empty when there is none yet. */
	public EMConversation getConversation(String username) {
		return conversationOf(getAllConversations(), username);
	}

	public boolean deleteConversation(String username) {
		return getAllConversations().remove(username) != null;
	}

	/** A message of the logged-in user's conversations, by id. */
	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : getAllConversations().values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/** Total of unread messages over the logged-in user's conversations. */
	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	/**
	 * Sends a message made by EMMessage.createSendMessage to the user set with setReceipt. It is
	 * kept in the sender's conversation (once, even if the caller already added it there) and
	 * delivered to the receiver's; the callback runs on the calling thread.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		// Everything here runs synchronously, so the callback reports success before sendMessage
		// returns; the library sends over the network and calls back later from another thread.
		if (message.getFrom() == null) {
			message.setFrom(currentUser);
		}
		String from = message.getFrom();
		String to = message.getTo();
		if (from == null || to == null) {
			if (callback != null) {
				callback.onError(-1, from == null ? "未登录" : "没有接收者");
			}
			return;
		}
		EMMessage copy = message.copyForReceiver();
		synchronized (SERVER) {
			conversationOf(conversationsOf(from), to).addMessage(message);
			conversationOf(conversationsOf(to), from).addMessage(copy);
		}
		// Delivery is marked at once here; the library sets it only when the server reports the
		// delivery.
		message.isDelivered = true;
		if (to.equals(currentUser)) {
			Context context = EMChat.getInstance().getContext();
			if (context != null) {
				Intent intent = new Intent(getNewMessageBroadcastAction());
				intent.setPackage(context.getPackageName());
				intent.putExtra("msgid", copy.getMsgId());
				intent.putExtra("from", from);
				context.sendOrderedBroadcast(intent, null);
			}
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	private static Hashtable<String, EMConversation> conversationsOf(String user) {
		synchronized (SERVER) {
			Hashtable<String, EMConversation> conversations = SERVER.get(user);
			if (conversations == null) {
				conversations = new Hashtable<String, EMConversation>();
				SERVER.put(user, conversations);
			}
			return conversations;
		}
	}

	private static EMConversation conversationOf(Hashtable<String, EMConversation> conversations,
			String username) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				conversations.put(username, conversation);
			}
			return conversation;
		}
	}
}
