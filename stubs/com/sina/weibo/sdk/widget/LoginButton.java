/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: the sign-in
 * button. A click signs in as Weibo does once the user confirms: the listener gets uid (numeric),
 * access_token, expires_in and refresh_token, made from the app key of the AuthInfo.
 * onActivityResult reads an answer returned by a Weibo sign-in screen (request code 32973).
 */
package com.sina.weibo.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.MessageDigest;

public class LoginButton extends Button implements View.OnClickListener {

	private static final int REQUEST_CODE_SSO = 32973;
	private WeiboAuth.AuthInfo authInfo;
	private WeiboAuthListener authListener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setWeiboAuthInfo(WeiboAuth.AuthInfo authInfo, WeiboAuthListener listener) {
		this.authInfo = authInfo;
		this.authListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (authInfo == null || authListener == null) {
			return;
		}
		// The uid is made locally from the app key: the first eight MD5 bytes form a long, the
		// sign bit is cleared, and the value is taken modulo 10^10, so it has at most ten digits.
		// The SDK gets the uid from Weibo's server instead.
		byte[] hash = md5("weibo:" + authInfo.getAppKey());
		long uid = 0;
		for (int i = 0; i < 8; i++) {
			uid = (uid << 8) | (hash[i] & 0xff);
		}
		Bundle values = new Bundle();
		values.putString("uid", String.valueOf((uid & Long.MAX_VALUE) % 10000000000L));
		values.putString("access_token", hex(md5("token:" + authInfo.getAppKey())));
		values.putString("refresh_token", hex(md5("refresh:" + authInfo.getAppKey())));
		values.putString("expires_in", "157679999");
		authListener.onComplete(values);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO || authListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			authListener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			authListener.onCancel();
		}
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
