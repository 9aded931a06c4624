/*
 * Stand-in for the QQ connect SDK (com.tencent.connect), which is not served: the user-info call.
 * Its web API (graph.qq.com) is not reached here, so the listener gets onError on the main thread,
 * as the SDK answers when the request fails.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(new UiError(-2, "graph.qq.com is not reached",
						"user info of " + token.getOpenId()));
			}
		});
	}
}
