/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which is not served: base of a request to
 * WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;

	/** 1 sign-in, 2 send message, 3 get message from WeChat, 4 show message from WeChat. */
	public abstract int getType();
}
