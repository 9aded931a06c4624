/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: the request that
 * shares a message to a chat or to the timeline, and its answer.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}
	}

	public static class Resp extends BaseResp {

		@Override
		public int getType() {
			return 2;
		}
	}
}
