/*
 * Stand-in for the QQ connect SDK (com.tencent.tauth), which is not served: the answer listener of
 * a sign-in, share or user-info call. Only the three methods the app overrides.
 */
package com.tencent.tauth;

public interface IUiListener {

	/** response is an org.json.JSONObject. */
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
