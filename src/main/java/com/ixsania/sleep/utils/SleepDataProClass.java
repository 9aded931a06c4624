/*
 * Fetches one page of a sleep ranking for a date, either among the user's friends or among people
 * near a given position. Each method posts its fields to a PHP script and hands back the parsed
 * list plus page_count. Unlike the other request classes here, success is tested against LIST_OK
 * instead of HttpUtils.CODE_OK.
 */
package com.ixsania.sleep.utils;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsania.sleep.utils.InterFaceUtilsClass.FriendsSleepDataListParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetFriendsSleepDataListParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetNearbySleepDataListParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceFriendsSleepDataListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceNearbySleepDataListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.NearbySleepDataListParamClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 睡眠数据排行(分页)的服务器接口。请求在后台线程提交, 回调在主线程执行, 最后一个参数是总页数。
 */
public class SleepDataProClass {

	/** 睡眠排行列表返回成功 */
	private static final int LIST_OK = 4043;

	/**
	 * The context is ignored; instances hold nothing.
	 */
	public SleepDataProClass(Context context) {
	}

	// 好友某天的睡眠排行
	public void DownloadFriendsRankList(GetFriendsSleepDataListParamClass param, final InterfaceFriendsSleepDataListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// date_of_data is sent exactly as the caller built it; no formatting happens here.
		params.add(new BasicNameValuePair("date_of_data", param.date_of_data));
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_friends_data.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				// Any code other than LIST_OK goes to onError with this method's text.
				if (code == LIST_OK) {
					callBack.onSuccess(code, HttpUtils.list(rst, "friend_list", FriendsSleepDataListParamClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取好友睡眠数据失败"));
				}
			}
		});
	}

	// 附近的人某天的睡眠排行, x 为经度, y 为纬度
	public void DownloadNearbyRankList(GetNearbySleepDataListParamClass param, final InterfaceNearbySleepDataListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// No user id is sent: the nearby ranking depends only on the date, the position and the
		// paging.
		params.add(new BasicNameValuePair("date_of_data", param.date_of_data));
		// Coordinates travel as the caller's strings, x first; they are not parsed or
		// range-checked.
		params.add(new BasicNameValuePair("user_location_x", param.user_location_x));
		params.add(new BasicNameValuePair("user_location_y", param.user_location_y));
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_nearby_data.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == LIST_OK) {
					// The nearby_list array becomes NearbySleepDataListParamClass objects, and
					// page_count follows as the total number of pages.
					callBack.onSuccess(code, HttpUtils.list(rst, "nearby_list", NearbySleepDataListParamClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取附近睡眠数据失败"));
				}
			}
		});
	}
}
