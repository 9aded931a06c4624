/*
 * Lets the user set a new password for the phone number passed in the launching intent's
 * phoneNumber extra. Each of the two text fields has a live icon. Text watchers and focus
 * listeners show a check or an error icon by the 6-to-20-character rule, and for the confirmation
 * field also by whether it equals the first field. The first field's watcher keeps pwd up to date
 * so the confirmation watcher can compare against it. The OK button reads both fields again,
 * checks them in order and calls resetPwd, which sends the number and the new password through
 * PhoneProcClass.
 */
package com.ixsania.sleep.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PhoneProcClass;
import com.ixsania.sleep.utils.ToastManager;

public class ResetActivity extends BaseActivity {


    private EditText et_password;
    private EditText et_password_affirm;
    private ImageView state_password_state;
    private ImageView state_password_affirm_state;
    private Context context;
    /**
     * Holds the first field's latest text. Its watcher and the OK handler write it; the
     * confirmation watcher and resetPwd read it.
     */
    private String pwd = null;
    private String pwd_again = null;
    /**
     * Read from the intent only when OK is pressed, and null until then.
     */
    private String phoneNumber = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        context = this;
        initView();
    }


    private void initView() {
        findViewById(R.id.btn_reset_ok).setOnClickListener(this);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password_affirm = (EditText) findViewById(R.id.et_password_affirm);
        state_password_state = (ImageView) findViewById(R.id.state_password_state);
        state_password_affirm_state = (ImageView) findViewById(R.id.state_password_affirm_state);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Icon rule: 5 characters or fewer hides the icon, 6 to 20 shows the check, and 21
                // or more shows the error icon. For example, length 8 gives the check and length
                // 25 gives the error.
                int len = s.toString().length();
                pwd = s.toString();
                if (len > 5) {
                    state_password_state.setVisibility(View.VISIBLE);
                    if (len < 21) {
                        state_password_state.setBackgroundResource(R.drawable.login_correct_operation);
                    } else {
                        state_password_state.setBackgroundResource(R.drawable.login_error_format);
                    }
                } else {
                    state_password_state.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String password = et_password.getText().toString();
                String passwordAffirm = et_password_affirm.getText().toString();
                int length = et_password.getText().toString().length();
                int affirmLength = et_password_affirm.getText().toString().length();

                if (hasFocus) {
                    et_password.setBackgroundResource(R.drawable.textbox_hover);
                    if (length < 6) {
                        state_password_state.setVisibility(View.INVISIBLE);
                    } else {
                        state_password_state.setVisibility(View.VISIBLE);
                        if (length > 5 && length < 21) {
                            state_password_state.setBackgroundResource(R.drawable.login_correct_operation);
                        } else {
                            state_password_state.setBackgroundResource(R.drawable.login_error_format);
                        }
                    }
                    // Unlike the watcher, this shows the confirmation icon for any non-empty text,
                    // so a 3-character confirmation shows the error icon when the first field
                    // gains focus. It also rechecks the match after the first field was edited, a
                    // change the confirmation watcher does not see.
                    if (affirmLength != 0) {
                        state_password_affirm_state.setVisibility(View.VISIBLE);
                        if (affirmLength > 5 && affirmLength < 21 && password.equals(passwordAffirm)) {
                            state_password_affirm_state.setBackgroundResource(R.drawable.login_correct_operation);
                        } else {
                            state_password_affirm_state.setBackgroundResource(R.drawable.login_error_format);

                        }
                    } else {
                        state_password_affirm_state.setVisibility(View.INVISIBLE);
                    }
                } else {
                    et_password.setBackgroundResource(R.drawable.textbox);
                    // On losing focus, only the icon image changes and its visibility is left as
                    // the watcher set it, so a short entry keeps its icon hidden.
                    if (length > 5 && length < 21) {
                        state_password_state.setBackgroundResource(R.drawable.login_correct_operation);
                    } else {
                        state_password_state.setBackgroundResource(R.drawable.login_error_format);
                    }
                }

            }
        });

        et_password_affirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.toString().length();
                if (len > 5) {
                    state_password_affirm_state.setVisibility(View.VISIBLE);
                    // Compares against pwd as it is at this keystroke; later edits to the first
                    // field do not run this check again.
                    if (len < 21 && s.toString().equals(pwd)) {
                        state_password_affirm_state.setBackgroundResource(R.drawable.login_correct_operation);
                    } else {
                        state_password_affirm_state.setBackgroundResource(R.drawable.login_error_format);
                    }
                } else {
                    state_password_affirm_state.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et_password_affirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                int length = et_password.getText().toString().length();
                if (hasFocus) {
                    et_password_affirm.setBackgroundResource(R.drawable.textbox_hover);
                    // Makes the first field's icon visible, so an empty or short first password
                    // shows the error icon as soon as the confirmation field gets focus.
                    state_password_state.setVisibility(View.VISIBLE);
                    if (length > 5 && length < 21) {
                        state_password_state.setBackgroundResource(R.drawable.login_correct_operation);
                    } else {
                        state_password_state.setBackgroundResource(R.drawable.login_error_format);
                    }

                } else {
                    et_password_affirm.setBackgroundResource(R.drawable.textbox);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_reset_ok:
                // Both values are read again here instead of relying on the watchers.
                pwd = et_password.getText().toString();
                pwd_again = et_password_affirm.getText().toString();
                phoneNumber = getIntent().getStringExtra("phoneNumber");
                // The checks run in this order: both fields non-empty, phone number present, each
                // length 6 to 20, then equality. The first check that fails shows its toast and
                // stops. A missing phone number shows the same message as an empty password.
                if (!TextUtils.isEmpty(pwd)) {
                    if (!TextUtils.isEmpty(pwd_again)) {
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            if (pwd.length() >= 6 && pwd.length() <= 20) {
                                if (pwd_again.length() >= 6 && pwd_again.length() <= 20) {
                                    if (pwd.equals(pwd_again)) {
                                        resetPwd();
                                    } else {
                                        ToastManager.getInstance(context).show("两次输入的密码不一致");
                                    }
                                } else {
                                    ToastManager.getInstance(context).show("密码位数为6到20位字符");
                                }
                            } else {
                                ToastManager.getInstance(context).show("密码位数为6到20位字符");

                            }
                        } else {
                            ToastManager.getInstance(context).show("密码输入不能为空");
                        }
                    } else {
                        ToastManager.getInstance(context).show("密码输入不能为空");
                    }
                } else {
                    ToastManager.getInstance(context).show("密码输入不能为空");
                }
                break;
            default:
                break;
        }
    }

    private void resetPwd() {

        InterFaceUtilsClass interFaceUtils = new InterFaceUtilsClass();
        // ResetPassWordParamClass is a non-static inner class, so it needs an InterFaceUtilsClass
        // instance and the outer.new form.
        InterFaceUtilsClass.ResetPassWordParamClass resetParam = interFaceUtils.new
                ResetPassWordParamClass();
        resetParam.my_phone_num = phoneNumber;
        resetParam.my_int_pwd = pwd;
        PhoneProcClass phoneProc = new PhoneProcClass(context);
        phoneProc.ResetPassword(resetParam, new InterFaceUtilsClass
                .InterfaceResetPassWordRstCallBack() {
            @Override
            public void onSuccess(int iCode) {
                ToastManager.getInstance(context).show("密码修改成功");
                finish();
            }

            @Override
            public void onError(int icode, String strErrMsg) {
                // Shows the server's message and keeps the screen open for another try; only
                // success closes it.
                ToastManager.getInstance(context).show(strErrMsg);
            }
        });
    }

    public void back(View view) {
        finish();
    }
}
