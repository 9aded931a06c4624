/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: contact change
 * listener. Only the five methods the app overrides.
 */
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {

	void onContactAdded(List<String> usernameList);

	void onContactDeleted(List<String> usernameList);

	void onContactInvited(String username, String reason);

	void onContactAgreed(String username);

	void onContactRefused(String username);
}
