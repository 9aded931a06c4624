/*
 * Static helpers for the sign-in screens: getbitmap downloads an image over HTTP and decodes it,
 * returning null on any I/O error, and toastMessage hands a short toast to the activity's UI
 * thread so that worker threads can report results.
 */
package com.ixsania.sleep.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 第三方登录用到的工具方法。
 */
public class Util {

	/** 下载网络图片（在子线程中调用），失败时返回null */
	public static Bitmap getbitmap(String imageUrl) {
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			// Both limits are in milliseconds; a host that stalls past ten seconds raises an
			// IOException, which the catch turns into a null result.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/** 关闭进度对话框：Util 不显示进度对话框，没有要关闭的 */
	public static void dismissDialog() {
	}

	/** 在界面线程中显示提示 */
	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
