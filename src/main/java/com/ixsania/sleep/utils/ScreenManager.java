/*
 * Tracks live activities in one static stack so that all screens but one can be finished together.
 * Each push needs a matching pop, or a finished activity stays referenced.
 */
package com.ixsania.sleep.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 界面栈：BaseActivity创建时入栈、销毁时出栈。
 */
public class ScreenManager {

	private static Stack<Activity> activityStack;
	private static ScreenManager instance;

	private ScreenManager() {
	}

	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/** 界面入栈 */
	public void pushActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	/** 界面出栈 */
	public void popActivity(Activity activity) {
		if (activityStack != null) {
			activityStack.remove(activity);
		}
	}

	/** 关闭除cls类之外的所有界面 */
	public void popAllActivityExceptOne(Class<?> cls) {
		if (activityStack == null) {
			return;
		}
		// Loops over a copy because removing from activityStack while iterating it would throw
		// ConcurrentModificationException.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			// Uses an exact class match, so subclasses of cls are finished too.
			if (!activity.getClass().equals(cls)) {
				activity.finish();
				activityStack.remove(activity);
			}
		}
	}
}
