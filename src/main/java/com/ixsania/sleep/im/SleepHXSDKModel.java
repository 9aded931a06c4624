/*
 * Configures the instant-messaging SDK model by overriding three defaults: no server-kept roster,
 * debug mode, and a fixed process name.
 */
package com.ixsania.sleep.im;

import android.content.Context;

public class SleepHXSDKModel extends DefaultHXSDKModel {

    public SleepHXSDKModel(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean getUseHXRoster() {
        //默认SDK会维持一个和环信服务器通讯的好友列表，如果你的应用程序不需要使用环信管理的好友列表，请返回false
        return false;
    }

    @Override
    public boolean isDebugMode() {
        // Returns true unconditionally, so debug mode is always on.
        return true;
    }

    @Override
    public String getAppProcessName() {
        return "com.ixsania.sleep";
    }

}
