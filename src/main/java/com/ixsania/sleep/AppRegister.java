/*
 * Registers this app's ID with the WeChat SDK whenever the broadcast is received, creating a fresh
 * API object each time and keeping no state.
 */
package com.ixsania.sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信注册广播
 */
public class AppRegister extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}
}
