/*
 * Stand-in for the Sina Weibo SDK 2.x (com.sina.weibo.sdk), which is not served: a Weibo user
 * read from the users/show JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String id;
	public String screen_name;
	public String name;
	public String profile_image_url;

	/** The user in json, or null when json is not a JSON object. */
	public static User parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			User user = new User();
			user.id = obj.optString("id", "");
			user.screen_name = obj.optString("screen_name", "");
			user.name = obj.optString("name", "");
			user.profile_image_url = obj.optString("profile_image_url", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
