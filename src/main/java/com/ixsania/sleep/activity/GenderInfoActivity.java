/*
 * Lets the user pick a gender, saves it as "01" or "02" in PreManager, and marks the profile as
 * changed. In update mode it starts the background upload through updateInfoState, shows a short
 * progress dialog, broadcasts the user-change action and closes. Otherwise it passes the choice to
 * BirthInfoActivity as "male" or "female".
 */
package com.ixsania.sleep.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ProgressUtils;
import com.ixsania.sleep.utils.ToastManager;

/**
 * 性别选择界面：首次使用时为个人信息第一步（之后是出生年份、职业、作息时间），
 * 从个人资料进入时（isUpdateGender）只修改性别。
 */
public class GenderInfoActivity extends BaseActivity {

	private View iv_male, iv_female;
	private Button btn_next;
	// "01" 男，"02" 女，空为未选择
	private String gender = "";
	//是否修改性别，默认为：否
	private boolean isUpdateGender = false;
	private ProgressUtils progressUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_gender);

		isUpdateGender = getIntent().getBooleanExtra("isUpdateGender", false);

		iv_male = findViewById(R.id.iv_male);
		iv_female = findViewById(R.id.iv_female);
		btn_next = (Button) findViewById(R.id.btn_next);
		iv_male.setOnClickListener(this);
		iv_female.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		findViewById(R.id.ib_return_gender).setOnClickListener(this);

		if (isUpdateGender) {
			// 修改时显示当前的性别
			selectGender(PreManager.instance().getUserGender(this));
			btn_next.setText("确定");
		}
	}

	/**
	 * Keeps the field and both views' selected states in step. Any other value, such as "",
	 * selects neither view.
	 */
	private void selectGender(String g) {
		gender = g;
		iv_male.setSelected("01".equals(g));
		iv_female.setSelected("02".equals(g));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_male:
			selectGender("01");
			break;
		case R.id.iv_female:
			selectGender("02");
			break;
		case R.id.ib_return_gender:
			finish();
			break;
		case R.id.btn_next:
			// Also covers update mode when no valid gender was stored before.
			if (!"01".equals(gender) && !"02".equals(gender)) {
				ToastManager.getInstance(this).show("请选择性别");
				break;
			}
			PreManager.instance().saveUserGender(this, gender);
			// The flag must be "1" before updateInfoState, or that method returns without
			// uploading.
			PreManager.instance().saveUpdateUserInfoState(this, "1");
			if (isUpdateGender) {
				progressUtils = new ProgressUtils(this);
				progressUtils.setMessage("正在提交");
				progressUtils.show();
				// 更新个人信息
				updateInfoState();
				// The 200 ms delay does not wait for the upload thread. The toast, broadcast and
				// finish happen whatever the server replies, and the reply only decides whether
				// the changed flag is cleared.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (progressUtils != null) {
							progressUtils.dismiss();
						}
						ToastManager.getInstance(GenderInfoActivity.this).show("更新成功");
						Intent intent = new Intent();
						intent.setAction("com.xiangcheng.user.USER_MESSAGE_CHANGE");
						sendBroadcast(intent);
						finish();
					}
				}, 200);
			} else {
				Intent intent = new Intent(this, BirthInfoActivity.class);
				// The next screen gets "male" or "female", not the stored code.
				intent.putExtra("gender", "01".equals(gender) ? "male" : "female");
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
