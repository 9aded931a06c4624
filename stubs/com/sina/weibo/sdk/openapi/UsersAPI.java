/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: the users web
 * API. Its web API (api.weibo.com) is not reached here. For a signed-in session (a valid token, as
 * the LoginButton stand-in's sign-in leaves it) show answers, on the main thread, with the user of
 * that uid as Weibo answers it: id, idstr and a screen name made from the uid (no picture). Without
 * a session it answers onWeiboException, as the SDK does when the request fails.
 */
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	private final Oauth2AccessToken accessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void show(final long uid, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (accessToken == null || !accessToken.isSessionValid()) {
					listener.onWeiboException(new WeiboException("users/show uid " + uid + ": no signed-in session"));
					return;
				}
				JSONObject user = new JSONObject();
				try {
					user.put("id", uid);
					user.put("idstr", String.valueOf(uid));
					user.put("screen_name", "Weibo" + uid);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(user.toString());
			}
		});
	}
}
