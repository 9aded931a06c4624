/*
 * Binds a phone number to the current user in two steps. A tap on the get-code button checks the
 * number locally, asks PhoneProcClass whether it may be used, and then requests a verification
 * code while a 60-second countdown runs on the button. A tap on the confirm button sends the
 * number, the code and the stored user id through UserManagerProcClass. The countdown comes from a
 * Timer whose background task posts the seconds left to mHandler, and only mHandler changes the
 * button, on the main thread. The click path, the error callback and onDestroy all cancel the
 * shared timer field, and the outcome goes back to the caller as result code 1111 or 1110.
 */
package com.ixsania.sleep.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PhoneProcClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneBoundActivity extends BaseActivity {

    private Button btn_get_code;
    private EditText et_phone;
    private EditText et_authcode;
    /**
     * Null until the first successful phone check, then replaced on each new check; it is
     * cancelled on reset, on a failed code request and on destroy.
     */
    private Timer timer;
    /**
     * Message 0 ends the countdown and restores the button; any other value is the number of
     * seconds left and shows the button disabled. With the timer counting 60, 59, ... the label
     * counts down from 60 and the button is enabled again when 0 arrives. A 0 that arrives while
     * timer is null changes nothing.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                if (timer != null) {
                    timer.cancel();
                    btn_get_code.setText("发送验证码");
                    btn_get_code.setClickable(true);
                    btn_get_code.setBackgroundResource(R.drawable.get_verification_code_button);
                }
            } else {
                btn_get_code.setText("重新发送(" + msg.what + ")s");
                btn_get_code.setClickable(false);
                btn_get_code.setBackgroundResource(R.drawable.get_verification_code_button_prohibit);
            }

        }
    };
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_bound);
        context = this;
        initView();
    }

    private void initView() {
        btn_get_code = (Button) findViewById(R.id.btn_get_code1);
        btn_get_code.setOnClickListener(this);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_authcode = (EditText) findViewById(R.id.et_authcode1);
        findViewById(R.id.btn_return_phonebound).setOnClickListener(this);
        findViewById(R.id.btn_ok_bound).setOnClickListener(this);
        et_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_phone.setBackgroundResource(R.drawable.textbox_hover);
                } else {
                    et_phone.setBackgroundResource(R.drawable.textbox);
                }
            }
        });
        et_authcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et_authcode.setBackgroundResource(R.drawable.textbox_half_hover);
                } else {
                    et_authcode.setBackgroundResource(R.drawable.textbox_half);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the task from posting countdown messages to mHandler once the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_return_phonebound:
                finish();
                break;
            case R.id.btn_get_code1:
                String phoneNumber = et_phone.getText().toString();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Only the length and the first character are checked. An 11-character entry
                    // starting with 1 passes; a 10-character entry, or one starting with 2, gets
                    // the format toast. The server check comes next.
                    if (phoneNumber.length() == 11 && phoneNumber.substring(0, 1).equals("1")) {
                        getVerifyCode(phoneNumber);
                    } else {
                        ToastManager.getInstance(context).show("手机号码不正确，请核对后重新输入");
                    }
                } else {
                    ToastManager.getInstance(context).show("手机号码不能为空");
                }
                break;
            case R.id.btn_ok_bound:
                String phoneNum = et_phone.getText().toString();
                String verifyCode = et_authcode.getText().toString();
                // Confirm only needs both fields to be non-empty; the number's format is not
                // checked again here.
                if (!TextUtils.isEmpty(phoneNum)) {
                    if (!TextUtils.isEmpty(verifyCode)) {
                        phoneBound(phoneNum, verifyCode, PreManager.instance().getUserId(context));
                    } else {
                        ToastManager.getInstance(context).show("验证码不能为空");
                    }
                } else {
                    ToastManager.getInstance(context).show("手机号码不能为空");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks first whether the number can be bound. Only on success does it start the countdown and
     * request the code, so a rejected number never disables the button.
     */
    private void getVerifyCode(final String phoneNumber) {
        PhoneProcClass phoneProc = new PhoneProcClass(context);
        phoneProc.CheckPhoneRegStat(phoneNumber, new InterFaceUtilsClass.InterfaceCheckPhoneNumCallBack() {
            @Override
            public void onSuccess(int iCode) {
                // The countdown starts only once the phone check succeeds, before the code is
                // requested; a countdown still running from an earlier tap is stopped first. If
                // that request fails, the timer is cancelled again and the button restored.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    int waitTime = 60;

                    @Override
                    public void run() {
                        // Posts the current value and then decrements it, so the first message,
                        // sent at once with delay 0, is 60, and one more follows every second.
                        mHandler.sendEmptyMessage(waitTime--);
                    }
                }, 0, 1000);
                PhoneProcClass phoneProc = new PhoneProcClass(context);
                phoneProc.RequestRegCode(phoneNumber, new InterFaceUtilsClass.InterfaceRequestRegCodeCallBack() {
                    @Override
                    public void onSuccess(int iCode) {

                    }

                    @Override
                    public void onError(int icode, String strErrMsg) {

                        ToastManager.getInstance(context).show("提示绑定手机号无效，请重新输入");
                        if (timer != null) {
                            timer.cancel();
                        }
                        // Sends 0 so the handler restores the button; timer is still non-null
                        // here, which the handler needs before it acts.
                        mHandler.sendEmptyMessage(0);

                    }
                });
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                // Codes 4058, 40581 and 40582 also close the screen; any code not listed shows
                // nothing and leaves the screen as it is.
                switch (icode) {
                    case 4056:
                    case 4057:
                        ToastManager.getInstance(context).show("提示手机绑定失败，请稍后重新绑定");
                        break;
                    case 4058:
                    case 40581:
                    case 40582:
                        ToastManager.getInstance(context).show("手机号已绑定在其它账号上，无法再进行绑定，请确认后重新绑定");
                        finish();
                        break;
                }

            }
        });
    }

    /**
     * Always finishes the screen once the server answers. The caller tells success from failure by
     * result code 1111 or 1110, and on failure the server's message is shown first.
     */
    private void phoneBound(String phoneNumber, String verifyCode, String int_id) {
        InterFaceUtilsClass.OwerSavePhoneNumberParamClass phoneParam = new InterFaceUtilsClass.OwerSavePhoneNumberParamClass();
        phoneParam.my_phone_num = phoneNumber;
        phoneParam.target_int_id = int_id;
        phoneParam.verification_code = verifyCode;
        UserManagerProcClass userManager = new UserManagerProcClass(context);
        userManager.RegUserByPhone(phoneParam, new InterFaceUtilsClass.InterfaceOwerSavePhoneNumberCallBack() {
            @Override
            public void onSuccess(int iCode) {
                String boundMsg = PreManager.instance().getPlatformBoundMsg(context);
                // set the fourth binding flag to "1"
                PreManager.instance().savePlatformBoundMsg(context, boundMsg.subSequence(0, 3) + "1");
                setResult(1111);
                finish();
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                ToastManager.getInstance(context).show(strErrMsg);
                setResult(1110);
                finish();
            }
        });
    }
}
