/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served. The API it makes
 * answers as a phone with WeChat whose user confirms: isWXAppInstalled is true, and sendReq keeps
 * the request in sentRequests (for a run to read) and answers, on the main thread, the handler the
 * app handed to handleIntent: a sign-in with a SendAuth.Resp carrying a code made from the request
 * (scope and state), a share with a SendMessageToWX.Resp, both errCode 0. handleIntent also reads
 * a sign-in answer written by SendAuth.Resp.toBundle into an intent's extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class WXAPIFactory {

	/** Every request handed to sendReq, in order. */
	public static final List<BaseReq> sentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());
	/** Every app id handed to registerApp, in order. */
	public static final List<String> registeredApps = Collections.synchronizedList(new ArrayList<String>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInAPI();
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInAPI();
	}

	private static class StandInAPI implements IWXAPI {

		private IWXAPIEventHandler handler;

		@Override
		public boolean registerApp(String appId) {
			registeredApps.add(appId);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			this.handler = handler;
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || extras.getInt("_wxapi_command_type") != 1) {
				return false;
			}
			handler.onResp(new SendAuth.Resp(extras));
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			sentRequests.add(req);
			final IWXAPIEventHandler to = handler;
			// This stub answers only a handler given to an earlier handleIntent on this same
			// instance. Without one it returns false, though the request is still recorded. The
			// WeChat SDK answers through the app's entry activity, which WeChat starts.
			if (to == null) {
				return false;
			}
			final BaseResp resp;
			if (req instanceof SendAuth.Req) {
				SendAuth.Req auth = (SendAuth.Req) req;
				SendAuth.Resp answer = new SendAuth.Resp();
				answer.code = UUID.nameUUIDFromBytes(("code:" + auth.scope + ":" + auth.state)
						.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
				answer.state = auth.state;
				resp = answer;
			} else {
				resp = new SendMessageToWX.Resp();
			}
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.transaction = req.transaction;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					to.onResp(resp);
				}
			});
			return true;
		}
	}
}
