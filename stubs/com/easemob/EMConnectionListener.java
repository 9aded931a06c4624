/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: connection state
 * listener. Only the two methods the app overrides.
 */
package com.easemob;

public interface EMConnectionListener {

	void onConnected();

	/** error -1023: account removed, -1014: logged in on another device. */
	void onDisconnected(int error);
}
