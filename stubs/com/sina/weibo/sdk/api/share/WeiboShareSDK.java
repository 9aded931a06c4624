/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served. The share API
 * it makes answers as on a device without the Weibo client (isWeiboAppSupportAPI false,
 * getWeiboAppSupportAPI -1). sendRequest keeps the request in sentRequests (for a run to read) and
 * answers as Weibo does once the user confirms the share: the calling activity is started again
 * (FLAG_ACTIVITY_SINGLE_TOP, so it gets onNewIntent) with the answer in its extras, and
 * handleWeiboResponse reads that answer (errCode 0) and hands it to the app's handler.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareSDK {

	/** Every request handed to sendRequest, in order. */
	public static final List<BaseRequest> sentRequests = Collections.synchronizedList(new ArrayList<BaseRequest>());

	private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	private static final String EXTRA_ERRSTR = "_weibo_resp_errstr";

	/**
	 * The appKey is ignored in this stub, unlike the Weibo SDK, which keeps it for registering the
	 * app with the Weibo client.
	 */
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new StandInAPI(context);
	}

	private static class StandInAPI implements IWeiboShareAPI {

		private final Context context;

		StandInAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
			response.errMsg = intent.getStringExtra(EXTRA_ERRSTR);
			handler.onResponse(response);
			return true;
		}

		@Override
		public boolean isWeiboAppSupportAPI() {
			return false;
		}

		@Override
		public int getWeiboAppSupportAPI() {
			return -1;
		}

		@Override
		public boolean sendRequest(BaseRequest request) {
			sentRequests.add(request);
			if (!(context instanceof Activity)) {
				return false;
			}
			Intent answer = new Intent(context, context.getClass());
			answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			answer.putExtra(EXTRA_ERRCODE, 0);
			context.startActivity(answer);
			return true;
		}
	}
}
