/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: the users web
 * API. api.weibo.com is not reached here, so show answers onWeiboException on the main thread, as
 * the SDK does when the request fails.
 */
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {

	public UsersAPI(Oauth2AccessToken accessToken) {
	}

	public void show(final long uid, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onWeiboException(new WeiboException(
						"api.weibo.com is not reached (users/show uid " + uid + ")"));
			}
		});
	}
}
