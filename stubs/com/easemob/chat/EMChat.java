/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: the SDK entry. init
 * gives it the application context used to send the new-message broadcast; without init the
 * running application is used (looked up each time: a test run makes a new one per test).
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat INSTANCE = new EMChat();
	private Context context;
	private boolean appInited;

	public static EMChat getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	Context getContext() {
		if (context == null) {
			try {
				return (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				return null;
			}
		}
		return context;
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}

	/** Called once the app has registered its chat listeners. */
	public void setAppInited() {
		appInited = true;
	}
}
