package com.ixsania.sleep.im;

import android.content.Context;

/**
 * 聊天 SDK 的基本设置，子类按应用覆盖。
 */
public class DefaultHXSDKModel {

	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	/** 是否使用聊天服务器维护的好友列表 */
	public boolean getUseHXRoster() {
		return true;
	}

	public boolean isDebugMode() {
		return false;
	}

	/** 运行聊天 SDK 的进程名 */
	public String getAppProcessName() {
		return context.getPackageName();
	}
}
