/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: sign-in; only
 * its AuthInfo (app key, redirect URL and scope of a sign-in) is used.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public static class AuthInfo {

		private final String appKey;
		private final String redirectUrl;
		private final String scope;

		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
			this.appKey = appKey;
			this.redirectUrl = redirectUrl;
			this.scope = scope;
		}

		public String getAppKey() {
			return appKey;
		}

		public String getRedirectUrl() {
			return redirectUrl;
		}

		public String getScope() {
			return scope;
		}
	}
}
