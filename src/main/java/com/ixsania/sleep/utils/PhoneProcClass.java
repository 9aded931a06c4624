/*
 * Four phone-related server calls. Each method builds a fresh list of form pairs, posts it with
 * HttpUtils.post to its own script, and maps the numeric reply code onto the caller's callback.
 * Three calls treat CODE_OK as success, and the registration check treats PHONE_NOT_REGISTERED as
 * success. Every other code goes to onError with the text from HttpUtils.msg, given the reply and
 * a fallback. ResetPassword sends no verification code, so VerifyCode has to succeed first.
 */
package com.ixsania.sleep.utils;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceCheckPhoneNumCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceRequestRegCodeCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceResetPassWordRstCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.InterfaceVerificationCodeRstCallBack;
import com.ixsania.sleep.utils.InterFaceUtilsClass.ResetPassWordParamClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.VerificationCodeParamClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 手机号、短信验证码和找回密码相关的服务器接口。请求在后台线程提交, 回调在主线程执行。
 */
public class PhoneProcClass {

	/** 手机号未注册(查询手机号时的成功结果) */
	private static final int PHONE_NOT_REGISTERED = 4059;

	/**
	 * The context is accepted but not stored, and no method here uses it.
	 */
	public PhoneProcClass(Context context) {
	}

	// 查询手机号是否已注册/绑定: 未注册时 onSuccess(4059), 已注册或出错时 onError
	public void CheckPhoneRegStat(String phone, final InterfaceCheckPhoneNumCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_phone_num", phone));
		// callBack is final so the anonymous Reply can capture it.
		HttpUtils.post("check_phone_registered.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				// The sense is inverted: any code other than 4059, CODE_OK included, reaches
				// onError with the fallback 手机号已注册 unless the reply supplies its own text.
				if (code == PHONE_NOT_REGISTERED) {
					callBack.onSuccess(code);
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "手机号已注册"));
				}
			}
		});
	}

	// 请求发送短信验证码
	public void RequestRegCode(String phone, final InterfaceRequestRegCodeCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_phone_num", phone));
		HttpUtils.post("request_verification_code.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code);
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "获取验证码失败"));
				}
			}
		});
	}

	// 校验手机号和验证码(找回密码第一步)
	public void VerifyCode(VerificationCodeParamClass param, final InterfaceVerificationCodeRstCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_phone_num", param.my_phone_num));
		params.add(new BasicNameValuePair("verification_code", param.verification_code));
		HttpUtils.post("check_verification_code.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code);
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "验证码错误"));
				}
			}
		});
	}

	// 设置新密码(找回密码第二步, 手机号已在第一步验证)
	public void ResetPassword(ResetPassWordParamClass param, final InterfaceResetPassWordRstCallBack callBack) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("my_phone_num", param.my_phone_num));
		params.add(new BasicNameValuePair("my_int_pwd", param.my_int_pwd));
		HttpUtils.post("reset_password.php", params, new HttpUtils.Reply() {
			@Override
			void onReply(int code, JsonObject rst) {
				if (code == HttpUtils.CODE_OK) {
					callBack.onSuccess(code);
				} else {
					callBack.onError(code, HttpUtils.msg(rst, "密码修改失败"));
				}
			}
		});
	}
}
