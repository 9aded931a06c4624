/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: the text content of
 * a message.
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
