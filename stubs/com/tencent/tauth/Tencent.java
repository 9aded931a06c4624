/*
 * Stand-in for the QQ connect SDK (com.tencent.tauth), which is not served. Sign-in answers the
 * listener (on the main thread) with a token and open id made from the app id it was created
 * with, as QQ does once the user confirms. shareToQQ / shareToQzone keep the params they were
 * handed in sharedParams (a copy, with "target" = "qq" or "qzone") for a run to read, and answer
 * the listener with {"ret":0}, as QQ does once the user confirms the share.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tencent {

	/** Every share handed to this stand-in, in order. */
	public static final List<Bundle> sharedParams = Collections.synchronizedList(new ArrayList<Bundle>());

	private static final long EXPIRES_IN = 7776000L;
	private final String appId;
	private String accessToken;
	private String openId;
	private long expiresTime;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null
				&& System.currentTimeMillis() < expiresTime;
	}

	public void setAccessToken(String token, String expiresInSecs) {
		accessToken = token;
		expiresTime = System.currentTimeMillis() + Long.parseLong(expiresInSecs) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public QQToken getQQToken() {
		return new QQToken(accessToken, openId);
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			String token = digest("token:" + appId);
			String id = digest("openid:" + appId);
			response.put("ret", 0);
			response.put("openid", id);
			response.put("access_token", token);
			response.put("expires_in", EXPIRES_IN);
			setAccessToken(token, String.valueOf(EXPIRES_IN));
			setOpenId(id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer(listener, response);
		return 0;
	}

	public void logout(Context context) {
		accessToken = null;
		openId = null;
		expiresTime = 0;
	}

	/**
	 * Reads a QQ sign-in result ("key_response", a JSON string) from a result intent. The
	 * stand-in answers sign-in directly, so no such intent comes from it.
	 */
	public static boolean handleResultData(Intent data, IUiListener listener) {
		if (data == null || data.getStringExtra("key_response") == null) {
			return false;
		}
		try {
			listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
		} catch (JSONException e) {
			listener.onError(new UiError());
		}
		return true;
	}

	/** No QQ screen is ever started by the stand-in, so no activity result is its own. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share("qq", params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("qzone", params, listener);
	}

	private void share(String target, Bundle params, IUiListener listener) {
		Bundle kept = new Bundle(params);
		kept.putString("target", target);
		sharedParams.add(kept);
		JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer(listener, response);
	}

	private static void answer(final IUiListener listener, final JSONObject response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	/** Upper-case hex MD5 of text. */
	private static String digest(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
