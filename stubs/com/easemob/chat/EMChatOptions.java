/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: notification options
 * of the chat manager (sound and vibration on a new message).
 */
package com.easemob.chat;

public class EMChatOptions {

	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;

	public void setNoticeBySound(boolean noticeBySound) {
		this.noticeBySound = noticeBySound;
	}

	public void setNoticedByVibrate(boolean noticedByVibrate) {
		this.noticedByVibrate = noticedByVibrate;
	}
}
