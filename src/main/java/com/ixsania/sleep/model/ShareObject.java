package com.ixsania.sleep.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享内容：平台（"weibo"、"qq"、"weixin"）和分享的文字。
 * 网页通过JS传入的JSON形如 {"platform":"qq","message":"..."}。
 */
public class ShareObject {
	private String platform;
	private String message;

	public ShareObject(String platform, String message) {
		this.platform = platform;
		this.message = message;
	}

	public ShareObject(JSONObject jo) throws JSONException {
		this.platform = jo.getString("platform");
		this.message = jo.getString("message");
	}

	public String getPlatform() {
		return platform;
	}

	public String getMesseage() {
		return message;
	}
}
