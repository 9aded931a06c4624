/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: the text part
 * of a shared message.
 */
package com.sina.weibo.sdk.api;

public class TextObject extends BaseMediaObject {

	public String text;
}
