/*
 * Stand-in for the QQ connect SDK (com.tencent.connect), which is not served: the signed-in
 * session (access token, open id).
 */
package com.tencent.connect.auth;

public class QQToken {

	private final String accessToken;
	private final String openId;

	/**
	 * This stub takes the token and open id at construction and has no setters, unlike the QQ
	 * SDK's QQToken, which is built from the app id.
	 */
	public QQToken(String accessToken, String openId) {
		this.accessToken = accessToken;
		this.openId = openId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getOpenId() {
		return openId;
	}
}
