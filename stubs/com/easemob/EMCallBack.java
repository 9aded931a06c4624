/*
 * Stand-in for the Easemob chat SDK 2.x (com.easemob), which is not served: the callback of a chat
 * call (login, send). Only the three methods the app overrides.
 */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
