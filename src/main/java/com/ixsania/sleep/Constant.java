package com.ixsania.sleep;

public class Constant {

    public static final String ACCOUNT_REMOVED = "account_removed";

    /**
     * Fixed item keys used in place of user names; keep them distinct.
     */
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";

    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    /**
     * The app server's address, read by every server call and web page. A run or test points it
     * at another server with -Dsleep.server=http://127.0.0.1:PORT.
     */
    public static String serverUrl() {
        return System.getProperty("sleep.server", "http://203.0.113.10");
    }

    /**
     * WeChat's web API address, read by SleepNet's WeChat calls. A run or test points it at the
     * local server with -Dsleep.weixin=http://127.0.0.1:PORT.
     */
    public static String weixinUrl() {
        return System.getProperty("sleep.weixin", "https://api.weixin.qq.com");
    }

    /**
     * Weibo's web API address, read by SleepNet.getWeiboFriends; -Dsleep.weibo points it elsewhere.
     */
    public static String weiboUrl() {
        return System.getProperty("sleep.weibo", "https://api.weibo.com");
    }

}
