/*
 * Routes every message onto the main thread, posting through a main-looper Handler when called
 * from another thread. It reuses the first Toast it makes, so afterwards only that Toast's text
 * changes.
 */
package com.ixsania.sleep.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 全局共用一个Toast，新的提示直接替换正在显示的提示；可在任意线程调用。
 */
public class ToastManager {

	private static ToastManager instance;
	private Context context;
	private Toast toast;
	private Handler handler;

	private ToastManager(Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
	}

	public static synchronized ToastManager getInstance(Context context) {
		if (instance == null) {
			// Stores the application context so the singleton does not hold on to whichever
			// activity first asked for it.
			instance = new ToastManager(context.getApplicationContext());
		}
		return instance;
	}

	public void show(final String msg) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showToast(msg);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showToast(msg);
				}
			});
		}
	}

	public void show(int resId) {
		show(context.getString(resId));
	}

	private void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
}
