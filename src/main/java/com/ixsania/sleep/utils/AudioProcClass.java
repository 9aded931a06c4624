/*
 * Client for the audio-related server scripts. Each method copies its arguments into form fields,
 * hands them to HttpUtils.post with a script name, and turns the reply into exactly one callback
 * call. A reply whose response equals HttpUtils.CODE_OK goes to onSuccess with fields read from
 * the reply. Any other code, including the network-failure code 0, goes to onError with the
 * reply's msg or a fixed fallback text. Instances hold no state, so one object can serve any
 * number of overlapping requests.
 */
package com.ixsania.sleep.utils;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsania.sleep.utils.InterFaceUtilsClass.AudioInfoClassParam;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadFriendAudioParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadMusicRstListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadNearbyAudioParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadNearbyAudioRstListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadRankAudioListParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DownloadUserAudioListParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.FriendsAudioRstListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetAudioInfoByAudiodIdURLCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDeletePublicAudioCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDownloadFriendAudioListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDownloadMusicCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDownloadNearbyAudioListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceDownloadRankListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUploadAudioInfoCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUserAudioListCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.RankedAudioRstListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ReceiverAudioDonotOperatorNumCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UploadAudioInfoClassParam;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserAudioListClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 公共铃音相关的服务器接口。请求在后台线程提交, 回调在主线程执行。
 * 分页接口回调的最后一个参数是总页数。
 */
public class AudioProcClass {

	/**
	 * The Context is neither kept nor used; construction has no effect.
	 */
	public AudioProcClass(Context context) {
	}

	// 收到的专属铃音中还未处理的个数
	public void ReceiverAudioDonotOperator(String my_int_id, final ReceiverAudioDonotOperatorNumCallBack callBack) {
		// Example: a reply {"response":2000,"count":3} yields onSuccess(2000, 3); a missing or
		// non-numeric count yields 0 rather than an error.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", my_int_id));
		HttpUtils.post("get_pending_receive_count.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.intValue(rst, "count"));
				} else {
					// code is either the server's response or 0 after a network failure, when msg
					// already holds the network message; the fallback text appears only when the
					// server sent no msg or an empty one.
					callBack.onError(code, HttpUtils.msg(rst, "获取待接收铃音失败"));
				}
			}
		});
	}

	// 单个铃音的详情和下载地址
	public void GetAudioInfoByAudiodId(String lyid, final GetAudioInfoByAudiodIdURLCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lyid", lyid));
		HttpUtils.post("get_audio_info.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// The whole reply object, response and msg included, goes to Gson, so
					// AudioInfoClassParam fields are filled from top-level keys by name and keys
					// without a matching field are ignored.
					callBack.onSuccess(code, HttpUtils.gson.fromJson(rst, AudioInfoClassParam.class));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取铃音信息失败"));
				}
			}
		});
	}

	// 排行榜铃音(分页)
	public void DownloadRankList(DownloadRankAudioListParamClass param, final InterfaceDownloadRankListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// page and pagesize go out as String.valueOf text; the callback gets an empty list, never
		// null, when audio_list is absent, and 0 pages when page_count is absent.
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_ranked_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.list(rst, "audio_list", RankedAudioRstListClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取铃音列表失败"));
				}
			}
		});
	}

	// 某个用户发布的铃音
	public void GetUserAudioList(DownloadUserAudioListParamClass param, final InterfaceUserAudioListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Same reply shape as DownloadRankList, parsed into UserAudioListClass items; only the
		// user id is added to the paging fields.
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_user_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.list(rst, "audio_list", UserAudioListClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取发布的铃音失败"));
				}
			}
		});
	}

	// 发布铃音(音频和封面已上传到七牛)
	public void UploadAudioInfo(UploadAudioInfoClassParam param, final InterfaceUploadAudioInfoCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Null fields are still sent, as a name with an empty value, because doPost skips encoding
		// a null value. On success the callback gets the server's msg or the fixed success text,
		// not any data.
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		params.add(new BasicNameValuePair("file_title", param.file_title));
		params.add(new BasicNameValuePair("file_url_key", param.file_url_key));
		params.add(new BasicNameValuePair("public_cover_key", param.public_cover_key));
		params.add(new BasicNameValuePair("user_location_x", param.user_location_x));
		params.add(new BasicNameValuePair("user_location_y", param.user_location_y));
		HttpUtils.post("upload_public_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "上传铃音成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "上传铃音失败"));
				}
			}
		});
	}

	// 取消发布铃音
	public void DeletePublicAudio(String lyid, final InterfaceDeletePublicAudioCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lyid", lyid));
		// Only lyid is sent; the reply's msg is passed on both paths, with a fixed text when it is
		// missing.
		HttpUtils.post("delete_public_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "删除成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "删除失败"));
				}
			}
		});
	}

	// 好友的铃音(分页)
	public void DownloadFriendAudio(DownloadFriendAudioParamClass param, final InterfaceDownloadFriendAudioListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Paging and defaults as in DownloadRankList, with items parsed as
		// FriendsAudioRstListClass.
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_friends_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.list(rst, "audio_list", FriendsAudioRstListClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取好友铃音失败"));
				}
			}
		});
	}

	// 附近的铃音(分页), x 为经度, y 为纬度
	public void DownloadNearbyAudio(DownloadNearbyAudioParamClass param, final InterfaceDownloadNearbyAudioListCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The coordinates are passed through as the caller's strings, with no parsing or range
		// check here.
		params.add(new BasicNameValuePair("user_location_x", param.user_location_x));
		params.add(new BasicNameValuePair("user_location_y", param.user_location_y));
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_nearby_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.list(rst, "audio_list", DownloadNearbyAudioRstListClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取附近铃音失败"));
				}
			}
		});
	}

	// 某个用户最新发布的铃音
	public void DownloadAudio(DownloadParamClass param, final InterfaceDownloadMusicCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target_int_id", param.target_int_id));
		HttpUtils.post("download_user_latest_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// As in GetAudioInfoByAudiodId, the whole reply is mapped into
					// DownloadMusicRstListClass rather than a sub-key.
					callBack.onSuccess(code, HttpUtils.gson.fromJson(rst, DownloadMusicRstListClass.class));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取铃音失败"));
				}
			}
		});
	}
}
