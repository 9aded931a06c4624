/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: receivers of
 * what Weibo sends back. Only Response, which the app implements.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse response);
	}
}
