/*
 * Lets the user edit their nickname. The field is prefilled from PreManager, and the save button
 * checks the text is non-empty before calling updateUserNickname. That method shows a progress
 * dialog and sends a URL-encoded nickname through UserManagerProcClass. On success the plain
 * nickname is stored locally, a change broadcast is sent and the screen closes; on error a toast
 * shows the server message and the screen stays open for another try. The progress dialog is kept
 * in a field so onDestroy can dismiss it.
 */
package com.ixsania.sleep.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 更改用户昵称
 * */
public class UpdateUserNicknameActivity extends BaseActivity {

	private EditText et_nick_edit;
	private ProgressUtils pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_user_nickname);

		initView();
	}

	private void initView() {
		et_nick_edit = (EditText) findViewById(R.id.et_nick_edit);
		et_nick_edit.setText(PreManager.instance().getUserNickname(this));

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = PreManager.instance().getUserId(UpdateUserNicknameActivity.this);
				String newNickname = et_nick_edit.getText().toString();
				// TextUtils.isEmpty only rejects a zero-length string, so a nickname made of
				// spaces is still sent.
				if (!TextUtils.isEmpty(newNickname)) {
					updateUserNickname(userId, newNickname);
				} else {
					ToastManager.getInstance(UpdateUserNicknameActivity.this).show("昵称不能为空");
				}
			}
		});

		findViewById(R.id.ib_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_nick_edit.setText("");
			}
		});
	}

	public void back(View view) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// pb stays null until the first save, so this check skips dismissing a dialog that was
		// never created.
		if (pb != null) {
			pb.dismiss();
		}
	}

	/**
	 * 更改昵称
	 * */
	private void updateUserNickname(String my_int_id, final String my_int_nickname) {
		pb = new ProgressUtils(this);
		pb.setCanceledOnTouchOutside(false);
		pb.setMessage("正在更新...");
		pb.show();

		InterFaceUtilsClass.UpdateUserNicknameParamClass nicknameParam = new InterFaceUtilsClass.UpdateUserNicknameParamClass();
		nicknameParam.my_int_id = my_int_id;
		try {
			// The server receives the percent-encoded form; for example a space becomes "+". If
			// encoding threw, my_int_nickname would be left unset.
			nicknameParam.my_int_nickname = URLEncoder.encode(my_int_nickname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final UserManagerProcClass userManager = new UserManagerProcClass(this);
		userManager.UpdateUserNickname(nicknameParam,
				new InterFaceUtilsClass.InterfaceUpdateuserNicknameCallBack() {
					@Override
					public void onSuccess(int iCode, String strSuccessMsg) {
						pb.cancel();
						ToastManager.getInstance(UpdateUserNicknameActivity.this).show("昵称修改成功");
						// The local copy keeps the raw text from the field, not the encoded value
						// sent to the server.
						PreManager.instance().saveUserNickname(UpdateUserNicknameActivity.this, my_int_nickname);

						Intent intent = new Intent();
						// Receivers registered for this action can reload the user's details after
						// the rename.
						intent.setAction("com.xiangcheng.user.USER_MESSAGE_CHANGE");
						sendBroadcast(intent);

						finish();
					}

					@Override
					public void onErrorListener(int icode, String strErrMsg) {
						ToastManager.getInstance(UpdateUserNicknameActivity.this).show(strErrMsg);
						pb.cancel();
					}
				});
	}

}
