/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: helpers.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

	/** A new globally unique id, 32 hex digits. */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
