/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: a Weibo user
 * read from the users/show JSON. The app reads none of its fields, so it keeps none.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/** The user in json, or null when json is not a JSON object. */
	public static User parse(String json) {
		try {
			new JSONObject(json);
			return new User();
		} catch (JSONException e) {
			return null;
		}
	}
}
