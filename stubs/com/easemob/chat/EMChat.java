/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: the SDK entry. The
 * new-message broadcast is sent with the running application as context (looked up each time: a
 * test run makes a new one per test).
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat INSTANCE = new EMChat();

	public static EMChat getInstance() {
		return INSTANCE;
	}

	Context getContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}

	/** Called once the app has registered its chat listeners; the stand-in needs no notice. */
	public void setAppInited() {
	}
}
