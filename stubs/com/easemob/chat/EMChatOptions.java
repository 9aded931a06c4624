/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: notification options
 * of the chat manager (sound and vibration on a new message). The stand-in makes no notification
 * of its own, so the options are not kept.
 */
package com.easemob.chat;

public class EMChatOptions {

	public void setNoticeBySound(boolean noticeBySound) {
	}

	public void setNoticedByVibrate(boolean noticedByVibrate) {
	}
}
