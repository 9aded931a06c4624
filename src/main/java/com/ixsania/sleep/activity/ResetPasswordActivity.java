/*
 * Runs the first step of a password reset. The user enters a mobile number, requests a code and
 * then submits the code for checking. A code request first asks PhoneProcClass for the number's
 * registration status. Only the error callback of that check requests a code and starts a Timer,
 * which posts a message to mHandler once a second. mHandler shows the countdown on btn_get_code
 * and restores the button at zero. A successful check opens ResetActivity and closes this screen;
 * the timer field is shared by the request path, the handler and onDestroy.
 */
package com.ixsania.sleep.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.InterFaceUtilsClass.VerificationCodeParamClass;
import com.ixsania.sleep.utils.PhoneProcClass;
import com.ixsania.sleep.utils.ToastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 重置密码页面
 *
 */
public class ResetPasswordActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Holds this activity for the toasts and intents built inside anonymous callbacks, where
	 * `this` would refer to the callback.
	 */
	private Context context;
	private EditText et_account_phone, et_authcode;
	private Button btn_get_code;
	/**
	 * Null until the first countdown starts; each new request cancels and replaces it, so at most
	 * one countdown is running.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		context = this;
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so it posts no further countdown messages once the screen is
		// gone.
		if (timer != null)
			timer.cancel();
	}

	public void back(View view) {
		finish();
	}

	private void initView() {
		et_account_phone = (EditText) this.findViewById(R.id.ett_phone_number);
		et_authcode = (EditText) this.findViewById(R.id.et_authcode1);
		btn_get_code = (Button) this.findViewById(R.id.btn_get_code1);
		btn_get_code.setOnClickListener(this);
		findViewById(R.id.btn_code_ok).setOnClickListener(this);
		// Each field swaps between a normal and a hover background as it gains or loses focus; the
		// code field uses the half-width variants.
		et_account_phone.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					et_account_phone
							.setBackgroundResource(R.drawable.textbox_hover);
				} else {
					et_account_phone
							.setBackgroundResource(R.drawable.textbox);
				}
			}
		});
		et_authcode.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					et_authcode
							.setBackgroundResource(R.drawable.textbox_half_hover);
				} else {
					et_authcode
							.setBackgroundResource(R.drawable.textbox_half);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		String phoneNumber;
		switch (v.getId()) {
		case R.id.btn_get_code1:
			phoneNumber = et_account_phone.getText().toString();
			// Only emptiness, length and the first character are checked. A "1" followed by ten
			// more characters passes, even if they are not digits. Ten characters fail with the
			// incorrect-number toast.
			if (!TextUtils.isEmpty(phoneNumber)) {
				if (phoneNumber.length() == 11
						&& phoneNumber.substring(0, 1).equals("1")) {
					getVerifyCode(phoneNumber);
				} else {
					ToastManager.getInstance(context).show("手机号码不正确，请核对后重新输入");
				}
			} else {
				ToastManager.getInstance(context).show("手机号码不能为空");
			}
			break;

		case R.id.btn_code_ok:
			String verification_code = et_authcode.getText().toString();
			phoneNumber = et_account_phone.getText().toString();
			// Both fields must be non-empty; the code itself is not checked for format here.
			if (!TextUtils.isEmpty(phoneNumber)
					&& !TextUtils.isEmpty(verification_code)) {
				if (phoneNumber.length() == 11
						&& phoneNumber.substring(0, 1).equals("1")) {
					checkVerificationCodePhoneNumber(phoneNumber,
							verification_code);
				} else {
					ToastManager.getInstance(context).show("手机号码不正确，请核对后重新输入");
				}
			} else {
				ToastManager.getInstance(context).show("手机号码和验证码不能为空");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 验证码认证
	 * @param phoneNumber 手机号
	 * @param verification_code 验证码
	 */
	private void checkVerificationCodePhoneNumber(final String phoneNumber,
			String verification_code) {
		// VerificationCodeParamClass is an inner class, so it needs an enclosing
		// InterFaceUtilsClass instance, hence the qualified `new`.
		InterFaceUtilsClass interFaceUtils = new InterFaceUtilsClass();
		VerificationCodeParamClass verificationCodeParamClass = interFaceUtils.new VerificationCodeParamClass();
		verificationCodeParamClass.my_phone_num = phoneNumber;
		verificationCodeParamClass.verification_code = verification_code;

		PhoneProcClass phoneClass = new PhoneProcClass(context);
		phoneClass.VerifyCode(verificationCodeParamClass,
				new InterFaceUtilsClass.InterfaceVerificationCodeRstCallBack() {

					@Override
					public void onSuccess(int iCode) {
						// The verified number is passed on, whatever the field holds by now.
						Intent intent = new Intent(context,
								ResetActivity.class);
						intent.putExtra("phoneNumber", phoneNumber);
						startActivity(intent);
						finish();
					}

					@Override
					public void onError(int icode, String strErrMsg) {
						ToastManager.getInstance(context).show(strErrMsg);
					}
				});
	}

	/**
	 * 获取验证码
	 * @param phoneNumber 手机号
	 */
	private void getVerifyCode(final String phoneNumber) {
		PhoneProcClass phoneClass = new PhoneProcClass(context);
		phoneClass.CheckPhoneRegStat(phoneNumber,
				new InterFaceUtilsClass.InterfaceCheckPhoneNumCallBack() {
			@Override
			public void onSuccess(int iCode) {
				// Only code 4059 is acted on here. Any success result, 4059 or not, ends without
				// requesting a code or starting the countdown.
				if (iCode == 4059) {
					ToastManager.getInstance(context).show("重置密码绑定手机未被注册，请直接注册后登陆");
				}
			}

			@Override
			public void onError(int icode, String strErrMsg) {
				// The countdown below starts as soon as RequestRegCode is called; it does not wait
				// for the request's onSuccess, which is empty.
				PhoneProcClass phoneClass = new PhoneProcClass(context);
				phoneClass
						.RequestRegCode(
								phoneNumber,
								new InterFaceUtilsClass.InterfaceRequestRegCodeCallBack() {
									@Override
									public void onSuccess(int iCode) {
									}

									@Override
									public void onError(int icode,
											String strErrMsg) {
										// On failure both fields are cleared, the countdown
										// timer is cancelled and the button restored.
										ToastManager.getInstance(context).show(
												"提示注册手机号无效，请重新输入");
										et_account_phone.setText(null);
										et_authcode.setText(null);
										if (timer != null)
											timer.cancel();
										// Message 0 takes the handler's reset branch. That branch
										// requires timer to be non-null, and the cancelled timer
										// still is.
										mHandler.sendEmptyMessage(0);
									}

								});
				// Delay 0 and period 1000 ms: messages 60, 59, ... 0 are sent one per second,
				// because waitTime is decremented after it is sent. A countdown still running
				// from an earlier tap is stopped first.
				if (timer != null)
					timer.cancel();
				timer = new Timer();
				timer.schedule(new TimerTask() {
					int waitTime = 60;

					@Override
					public void run() {
						mHandler.sendEmptyMessage(waitTime--);
					}
				}, 0, 1000);
			}
		});
	}

	/**
	 * Built without a Looper while the activity is constructed on the main thread, so
	 * handleMessage runs there even though the Timer posts from its own thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Zero ends the countdown: the button gets its label, background and clickability
			// back, but only if a timer was ever created.
			if (msg.what == 0) {
				if (timer != null) {
					timer.cancel();
					btn_get_code.setText("发送验证码");
					btn_get_code.setClickable(true);
					btn_get_code
							.setBackgroundResource(R.drawable.get_verification_code_button);
				}
			} else {
				// Any other value is shown as the seconds left; 60 gives "重新发送(60)s", and clicks
				// stay blocked.
				btn_get_code.setText("重新发送(" + msg.what + ")s");
				btn_get_code.setClickable(false);
				btn_get_code
						.setBackgroundResource(R.drawable.get_verification_code_button_prohibit);
			}
		}
	};

}
