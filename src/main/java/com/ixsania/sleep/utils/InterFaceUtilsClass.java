/*
 * Groups, per server call, a parameter class, a result class where the reply carries data, and a
 * callback interface that receives the outcome. Both callback branches carry the server code as an
 * int, so callers can react to particular codes and not only to success or failure. Several result
 * types extend RankedAudioRstListClass or FriendsSleepDataListParamClass, so a field added to a
 * parent appears in every list that reuses it. All fields are public and nothing here validates or
 * defaults them, so a field left unset stays null or 0.
 */
package com.ixsania.sleep.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 与服务器交互的参数类、结果类和回调接口。
 * 参数类的字段名就是提交的表单字段名, 结果类的字段名就是服务器返回的 JSON 字段名。
 * 回调都在主线程执行: onSuccess(服务器返回码, 结果), onError(返回码, 可直接提示给用户的文字)。
 */
public class InterFaceUtilsClass {

	/* ---------------- 用户管理 ---------------- */

	// 附近的人中隐藏/显示自己
	public static class UserHideParamClass {
		public String my_int_id;
		/**
		 * Held as text, so the values must be the strings "1" or "0". Any other string is carried
		 * unchanged.
		 */
		public String hiding; // "1" 隐藏, "0" 显示
	}

	/**
	 * The success reply arrives as a plain String, not as a parsed result class.
	 */
	public interface InterfaceNearbyUserHideListCallBack {
		void onSuccess(int iCode, String result);

		void onError(int icode, String strErrMsg);
	}

	// 用户基本信息
	public static class UserBasicInfoClass {
		public String uid;
		public String nickname;
		public String age;
		public String gender;
		public String profile;
		/**
		 * Passing profile as the address and profile_key as the key to
		 * ImageLoaderUtils.displayImage lets the avatar come from the disk cache even after its
		 * address changes.
		 */
		public String profile_key;
		public String occupation;
	}

	public interface InterfaceGetUserInfoByIdCallBack {
		void onSuccess(int iCode, UserBasicInfoClass m_RstClass);

		void onError(int icode, String strErrMsg);
	}

	// 更新头像
	public static class UserProfileUpdateParamClass {
		public String my_int_id;
		/**
		 * Only the key is sent; the callback's onSuccess hands back the resulting profile string.
		 */
		public String profile_key;
	}

	public interface InterfaceUserProfileUpdateCallBack {
		void onSuccess(int iCode, String profile);

		void onError(int icode, String strErrMsg);
	}

	// 绑定第三方账号
	public static class OwerSaveOtherAccParamClass {
		public String target_int_id;
		public String platform;
		public String my_ext_acc;
		public String friend_num;
		/**
		 * friend_num is text, and this class does not tie it to friendacc_x.size(), so the caller
		 * must set both consistently.
		 */
		public ArrayList<String> friendacc_x;
	}

	public interface InterfaceOwerSaveOtherAccURLCallBack {
		void onSuccess(int iCode, String sum);

		void onError(int icode, String strErrMsg);
	}

	// 绑定手机号
	public static class OwerSavePhoneNumberParamClass {
		public String my_phone_num;
		public String target_int_id;
		public String verification_code;
	}

	public interface InterfaceOwerSavePhoneNumberCallBack {
		void onSuccess(int iCode);

		void onError(int icode, String strErrMsg);
	}

	// 修改昵称
	public static class UpdateUserNicknameParamClass {
		public String my_int_id;
		public String my_int_nickname;
	}

	public interface InterfaceUpdateuserNicknameCallBack {
		void onSuccess(int iCode, String strSuccessMsg);

		/**
		 * Unlike every other callback here, the failure method is named onErrorListener, so
		 * implementations must override that name.
		 */
		void onErrorListener(int icode, String strErrMsg);
	}

	// 通讯录加好友
	public static class AddFriendFromContectParamClass {
		public String my_int_id;
		public String friend_num;
		public ArrayList<String> friendacc_x;
	}

	/**
	 * Has no fields, so a successful call delivers nothing beyond the code.
	 */
	public static class FriendRstClass {
	}

	public interface InterfaceAddFriendFromContectCallBack {
		void onSuccess(int iCode, FriendRstClass m_FriendRstClass);

		void onError(int icode, String strErrMsg);
	}

	// 按昵称搜索用户
	public static class SearchNickNameParamClass {
		public String my_int_id;
		public String search_key_word;
	}

	/**
	 * Has neither occupation nor any key field, so search results can only be shown by address,
	 * without the key-based image cache.
	 */
	public static class OwerSearchedUserRstListClass {
		public String int_id;
		public String nickname;
		public String age;
		public String gender;
		public String profile;
	}

	public interface InterfaceSearchNickNameCallBack {
		void onSuccess(int iCode, List<OwerSearchedUserRstListClass> m_list);

		void onError(int icode, String strErrMsg);
	}

	/* ---------------- 手机号 ---------------- */

	public interface InterfaceCheckPhoneNumCallBack {
		void onSuccess(int iCode);

		void onError(int icode, String strErrMsg);
	}

	public interface InterfaceRequestRegCodeCallBack {
		void onSuccess(int iCode);

		void onError(int icode, String strErrMsg);
	}

	// 找回密码: 校验验证码
	public class VerificationCodeParamClass {
		/**
		 * The enclosing class is declared without static, as is ResetPassWordParamClass. An
		 * instance can therefore only be created from an InterFaceUtilsClass instance, for example
		 * outer.new VerificationCodeParamClass().
		 */
		public String my_phone_num;
		public String verification_code;
	}

	public interface InterfaceVerificationCodeRstCallBack {
		void onSuccess(int iCode);

		void onError(int icode, String strErrMsg);
	}

	// 找回密码: 设置新密码
	public class ResetPassWordParamClass {
		public String my_phone_num;
		public String my_int_pwd;
	}

	public interface InterfaceResetPassWordRstCallBack {
		void onSuccess(int iCode);

		void onError(int icode, String strErrMsg);
	}

	/* ---------------- 公共铃音 ---------------- */

	public interface ReceiverAudioDonotOperatorNumCallBack {
		/**
		 * The count comes as an int, unlike the string counts in the result classes.
		 */
		void onSuccess(int iCode, int iReceiverCount);

		void onError(int iCode, String strErrMsg);
	}

	// 单个铃音详情
	public static class AudioInfoClassParam {
		public String int_id;
		public String nickname;
		public String age;
		public String gender;
		public String occupation;
		public String profile;
		public String profile_key;
		public String title;
		public String url;
		public String url_key;
		public String cover;
		public String cover_key;
		public String upload_time;
		/**
		 * play_times and upload_time are strings, so callers must parse them before counting or
		 * sorting.
		 */
		public String play_times;
	}

	public interface GetAudioInfoByAudiodIdURLCallBack {
		void onSuccess(int iCode, AudioInfoClassParam m_RstClass);

		void onError(int icode, String strErrMsg);
	}

	// 排行榜铃音
	public static class DownloadRankAudioListParamClass {
		/**
		 * Paging values are ints, while ids are strings. Each paged callback returns pageCount
		 * beside its list.
		 */
		public int page;
		public int pagesize;
	}

	public static class RankedAudioRstListClass {
		public String int_id;
		public String nickname;
		public String age;
		public String gender;
		public String occupation;
		public String profile;
		public String profile_key;
		/**
		 * The _suolue fields pair an address with a key, just as profile and profile_key do, so
		 * each image can go through the key-based cache.
		 */
		public String profile_suolue;
		public String profile_key_suolue;
		public String title;
		public String upload_time;
		public String play_times;
		public String url_key;
		public String cover;
		public String cover_key;
		public String ly_pic_url_suolue;
		public String ly_pic_key_suolue;
		public String public_lyid;
	}

	public interface InterfaceDownloadRankListCallBack {
		void onSuccess(int iCode, List<RankedAudioRstListClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	// 某个用户发布的铃音
	public static class DownloadUserAudioListParamClass {
		public String my_int_id;
		public int page;
		public int pagesize;
	}

	/**
	 * Uses different names from RankedAudioRstListClass for similar data, such as file_title and
	 * user_pic_key, so code that reads the ranked types cannot read this one.
	 */
	public static class UserAudioListClass {
		public String public_lyid;
		public String file_title;
		public String last_upload_time;
		public String nickname;
		public String favor_num;
		public String pl_num;
		public String file_url;
		public String file_url_key;
		public String public_cover;
		public String public_cover_key;
		public String user_pic_url;
		public String user_pic_key;
	}

	public interface InterfaceUserAudioListCallBack {
		void onSuccess(int iCode, List<UserAudioListClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	// 发布铃音
	public static class UploadAudioInfoClassParam {
		public String my_int_id;
		public String file_title;
		public String file_url_key;
		public String public_cover_key;
		public String user_location_x;
		public String user_location_y;
	}

	public interface InterfaceUploadAudioInfoCallBack {
		void onSuccess(int iCode, String strSuccMsg);

		void onError(int icode, String strErrMsg);
	}

	// 删除发布的铃音
	public interface InterfaceDeletePublicAudioCallBack {
		void onSuccess(int iCode, String strSuccessMsg);

		void onError(int icode, String strErrMsg);
	}

	// 好友铃音
	public static class DownloadFriendAudioParamClass {
		public String my_int_id;
		public int page;
		public int pagesize;
	}

	/** 字段与排行榜铃音 RankedAudioRstListClass 相同 */
	public static class FriendsAudioRstListClass extends RankedAudioRstListClass {
	}

	public interface InterfaceDownloadFriendAudioListCallBack {
		void onSuccess(int iCode, List<FriendsAudioRstListClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	// 附近铃音
	public static class DownloadNearbyAudioParamClass {
		public String user_location_x;
		public String user_location_y;
		public int page;
		public int pagesize;
	}

	/** 字段与排行榜铃音 RankedAudioRstListClass 相同 */
	public static class DownloadNearbyAudioRstListClass extends RankedAudioRstListClass {
	}

	public interface InterfaceDownloadNearbyAudioListCallBack {
		void onSuccess(int iCode, List<DownloadNearbyAudioRstListClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	// 某个用户最新发布的铃音
	public static class DownloadParamClass {
		public String target_int_id;
	}

	/**
	 * One object is delivered despite the List in the name; the callback below takes a single
	 * instance.
	 */
	public static class DownloadMusicRstListClass {
		public String file_title;
		public String file_url;
		public String file_upload_time;
		public String play_times;
		public String cover;
	}

	public interface InterfaceDownloadMusicCallBack {
		void onSuccess(int iCode, DownloadMusicRstListClass m_RstClass);

		void onError(int icode, String strErrMsg);
	}

	/* ---------------- 七牛上传与照片墙 ---------------- */

	public static class UploadQiuTokenParamClass {
		/**
		 * Only the user id is sent; onSuccess returns the upload token as a string.
		 */
		public String my_int_id;
	}

	public interface InterfaceUploadQiNiuTokenCallBack {
		void onSuccess(int iCode, String token);

		void onError(int icode, String strErrMsg);
	}

	public static class SaveUploadPictureWallClass {
		public String my_int_id;
		public String photo_key;
	}

	public interface SaveUploadPictureWallCallBack {
		void onSuccess(int iCode, String strSuccessMsg);

		void onError(int icode, String strErrMsg);
	}

	public static class UpdatePictureWallClass {
		public String my_int_id;
		public String attachment_key;
		/**
		 * pid names the wall entry; the same pid is used by DeletePictureWallClass and returned in
		 * UserPictureWallClassParam.
		 */
		public String pid;
	}

	public interface UpdatePictureWallCallBack {
		void onSuccess(int iCode, String strSuccessMsg);

		void onError(int icode, String strErrMsg);
	}

	public static class DeletePictureWallClass {
		public String my_int_id;
		public String pid;
	}

	public interface DeletePictureWallCallBack {
		void onSuccess(int iCode, String strSuccessMsg);

		void onError(int icode, String strErrMsg);
	}

	public static class UserPictureWallClassParam {
		public String pid;
		public String attachment_suolue;
		public String attachment_key_suolue;
	}

	public interface GetUserPictureWallCallBack {
		void onSuccess(int iCode, List<UserPictureWallClassParam> m_list);

		void onError(int icode, String strErrMsg);
	}

	/* ---------------- 专属铃音 ---------------- */

	public static class SendExclusiveAudioParamClass {
		public String my_int_id;
		public String ly_to_id;
		public String ly_type; // "1" 普通, "2" 神秘
		public String ly_name;
		public String ly_key;
		public String ly_pic_key;
		/**
		 * For example "07:30". ly_type and ly_date are strings here, while
		 * ExclusiveAudioReceiverListClass holds ly_type as an int.
		 */
		public String ly_date; // HH:mm
	}

	public interface InterfaceSendAudioCallBack {
		void onSuccess(int iCode, String strSuccessMsg);

		void onError(int icode, String strErrMsg);
	}

	public static class GetExclusiveAudioSendParamClass {
		public String my_int_id;
		public int page;
		public int pagesize;
	}

	public static class ExclusiveAudioSendListClass {
		public String lyid;
		public String ly_name;
		public String ly_date;
		public String ly_type;
		public String to_int_id;
		public String to_nickname;
		public String to_profile;
		public String to_profile_key;
		public String to_profile_suolue;
		public String to_profile_key_suolue;
		public String ly_key;
		public String ly_url;
		public String ly_pic_key;
		public String ly_pic_url;
		public String ly_pic_url_suolue;
		public String ly_pic_key_suolue;
		public String status;
		public int ly_send_failed_id;
		// 服务器返回的都是已发送成功的, 本地发送失败的记录置为 false
		public boolean myIsSendSuccess = true;
	}

	public interface GetExclusiveAudioSendCallBack {
		void onSuccess(int iCode, List<ExclusiveAudioSendListClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	public static class GetExclusiveAudioReceiverParamClass {
		public String my_int_id;
		public int page;
		public int pagesize;
	}

	/**
	 * Serializable, so an entry can travel in an Intent or Bundle. Because serialVersionUID stays
	 * 1L, copies serialized before a field change still load, with new fields at their defaults.
	 */
	public static class ExclusiveAudioReceiverListClass implements Serializable {
		private static final long serialVersionUID = 1L;
		public String lyid;
		public String ly_name;
		public String ly_date;
		/**
		 * An int here, so this class needs a numeric ly_type in the reply, whereas the send list
		 * keeps it as a string.
		 */
		public int ly_type;
		public String from_int_id;
		public String nickname;
		public String age;
		public String gender;
		public String occupation;
		public String profile;
		public String profile_key;
		public String profile_suolue;
		public String profile_key_suolue;
		public String ly_key;
		public String ly_url;
		public String ly_pic_key;
		public String ly_pic_url;
		public String ly_pic_url_suolue;
		public String ly_pic_key_suolue;
		public String status; // "0" 未处理, "1" 已启用, "-1" 已拒绝
	}

	public interface GetExclusiveAudioReceiverCallBack {
		void onSuccess(int iCode, List<ExclusiveAudioReceiverListClass> result, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	public static class OperationExclusiveAudioParamClass {
		public String lyid;
		/**
		 * Uses the same 1 and -1 values as ExclusiveAudioReceiverListClass.status, but as an int
		 * rather than a string.
		 */
		public int status; // 1 启用, -1 拒绝
	}

	public interface OperationExclusiveAudioCallBack {
		void onSuccess(int iCode, String result);

		void onError(int icode, String strErrMsg);
	}

	/* ---------------- 睡眠数据排行 ---------------- */

	public static class GetFriendsSleepDataListParamClass {
		public String my_int_id;
		public String date_of_data;
		public int page;
		public int pagesize;
	}

	public static class FriendsSleepDataListParamClass {
		public String int_id;
		public String nickname;
		public String age;
		public String gender;
		public String occupation;
		public String profile;
		public String profile_key;
		public String profile_suolue;
		public String profile_key_suolue;
		/**
		 * The sleep value is a string, so callers must parse it before ranking or drawing.
		 */
		public String sleep;
	}

	public interface InterfaceFriendsSleepDataListCallBack {
		void onSuccess(int iCode, List<FriendsSleepDataListParamClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}

	public static class GetNearbySleepDataListParamClass {
		public String date_of_data;
		public String user_location_x;
		public String user_location_y;
		public int page;
		public int pagesize;
	}

	/** 字段与好友睡眠排行 FriendsSleepDataListParamClass 相同 */
	public static class NearbySleepDataListParamClass extends FriendsSleepDataListParamClass {
	}

	/**
	 * The nearby items extend FriendsSleepDataListParamClass, so they can be passed to any code
	 * written for the friends list.
	 */
	public interface InterfaceNearbySleepDataListCallBack {
		void onSuccess(int iCode, List<NearbySleepDataListParamClass> m_list, int pageCount);

		void onError(int icode, String strErrMsg);
	}
}
