/*
 * Wraps the upload-token, picture-wall and exclusive-ringtone endpoints. Each method copies fields
 * of its parameter object into form pairs and posts them to one PHP script through HttpUtils.post.
 * In the Reply, HttpUtils.CODE_OK goes to onSuccess and every other code goes to onError. The
 * instance keeps no state and the context is not stored, so the calls need no set order. Success
 * payloads are read from the reply: a token string, a message, a typed list, or a list with a page
 * count.
 */
package com.ixsania.sleep.utils;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DeletePictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.DeletePictureWallClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioReceiverListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ExclusiveAudioSendListClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioReceiverCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioReceiverParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioSendCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetExclusiveAudioSendParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.GetUserPictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceSendAudioCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceUploadQiNiuTokenCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OperationExclusiveAudioCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.OperationExclusiveAudioParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SaveUploadPictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SaveUploadPictureWallClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.SendExclusiveAudioParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UpdatePictureWallCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UpdatePictureWallClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UploadQiuTokenParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.UserPictureWallClassParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 七牛上传凭证、照片墙和专属铃音相关的服务器接口。请求在后台线程提交, 回调在主线程执行。
 */
public class QiNiuFileManageClass {

	/**
	 * The context argument is accepted but not kept, and construction does nothing.
	 */
	public QiNiuFileManageClass(Context context) {
	}

	// 获取七牛上传凭证
	public void GetUploadQiniuToken(UploadQiuTokenParamClass param, final InterfaceUploadQiNiuTokenCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only the user id is sent. The token comes back in the reply's "token" field and is
		// passed on as a plain string.
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		HttpUtils.post("get_upload_token.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				// Success is judged by the code alone: only HttpUtils.CODE_OK reaches onSuccess,
				// and every other value goes to onError with the text for this endpoint.
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.string(rst, "token"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取上传凭证失败"));
				}
			}
		});
	}

	// 照片墙添加照片
	public void saveUploadPictureWall(SaveUploadPictureWallClass param, final SaveUploadPictureWallCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// photo_key is sent as given. This call only records a key on the server and does not
		// transfer any file.
		params.add(new BasicNameValuePair("photo_key", param.photo_key));
		HttpUtils.post("save_picture_wall.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// On success the callback gets message text, not a record of the new photo, so
					// the new entry's id is not returned here.
					callBack.onSuccess(code, HttpUtils.msg(rst, "上传成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "上传照片失败"));
				}
			}
		});
	}

	// 照片墙替换照片
	public void updatePictureWall(UpdatePictureWallClass param, final UpdatePictureWallCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// pid picks the photo to replace. The new key goes under attachment_key, a different field
		// name from photo_key in saveUploadPictureWall, and each name must match its own script.
		params.add(new BasicNameValuePair("pid", param.pid));
		params.add(new BasicNameValuePair("attachment_key", param.attachment_key));
		HttpUtils.post("update_picture_wall.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "修改成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "修改照片失败"));
				}
			}
		});
	}

	// 照片墙删除照片
	public void deletePictureWall(DeletePictureWallClass param, final DeletePictureWallCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// Removal is by pid together with the owner's id; no key is sent.
		params.add(new BasicNameValuePair("pid", param.pid));
		HttpUtils.post("delete_picture_wall.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "删除成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "删除照片失败"));
				}
			}
		});
	}

	// 获取照片墙
	public void getUserPictureWall(String my_int_id, final GetUserPictureWallCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Takes the id as a raw string instead of a parameter object, unlike the other methods
		// here.
		params.add(new BasicNameValuePair("my_int_id", my_int_id));
		HttpUtils.post("get_picture_wall.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// HttpUtils.list turns the picture_list array into UserPictureWallClassParam
					// objects before the callback sees it.
					callBack.onSuccess(code, HttpUtils.list(rst, "picture_list", UserPictureWallClassParam.class));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取照片墙失败"));
				}
			}
		});
	}

	// 给好友发送专属铃音
	public void SendExclusiveAudio(SendExclusiveAudioParamClass param, final InterfaceSendAudioCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// All seven fields are copied unchanged, including ly_date, which is not formatted here;
		// ly_to_id names the receiving friend.
		params.add(new BasicNameValuePair("ly_to_id", param.ly_to_id));
		params.add(new BasicNameValuePair("ly_type", param.ly_type));
		params.add(new BasicNameValuePair("ly_name", param.ly_name));
		params.add(new BasicNameValuePair("ly_key", param.ly_key));
		params.add(new BasicNameValuePair("ly_pic_key", param.ly_pic_key));
		params.add(new BasicNameValuePair("ly_date", param.ly_date));
		HttpUtils.post("send_exclusive_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.msg(rst, "发送成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "发送失败"));
				}
			}
		});
	}

	// 我发送的专属铃音(分页)
	public void SendExclusiveAudioList(GetExclusiveAudioSendParamClass param, final GetExclusiveAudioSendCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		// page and pagesize are ints turned into decimal text with String.valueOf; for example,
		// page 2 with pagesize 20 is sent as "2" and "20". Whether pages start at 0 or 1 is left
		// to the server.
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		HttpUtils.post("download_sent_exclusive_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// The second callback argument is page_count from the reply, which tells the
					// caller when no further page exists.
					callBack.onSuccess(code, HttpUtils.list(rst, "send_list", ExclusiveAudioSendListClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取发送记录失败"));
				}
			}
		});
	}

	// 我收到的专属铃音(分页)
	public void ReceiverExclusiveAudioList(GetExclusiveAudioReceiverParamClass param, final GetExclusiveAudioReceiverCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_int_id", param.my_int_id));
		params.add(new BasicNameValuePair("page", String.valueOf(param.page)));
		params.add(new BasicNameValuePair("pagesize", String.valueOf(param.pagesize)));
		// Uses the same request shape as SendExclusiveAudioList; only the script and the list key
		// (receive_list) differ.
		HttpUtils.post("download_received_exclusive_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code, HttpUtils.list(rst, "receive_list", ExclusiveAudioReceiverListClass.class),
							HttpUtils.intValue(rst, "page_count"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取接收记录失败"));
				}
			}
		});
	}

	// 启用(1)或拒绝(-1)收到的专属铃音
	public void OperationExclusiveAudio(OperationExclusiveAudioParamClass param, final OperationExclusiveAudioCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// No user id is sent: the record is picked by lyid only. status goes as its decimal text
		// with no check that it is 1 or -1.
		params.add(new BasicNameValuePair("lyid", param.lyid));
		params.add(new BasicNameValuePair("status", String.valueOf(param.status)));
		HttpUtils.post("operate_exclusive_audio.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					// Accept and reject both report through the same onSuccess with a message.
					callBack.onSuccess(code, HttpUtils.msg(rst, "操作成功"));
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "操作失败"));
				}
			}
		});
	}
}
