/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: contacts. The
 * in-process chat keeps no roster, so the logged-in user's contacts are the users they have a
 * conversation with. Contact events never happen in process, so the listener is not kept.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {

	private static final EMContactManager INSTANCE = new EMContactManager();

	public static EMContactManager getInstance() {
		return INSTANCE;
	}

	public void setContactListener(EMContactListener listener) {
	}

	public List<String> getContactUserNames() throws EaseMobException {
		if (!EMChat.getInstance().isLoggedIn()) {
			throw new EaseMobException("未登录");
		}
		return new ArrayList<String>(EMChatManager.getInstance().getAllConversations().keySet());
	}
}
