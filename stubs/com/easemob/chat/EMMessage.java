/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: one chat message.
 * A message is made with createSendMessage, given a body and a receipt (the user it goes to), and
 * handed to EMChatManager.sendMessage.
 */
package com.easemob.chat;

import java.util.concurrent.atomic.AtomicLong;

public class EMMessage {

	public enum Type {
		/**
		 * Only text here; the library's Type also covers image, voice, video, location, file and
		 * command messages.
		 */
		TXT
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public enum Direct {
		SEND, RECEIVE
	}

	private static final AtomicLong SEQ = new AtomicLong();

	/** Set when the receiver has read the message. */
	public boolean isAcked;
	/** Set when the message has reached the receiver. */
	public boolean isDelivered;
	/** SEND in the sender's conversation, RECEIVE in the receiver's. */
	public Direct direct;

	private String msgId;
	private String from;
	private String to;
	private long msgTime;
	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private MessageBody body;

	private EMMessage(Type type, Direct direct) {
		this.type = type;
		this.direct = direct;
	}

	/** A new outgoing message from the logged-in user, stamped with a fresh id and the time now. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type, Direct.SEND);
		message.msgTime = System.currentTimeMillis();
		message.msgId = message.msgTime + "-" + SEQ.incrementAndGet();
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	/** The receiver's copy of a sent message: same id, time, sender and body. */
	EMMessage copyForReceiver() {
		EMMessage copy = new EMMessage(type, Direct.RECEIVE);
		copy.msgId = msgId;
		copy.from = from;
		copy.to = to;
		copy.msgTime = msgTime;
		copy.chatType = chatType;
		copy.body = body;
		return copy;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	/** The user the message goes to. */
	public void setReceipt(String username) {
		this.to = username;
	}

	void setFrom(String from) {
		this.from = from;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public MessageBody getBody() {
		return body;
	}
}
