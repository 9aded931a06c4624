/*
 * Passes info-level messages straight to android.util.Log.i with the given tag.
 */
package com.ixsania.sleep.utils;

import android.util.Log;

/**
 * 日志输出。
 */
public class HLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
