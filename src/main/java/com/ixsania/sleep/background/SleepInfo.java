/*
 * Holds the set bedtime and wake time as process-wide static minutes and fills them once from the
 * sleep_settime preferences. After that, callers change the statics directly and call markLoaded,
 * so a later load keeps their values.
 */
package com.ixsania.sleep.background;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置的入睡、起床时间（午夜后的分钟数）和睡前提醒的配置键
 */
public class SleepInfo {
	/** 设置的入睡时间，分钟 */
	public static int SET_STARTTIME = 23 * 60;
	/** 设置的起床时间，分钟 */
	public static int SET_ENDTIME = 7 * 60;
	/** sleep_settime 中提前提醒的时间（毫秒） */
	public static final String NOTIFICATION_TIME = "notification_time";
	/** 默认提前30分钟提醒 */
	public static final long NOTIFICATION_SPACE = 30 * 60 * 1000L;
	/** sleep_settime 中提醒间隔（分钟：5/10/15） */
	public static final String REMIND_SLEEP_INTERVAL_TIME = "remind_sleep_interval_time";

	private static boolean loaded = false;

	/**
	 * 进程里第一次用到时从 sleep_settime 读出设置时间。之后界面直接改静态值，不再重读。
	 */
	static synchronized void load(Context context) {
		if (loaded) {
			return;
		}
		// Marked before reading, so a failed parse is not retried and the defaults of 23:00 and
		// 7:00 stay.
		loaded = true;
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(
				"sleep_settime", Context.MODE_APPEND);
		try {
			String start = sp.getString("starttime", "");
			String end = sp.getString("endtime", "");
			// Both values must be present, otherwise both defaults are kept; if only endtime fails
			// to parse, SET_STARTTIME has already been replaced.
			if (!"".equals(start) && !"".equals(end)) {
				SET_STARTTIME = Integer.parseInt(start);
				SET_ENDTIME = Integer.parseInt(end);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/** 静态值已由调用者直接设好，不再从配置读 */
	static synchronized void markLoaded() {
		loaded = true;
	}
}
