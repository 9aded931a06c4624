/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: base of the
 * media parts of a shared message.
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {

	public String actionUrl;
	public String identify;
	public String title;
	public String description;
	public byte[] thumbData;
}
