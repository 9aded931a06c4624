/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: a web page as
 * the media part of a shared message.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
