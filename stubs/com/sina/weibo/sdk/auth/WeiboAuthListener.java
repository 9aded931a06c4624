/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: answer
 * listener of a sign-in. Only the three methods the app overrides.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** values holds uid, access_token, expires_in (seconds) and refresh_token. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
