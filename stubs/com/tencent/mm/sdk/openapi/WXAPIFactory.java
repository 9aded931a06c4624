/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served. The API it makes
 * answers as on a device without WeChat: isWXAppInstalled is false, and sendReq keeps the request
 * in sentRequests (for a run to read) and returns false, as nothing can take it. handleIntent reads
 * a sign-in answer written by SendAuth.Resp.toBundle into an intent's extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

		@Override
		public boolean registerApp(String appId) {
			registeredApps.add(appId);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || extras.getInt("_wxapi_command_type") != 1) {
				return false;
			}
			handler.onResp(new SendAuth.Resp(extras));
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			sentRequests.add(req);
			return false;
		}
	}
}
