/*
 * Keeps a process-wide stack of activities. Screens register with addActivity and unregister with
 * removeActivity. The finish methods close the newest screen, a given one, every instance of one
 * class, or all of them. The stack is static and is created by the first addActivity, so
 * finishActivity() and finishActivity(Activity) rely on at least one add having happened.
 */
package com.ixsania.sleep;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用中所有界面的管理：BaseActivity创建时加入，销毁时移除。
 */
public class AppManager {

	/**
	 * Null until the first addActivity creates it.
	 */
	private static Stack<Activity> activityStack;
	private static AppManager instance;

	private AppManager() {
	}

	/** 单一实例 */
	public static AppManager getAppManager() {
		// Created on first call, with no synchronization around the check.
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/** 添加界面到栈 */
	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	/** 从栈中移除界面（不结束它） */
	public void removeActivity(Activity activity) {
		if (activityStack != null) {
			activityStack.remove(activity);
		}
	}

	/** 结束当前界面（最后加入的） */
	public void finishActivity() {
		// lastElement is the most recently added activity still on the stack.
		Activity activity = activityStack.lastElement();
		finishActivity(activity);
	}

	/** 结束指定的界面 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			activity.finish();
		}
	}

	/** 结束某一类的所有界面 */
	public void finishActivity(Class<?> cls) {
		if (activityStack == null) {
			return;
		}
		// Iterates over a copy because finishActivity(Activity) removes entries from
		// activityStack. Removing from the collection being iterated would throw
		// ConcurrentModificationException.
		for (Activity activity : new java.util.ArrayList<Activity>(activityStack)) {
			// Exact class match, so subclasses of cls are left running.
			if (activity.getClass().equals(cls)) {
				finishActivity(activity);
			}
		}
	}

	/** 结束所有界面 */
	public void finishAllActivity() {
		if (activityStack == null) {
			return;
		}
		// Finishes by index without removing anything, then clears the stack once, so the indices
		// stay valid throughout the loop.
		for (int i = 0, size = activityStack.size(); i < size; i++) {
			if (null != activityStack.get(i)) {
				activityStack.get(i).finish();
			}
		}
		activityStack.clear();
	}
}
