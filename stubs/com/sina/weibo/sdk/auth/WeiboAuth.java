/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: sign-in; only
 * its AuthInfo (the app key of a sign-in) is used.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public static class AuthInfo {

		private final String appKey;

		/**
		 * Only the app key is kept here. Context, redirectUrl and scope are ignored, unlike the
		 * SDK, which keeps them.
		 */
		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
			this.appKey = appKey;
		}

		public String getAppKey() {
			return appKey;
		}
	}
}
