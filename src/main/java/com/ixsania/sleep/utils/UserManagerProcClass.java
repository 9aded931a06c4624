/*
 * Wraps the user-account endpoints: hiding from the nearby list, reading another user's basic
 * info, changing avatar and nickname, binding an outside account or a phone number, uploading
 * contacts and searching by nickname. Each method builds form pairs from its arguments and posts
 * them with HttpUtils.post. In the Reply, HttpUtils.CODE_OK goes to the success callback and every
 * other code goes to the error callback. The instance stores nothing, so the methods can be called
 * in any order.
 */
package com.ixsania.sleep.utils;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsania.sleep.utils.InterFaceUtilsClass.AddFriendFromContectParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceAddFriendFromContectCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceGetUserInfoByIdCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceNearbyUserHideListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceOwerSaveOtherAccURLCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceOwerSavePhoneNumberCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceSearchNickNameCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUpdateuserNicknameCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUserProfileUpdateCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OwerSaveOtherAccParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OwerSavePhoneNumberParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OwerSearchedUserRstListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SearchNickNameParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UpdateUserNicknameParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserBasicInfoClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserHideParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserProfileUpdateParamClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户管理相关的服务器接口。请求在后台线程提交, 回调在主线程执行。
 */
public class UserManagerProcClass {

	/**
	 * The context is accepted but never stored.
	 */
	public UserManagerProcClass(Context context) {
	}

	// 附近的人中隐藏/显示自己
	public void UserHideSetting(UserHideParamClass param, final InterfaceNearbyUserHideListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// hiding is passed through as the caller's string; its accepted values are not checked
		// here.
		params.add(new BasicNameValuePair("hiding", param.hiding));
		HttpUtils.post("user_hide_setting.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				// Only HttpUtils.CODE_OK counts as success; every other code reaches onError with
				// this call's own text.
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "设置成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "设置失败"));
				}
			}
		});
	}

	// 获取用户基本信息
	public void GetUserBasicInfoByID(String int_id, final InterfaceGetUserInfoByIdCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The looked-up user goes under target_int_id, and the requester's own id is not sent.
		params.add(new BasicNameValuePair("target_int_id", int_id));
		HttpUtils.post("get_user_info.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// Gson maps the whole reply object, not a nested field, onto
					// UserBasicInfoClass, so its field names must match the reply's keys.
					callBack.onSuccess(code, HttpUtils.gson.fromJson(rst, UserBasicInfoClass.class));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取用户信息失败"));
				}
			}
		});
	}

	// 更新头像, 成功时返回头像地址
	public void UserProfileUpdate(UserProfileUpdateParamClass param, final InterfaceUserProfileUpdateCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		params.add(new BasicNameValuePair("profile_key", param.profile_key));
		HttpUtils.post("update_user_profile.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// The value is read from the reply's profile field as a string.
					callBack.onSuccess(code, HttpUtils.string(rst, "profile"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "头像更新失败"));
				}
			}
		});
	}

	// 绑定第三方账号(微博、QQ等), 同时上传该账号的好友列表
	public void OwerSaveOtherAcc(OwerSaveOtherAccParamClass param, final InterfaceOwerSaveOtherAccURLCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// This call names the user with target_int_id, not my_int_id as most other calls here do.
		params.add(new BasicNameValuePair("target_int_id", param.target_int_id));
		params.add(new BasicNameValuePair("platform", param.platform));
		params.add(new BasicNameValuePair("my_ext_acc", param.my_ext_acc));
		// friend_num is sent as given and is not counted from friendacc_x, so the caller must keep
		// the two consistent. HttpUtils.addList adds the accounts themselves under the friendacc_
		// prefix.
		params.add(new BasicNameValuePair("friend_num", param.friend_num));
		HttpUtils.addList(params, "friendacc_", param.friendacc_x);
		HttpUtils.post("bind_other_account.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// Success passes on the reply's sum field as a string.
					callBack.onSuccess(code, HttpUtils.string(rst, "sum"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "绑定失败"));
				}
			}
		});
	}

	// 绑定手机号(带短信验证码)
	public void RegUserByPhone(OwerSavePhoneNumberParamClass param, final InterfaceOwerSavePhoneNumberCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target_int_id", param.target_int_id));
		params.add(new BasicNameValuePair("my_phone_num", param.my_phone_num));
		// The phone number and code are sent unchanged; nothing here validates their format.
		params.add(new BasicNameValuePair("verification_code", param.verification_code));
		HttpUtils.post("bind_phone.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// Success carries no payload beyond the code.
					callBack.onSuccess(code);
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "手机号绑定失败"));
				}
			}
		});
	}

	// 修改昵称(调用方已做过一次 URL 编码)
	public void UpdateUserNickname(UpdateUserNicknameParamClass param, final InterfaceUpdateuserNicknameCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// The nickname is not encoded again here.
		params.add(new BasicNameValuePair("my_int_nickname", param.my_int_nickname));
		HttpUtils.post("update_user_nickname.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "昵称修改成功"));
				} else {
					// Errors go to onErrorListener rather than onError, matching this callback
					// type's own method name.
					callBack.onErrorListener(code, HttpUtils.msg(rst, "昵称修改失败"));
				}
			}
		});
	}

	// 上传通讯录号码, 服务器把已注册的号码加为好友
	public void AddFriendFromContect(AddFriendFromContectParamClass param, final InterfaceAddFriendFromContectCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		params.add(new BasicNameValuePair("friend_num", param.friend_num));
		// Uses the same list encoding as OwerSaveOtherAcc, with friend_num again taken from the
		// caller rather than counted.
		HttpUtils.addList(params, "friendacc_", param.friendacc_x);
		HttpUtils.post("upload_contacts.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// The reply body is ignored on success: the callback gets a newly built
					// FriendRstClass, not one parsed from rst.
					callBack.onSuccess(code, new InterFaceUtilsClass.FriendRstClass());
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "上传通讯录失败"));
				}
			}
		});
	}

	// 按昵称搜索用户
	public void SearchByNickName(SearchNickNameParamClass param, final InterfaceSearchNickNameCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// The keyword is sent as typed; no trimming or encoding happens here.
		params.add(new BasicNameValuePair("search_key_word", param.search_key_word));
		HttpUtils.post("search_user.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// The user_list array is parsed into OwerSearchedUserRstListClass items.
					callBack.onSuccess(code, HttpUtils.list(rst, "user_list", OwerSearchedUserRstListClass.class));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "搜索失败"));
				}
			}
		});
	}
}
