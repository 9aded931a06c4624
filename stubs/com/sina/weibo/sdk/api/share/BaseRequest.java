/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: base of a
 * request to Weibo.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	public String transaction;
}
