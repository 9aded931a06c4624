/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: the messages one user
 * has exchanged with another, oldest first, with the count of received messages not yet read.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String username;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unreadMsgCount;

	public EMConversation(String username) {
		this.username = username;
	}

	/** The other user of the conversation. */
	public String getUserName() {
		return username;
	}

	/**
	 * Adds a message unless one with the same id is already here. A received message counts as
	 * unread until resetUnreadMsgCount.
	 */
	public synchronized void addMessage(EMMessage message) {
		if (getMessage(message.getMsgId()) != null) {
			return;
		}
		messages.add(message);
		if (message.direct == EMMessage.Direct.RECEIVE) {
			unreadMsgCount++;
		}
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMMessage message : messages) {
			if (message.getMsgId().equals(msgId)) {
				return message;
			}
		}
		return null;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	/** Marks every message of the conversation read. */
	public synchronized void resetUnreadMsgCount() {
		unreadMsgCount = 0;
	}
}
