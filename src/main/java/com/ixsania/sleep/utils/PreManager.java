/*
 * Keeps user details and app settings in one private SharedPreferences file, always opened through
 * the application context so no Activity is held. Each setting is a save/get pair on a fixed key
 * string. Every save calls commit(), which writes to disk synchronously on the calling thread and
 * ignores the returned success flag. Getters supply defaults when a key is missing, so a fresh
 * install reads false, "", 0 or the stated default. getNetType is a separate static helper that
 * reads ConnectivityManager and never touches the file.
 */
package com.ixsania.sleep.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 保存用户信息和各种设置（SharedPreferences）。
 */
public class PreManager {

	/**
	 * Renaming this name, or any key string below, makes previously saved values unreadable,
	 * because they stay under the old name.
	 */
	private static final String PRE_NAME = "sleep_pre";
	private static PreManager instance;

	private PreManager() {
	}

	/**
	 * The instance holds no state, and every call reopens the preferences through getSp.
	 */
	public static synchronized PreManager instance() {
		if (instance == null) {
			instance = new PreManager();
		}
		return instance;
	}

	private SharedPreferences getSp(Context context) {
		// getSharedPreferences returns the same cached object for a given name within one process,
		// so calling it on every access does not reload the file.
		return context.getApplicationContext().getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 当前网络类型：-1无网络，1为WiFi（ConnectivityManager.TYPE_WIFI），其他为移动网络。
	 */
	public static int getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no network, and isConnected is false while a
		// network is still connecting; both cases return -1.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// Returns the ConnectivityManager type constant, for example TYPE_WIFI (1) on WiFi or
		// TYPE_MOBILE (0) on cellular data.
		return info.getType();
	}

	/** 是否已登录 */
	public void saveIsLogin(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsLogin", value).commit();
	}

	public boolean getIsLogin(Context context) {
		return getSp(context).getBoolean("IsLogin", false);
	}

	/** 用户id（int_id），也是聊天用户名 */
	public void saveUserId(Context context, String value) {
		getSp(context).edit().putString("UserId", value).commit();
	}

	public String getUserId(Context context) {
		// Defaults to an empty string, not null, when nothing has been saved.
		return getSp(context).getString("UserId", "");
	}

	/** 昵称 */
	public void saveUserNickname(Context context, String value) {
		getSp(context).edit().putString("UserNickname", value).commit();
	}

	public String getUserNickname(Context context) {
		return getSp(context).getString("UserNickname", "");
	}

	/** 头像地址 */
	public void saveUserProfileUrl(Context context, String value) {
		getSp(context).edit().putString("UserProfileUrl", value).commit();
	}

	public String getUserProfileUrl(Context context) {
		return getSp(context).getString("UserProfileUrl", "");
	}

	/** 头像的七牛key */
	public void saveUserProfileKey(Context context, String value) {
		getSp(context).edit().putString("UserProfileKey", value).commit();
	}

	public String getUserProfileKey(Context context) {
		return getSp(context).getString("UserProfileKey", "");
	}

	/** 性别："01"男，"02"女 */
	public void saveUserGender(Context context, String value) {
		getSp(context).edit().putString("UserGender", value).commit();
	}

	public String getUserGender(Context context) {
		return getSp(context).getString("UserGender", "");
	}

	/** 年龄：保存的是出生年份（大于1000）或年龄本身 */
	public void saveUserAge(Context context, String value) {
		// Stored as a string, so the value must be written through this method. An int put under
		// UserAge would make getString in getUserAge throw ClassCastException.
		getSp(context).edit().putString("UserAge", value).commit();
	}

	/** 读不出数字时为0 */
	public int getUserAge(Context context) {
		try {
			// trim lets " 28" parse. "1990" returns 1990, so callers must treat values over 1000
			// as a year. "abc" returns 0.
			return Integer.parseInt(getSp(context).getString("UserAge", "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 职业代码：200000000其他，200000001起依次为各行业 */
	public void saveUserProfession(Context context, int value) {
		getSp(context).edit().putInt("UserProfession", value).commit();
	}

	public int getUserProfession(Context context) {
		return getSp(context).getInt("UserProfession", 0);
	}

	/** 各平台绑定标志，每位一个平台：[0]微博 [1]微信 [2]QQ [3]手机，"1"为已绑定 */
	public void savePlatformBoundMsg(Context context, String value) {
		getSp(context).edit().putString("PlatformBoundMsg", value).commit();
	}

	public String getPlatformBoundMsg(Context context) {
		// "0000" means nothing is bound. Each position holds one platform, so in "0101" positions
		// 1 and 3 are bound.
		return getSp(context).getString("PlatformBoundMsg", "0000");
	}

	/** 刚注册成功（用于只弹出一次通讯录授权） */
	public void saveIsRegisterSuccess(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsRegisterSuccess", value).commit();
	}

	public boolean getIsRegisterSuccess(Context context) {
		return getSp(context).getBoolean("IsRegisterSuccess", false);
	}

	/** 是否第一次使用 */
	public void saveIsFirstUse(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsFirstUse", value).commit();
	}

	public boolean getIsFirstUse(Context context) {
		// Defaults to true, so a fresh install reports first use until saveIsFirstUse(context,
		// false) is stored.
		return getSp(context).getBoolean("IsFirstUse", true);
	}

	/** 预设入睡时间 "HH:mm" */
	public void saveSleepTime_Setting(Context context, String value) {
		getSp(context).edit().putString("SleepTime_Setting", value).commit();
	}

	public String getSleepTime_Setting(Context context) {
		// Stays "23:00" until a time is saved. Like the getup default of "07:00", the value is
		// plain text that callers must parse.
		return getSp(context).getString("SleepTime_Setting", "23:00");
	}

	/** 预设起床时间 "HH:mm" */
	public void saveGetupTime_Setting(Context context, String value) {
		getSp(context).edit().putString("GetupTime_Setting", value).commit();
	}

	public String getGetupTime_Setting(Context context) {
		return getSp(context).getString("GetupTime_Setting", "07:00");
	}

	/** 重设预设时间前的入睡时间（分钟） */
	public void saveOldT1(Context context, long value) {
		// Written with putLong, so only getLong can read OldT1 and OldT2 back without a
		// ClassCastException.
		getSp(context).edit().putLong("OldT1", value).commit();
	}

	/** 重设预设时间前的起床时间（分钟） */
	public void saveOldT2(Context context, long value) {
		getSp(context).edit().putLong("OldT2", value).commit();
	}

	/** 记录中断的状态，如"5-1" */
	public void saveFaultState(Context context, String value) {
		getSp(context).edit().putString("FaultState", value).commit();
	}

	public String getFaultState(Context context) {
		return getSp(context).getString("FaultState", "");
	}

	/** 记录中断的日期 "yyyy-MM-dd" */
	public void saveFaultDate(Context context, String value) {
		getSp(context).edit().putString("FaultDate", value).commit();
	}

	public String getFaultDate(Context context) {
		return getSp(context).getString("FaultDate", "");
	}

	/** 记录重新开始的时间（毫秒） */
	public void saveRestartTime(Context context, String value) {
		// The milliseconds are kept as a string, so callers must parse it themselves and handle
		// the "" default.
		getSp(context).edit().putString("RestartTime", value).commit();
	}

	public String getRestartTime(Context context) {
		return getSp(context).getString("RestartTime", "");
	}

	/** 采集状态，"1"为空闲/已完成 */
	public void saveAccState(Context context, String value) {
		getSp(context).edit().putString("AccState", value).commit();
	}

	public String getAccState(Context context) {
		// The three stage flags all default to "1", so with nothing saved every stage reads as
		// idle or finished.
		return getSp(context).getString("AccState", "1");
	}

	/** 修正状态，"1"为空闲/已完成 */
	public void saveAmendState(Context context, String value) {
		getSp(context).edit().putString("AmendState", value).commit();
	}

	public String getAmendState(Context context) {
		return getSp(context).getString("AmendState", "1");
	}

	/** 分析状态，"1"为空闲/已完成 */
	public void saveAnalysisState(Context context, String value) {
		getSp(context).edit().putString("AnalysisState", value).commit();
	}

	public String getAnalysisState(Context context) {
		return getSp(context).getString("AnalysisState", "1");
	}

	/** 个人信息有改动待上传时为"1" */
	public void saveUpdateUserInfoState(Context context, String value) {
		getSp(context).edit().putString("UpdateUserInfoState", value).commit();
	}

	public String getUpdateUserInfoState(Context context) {
		// Defaults to "0"; only "1" marks changes waiting to upload.
		return getSp(context).getString("UpdateUserInfoState", "0");
	}

	/** 正在编辑已有的闹钟（否则为添加） */
	public void saveIsEditAlarm(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsEditAlarm", value).commit();
	}

	public boolean getIsEditAlarm(Context context) {
		return getSp(context).getBoolean("IsEditAlarm", false);
	}

	/** 添加闹钟时第一次选择铃声 */
	public void saveIsFirstChooseRingtone(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsFirstChooseRingtone", value).commit();
	}

	public boolean getIsFirstChooseRingtone(Context context) {
		return getSp(context).getBoolean("IsFirstChooseRingtone", true);
	}

	/** 是否提示发布铃声 */
	public void saveIsRemindPublishAudio(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsRemindPublishAudio", value).commit();
	}

	public boolean getIsRemindPublishAudio(Context context) {
		return getSp(context).getBoolean("IsRemindPublishAudio", true);
	}

	/** 保存闹钟后是否显示说明 */
	public void saveShowAlarmExplain(Context context, boolean value) {
		getSp(context).edit().putBoolean("ShowAlarmExplain", value).commit();
	}

	public boolean getShowAlarmExplain(Context context) {
		return getSp(context).getBoolean("ShowAlarmExplain", true);
	}

	/** 是否显示帮助 */
	public void saveShowHelpPopupwindow(Context context, boolean value) {
		getSp(context).edit().putBoolean("ShowHelpPopupwindow", value).commit();
	}

	public boolean getShowHelpPopupwindow(Context context) {
		return getSp(context).getBoolean("ShowHelpPopupwindow", true);
	}

	/** 非WiFi网络下载/上传前是否提醒 */
	public void saveRemindNotWifi(Context context, boolean value) {
		getSp(context).edit().putBoolean("RemindNotWifi", value).commit();
	}

	public boolean getRemindNotWifi(Context context) {
		return getSp(context).getBoolean("RemindNotWifi", true);
	}

	/** 新消息声音提醒 */
	public void saveSoundSwitch(Context context, boolean value) {
		getSp(context).edit().putBoolean("SoundSwitch", value).commit();
	}

	public boolean getSoundSwitch(Context context) {
		return getSp(context).getBoolean("SoundSwitch", true);
	}

	/** 新消息振动提醒 */
	public void saveVirbleSwitch(Context context, boolean value) {
		getSp(context).edit().putBoolean("VirbleSwitch", value).commit();
	}

	public boolean getVirbleSwitch(Context context) {
		return getSp(context).getBoolean("VirbleSwitch", true);
	}

	/** 好友请求数 */
	public void saveMessageCount(Context context, int value) {
		// A save replaces the count, and there is no increment here. Adding one means read, add
		// and save, which is not atomic across threads.
		getSp(context).edit().putInt("MessageCount", value).commit();
	}

	public int getMessageCount(Context context) {
		return getSp(context).getInt("MessageCount", 0);
	}

	/** 待处理的专属铃声数 */
	public void saveOperatorReceiverCount(Context context, int value) {
		getSp(context).edit().putInt("OperatorReceiverCount", value).commit();
	}

	public int getOperatorReceiverCount(Context context) {
		return getSp(context).getInt("OperatorReceiverCount", 0);
	}

	/** 拍照保存的文件路径 */
	public void savePhotoPathString(Context context, String value) {
		getSp(context).edit().putString("PhotoPathString", value).commit();
	}

	public String getPhotoPathString(Context context) {
		return getSp(context).getString("PhotoPathString", "");
	}

	/** 在附近的人中隐藏自己 */
	public void saveUserHide(Context context, boolean value) {
		getSp(context).edit().putBoolean("UserHide", value).commit();
	}

	public boolean getUserHide(Context context) {
		return getSp(context).getBoolean("UserHide", false);
	}

	/** 是否第一次录音 */
	public void setIsFirstRecord(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsFirstRecord", value).commit();
	}

	public boolean isFirstRecord(Context context) {
		// These two break the save/get naming used elsewhere: the setter is setIsFirstRecord and
		// the getter is isFirstRecord, with a default of true.
		return getSp(context).getBoolean("IsFirstRecord", true);
	}

	/** 有新版本时显示更新红点 */
	public void saveIsUpdateVersion(Context context, boolean value) {
		getSp(context).edit().putBoolean("IsUpdateVersion", value).commit();
	}

	public boolean getIsUpdateVersion(Context context) {
		return getSp(context).getBoolean("IsUpdateVersion", false);
	}
}
