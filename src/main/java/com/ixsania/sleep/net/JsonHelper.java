/*
 * Turns the server's JSON replies into model objects. Each public method asks SleepNet (or
 * HttpUtils, for the friend-list upload) for the raw response text, parses it with JsonParser into
 * a JsonObject, and binds that to UserMsg, ResultMsg, WeiboFriendsInfo or Version through one
 * shared Gson. The class is a lazily created singleton reached through instance(). Every call
 * stores its parsed tree in the obj field before mapping it, so obj holds the most recent
 * successfully parsed response. Network and parse failures reach the caller as the declared
 * exceptions, except in the list overload of saveThirdPartyUserInfo, which returns null instead.
 */
package com.ixsania.sleep.net;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixsania.sleep.model.ResultMsg;
import com.ixsania.sleep.model.UserMsg;
import com.ixsania.sleep.model.Version;
import com.ixsania.sleep.model.WeiboFriendsInfo;
import com.ixsania.sleep.utils.HLog;
import com.ixsania.sleep.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class JsonHelper {

	public static final String TAG = "JsonHelper";

	public static final String SUCCESS_CODE = "0000";
	public static final String FAILED_CODE = "0001";

	private static JsonHelper instance;

	/**
	 * One Gson instance serves every method; it maps JSON keys onto the model class's fields by
	 * name.
	 */
	private Gson gson = new Gson();

	/**
	 * Each request method overwrites this just before mapping it, and each reads it back only
	 * within that same call.
	 */
	private JsonObject obj;

	private JsonHelper() {

	}

	/**
	 * Synchronized so that two threads making the first call at the same moment cannot each build
	 * their own instance.
	 */
	public static synchronized JsonHelper instance() {
		if (instance == null) {
			instance = new JsonHelper();
		}
		return instance;
	}

	// 登录
	public UserMsg login(Context context, String my_int_username,
			String my_int_pwd) throws JsonSyntaxException,
			ClientProtocolException, IOException {
		String jsonstr = SleepNet.instance().doLogin(context, my_int_username,
				my_int_pwd);
		// The cast assumes the reply is a JSON object. A body that parses as an array or a bare
		// value throws ClassCastException, which is not among the declared exceptions, and every
		// method below shares this assumption.
		obj = (JsonObject) new JsonParser().parse(jsonstr);

		HLog.i(TAG, "登录返回信息obi.toString()的值" + obj.toString());
		System.out.println("登录返回信息jo.toString()的值" + obj.toString());
		// Keys missing from the reply leave the matching UserMsg fields at their Java defaults, so
		// callers see null or zero rather than an error.
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 注册
	public UserMsg doRegist(Context context, String my_int_username,
			String my_int_nickname, String my_int_pwd, String my_int_age,
			String my_int_gender, String my_int_occupation,
			String my_int_profile) throws JsonParseException,
			ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.doRegist(context, my_int_username, my_int_nickname,
						my_int_pwd, my_int_age, my_int_gender,
						my_int_occupation, my_int_profile));
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 添加/删除好友
	public ResultMsg addDeleteFriend(Context context, String my_int_id,
			String friend_int_id, String operation_type)
			throws JsonParseException, ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.addDeleteFriend(context, my_int_id, friend_int_id,
						operation_type));
		return gson.fromJson(obj, ResultMsg.class);
	}
	
	// 获取好友睡眠数据
	public UserMsg getFriendsSleepData(Context context, String my_int_id,
			String date_of_data) throws JsonParseException,
			ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.getFriendsSleepData(context, my_int_id, date_of_data));
		
		HLog.i(TAG, "获取好友睡眠数据返回信息obi.toString()的值" + obj.toString());
		
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 获取附近好友睡眠数据
	public UserMsg getNearbySleepData(Context context, String date_of_data,
			String user_location_x, String user_location_y)
			throws JsonParseException, ClientProtocolException, IOException {
		// The two markers bracket the blocking network call, so the gap between them in the log
		// shows how long the nearby download took.
		System.out.println("上传下载测试：读取附近列表数据之前");
		
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.getNearbySleepData(context, date_of_data, user_location_x,
						user_location_y));
		
		System.out.println("上传下载测试：读取附近列表数据之后");
		
		HLog.i(TAG, "获取附近好友睡眠数据返回信息obi.toString()的值" + obj.toString());
		
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 获取同职业统计数据
	public UserMsg getOccupationSleepData(Context context, String date_of_data,
			String sleep_duration, String my_int_occupation)
			throws JsonParseException, ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.getOccupationSleepData(context, date_of_data, sleep_duration,
						my_int_occupation));
		return gson.fromJson(obj, UserMsg.class);
	}

	// 获取微博好友
	public WeiboFriendsInfo getWeiboFriends(Context context, String access_token, long uid) throws JsonParseException, ClientProtocolException, IOException {
		// uid is passed on as a long, and SleepNet formats it into the query as decimal digits.
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance().getWeiboFriends(context, access_token, uid));
		return gson.fromJson(obj, WeiboFriendsInfo.class);
	}
	
	// 保存第三方用户信息
	public UserMsg saveThirdPartyUserInfo(String platform, String my_ext_acc,
			String my_ext_nickname, String my_ext_profile, String my_int_age,
			String my_int_gender, String my_int_occupation, String friend_num,
			String friendacc_0) throws JsonParseException,
			ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.saveThirdPartyUserInfo(platform, my_ext_acc, my_ext_nickname,
						my_ext_profile, my_int_age, my_int_gender,
						my_int_occupation, friend_num, friendacc_0));
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 保存第三方用户信息
	public UserMsg saveThirdPartyUserInfo(String platform, String my_ext_acc,
			String my_ext_nickname, String my_ext_profile, String my_int_age,
			String my_int_gender, String my_int_occupation, String friend_num,
			ArrayList<String> ids) throws JsonParseException,
			ClientProtocolException, IOException {
		// Unlike the single-account overload, this one sends the whole ids list through HttpUtils.
		// It absorbs every failure, network or parse, by returning null, so callers must check for
		// null instead of catching an exception.
		try {
			obj = (JsonObject) new JsonParser().parse(new HttpUtils()
					.saveThirdPartyUserInfo(platform, my_ext_acc,
							my_ext_nickname, my_ext_profile, my_int_age,
							my_int_gender, my_int_occupation, friend_num, ids));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 上传用户睡眠数据
	public ResultMsg uploadUserSleepData(String my_int_id, String date_of_data,
			String sleep_point, String wakeup_point, String user_location_x,
			String user_location_y, String sleep_duration,
			String my_int_occupation) throws JsonParseException,
			ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.uploadUserSleepData(my_int_id, date_of_data, sleep_point,
						wakeup_point, user_location_x, user_location_y, sleep_duration,
						my_int_occupation));
		return gson.fromJson(obj, ResultMsg.class);
	}

	// 检查新好友请求
	public UserMsg checkFriendRequest(String my_int_id)
			throws JsonParseException, ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.checkFriendRequest(my_int_id));
		return gson.fromJson(obj, UserMsg.class);
	}
	
	// 检查好友上传状态
	public ResultMsg checkFriendStatus(String my_int_id, String friend_int_id)
			throws JsonParseException, ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.checkFriendStatus(my_int_id, friend_int_id));
		return gson.fromJson(obj, ResultMsg.class);
	}
	
	// 检查App新版本
	public Version checkAppUpdate(String currentVersion)
			throws JsonParseException, ClientProtocolException, IOException {
		obj = (JsonObject) new JsonParser().parse(SleepNet.instance()
				.checkAppUpdate(currentVersion));
		return gson.fromJson(obj, Version.class);
	}
}
