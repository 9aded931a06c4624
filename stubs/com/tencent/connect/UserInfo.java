/*
 * Stand-in for the QQ connect SDK (com.tencent.connect), which is not served: the user-info call.
 * Its web API (graph.qq.com) is not reached here. For a signed-in session (token and open id set,
 * as the Tencent stand-in's sign-in leaves them) the listener gets, on the main thread, the profile
 * of that account as QQ answers it: ret 0 and a nickname made from the open id (no picture). Without
 * a session it gets onError, as the SDK answers when the request fails.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token.getAccessToken() == null || token.getOpenId() == null) {
					listener.onError(new UiError());
					return;
				}
				JSONObject profile = new JSONObject();
				try {
					profile.put("ret", 0);
					profile.put("nickname", "QQ" + token.getOpenId().substring(0, 6));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(profile);
			}
		});
	}
}
