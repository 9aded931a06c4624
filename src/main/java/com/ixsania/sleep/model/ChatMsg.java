package com.ixsania.sleep.model;

import com.easemob.chat.EMConversation;

/**
 * 消息列表的一项：会话及对方的昵称和头像地址。
 */
public class ChatMsg {
	private EMConversation conversation;
	private String nickName;
	private String picUrl;

	public EMConversation getConversation() {
		return conversation;
	}

	public void setConversation(EMConversation conversation) {
		this.conversation = conversation;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
}
