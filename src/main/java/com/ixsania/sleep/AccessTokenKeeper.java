/*
 * Persists an OAuth2 access token's uid, token, refresh token and expiry time into one named
 * SharedPreferences file, and can wipe that file. writeAccessToken and clear open the file by the
 * same PREFERENCES_NAME, so clear removes everything the writer stored.
 */
package com.ixsania.sleep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博的授权信息（Token）。
 */
public class AccessTokenKeeper {

	/**
	 * Both methods must use this name. Changing it leaves tokens saved under the old name unread
	 * and uncleared.
	 */
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	/**
	 * 保存 Token 对象到 SharedPreferences。
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		// The expiry is stored as a long, exactly the value getExpiresTime returns.
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		// commit writes synchronously, so the values are stored by the time the method returns.
		editor.commit();
	}

	/**
	 * 清空 SharedPreferences 中 Token信息。
	 */
	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		Editor editor = pref.edit();
		// Removes every key in the file, not only the four that writeAccessToken puts there.
		editor.clear();
		editor.commit();
	}
}
