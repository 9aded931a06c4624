/*
 * Lets the user switch a hide setting with one checkbox. The box starts from the locally stored
 * value, and each tap sends the new state to the server through UserManagerProcClass while a
 * progress dialog shows. The stored value changes only after the server accepts it.
 */
package com.ixsania.sleep.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.InterFaceUtilsClass;
import com.ixsania.sleep.utils.PreManager;
import com.ixsania.sleep.utils.ToastManager;
import com.ixsania.sleep.utils.UserManagerProcClass;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

	private CheckBox checkBox ;
	private ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		
		initView();
	}
	
	/**
	 * 初始化
	 */
	private void initView() {
		((TextView) findViewById(R.id.conshare_title)).setText("隐私设置");
		checkBox = (CheckBox) findViewById(R.id.privacy_check);
		checkBox.setChecked(PreManager.instance().getUserHide(this));
		checkBox.setOnClickListener(this);
		pDialog = new ProgressDialog(this);
	}
	
	/**
	 * 点击返回
	 */
	public void back(View v) {
		finish();
	}
	/**
	 * 点击
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacy_check:
			// A CheckBox has already toggled itself when its click listener runs, so this is the
			// new state, sent as 1 or 0.
			boolean isCheck = checkBox.isChecked();
			pDialog.show();
			InterFaceUtilsClass.UserHideParamClass hideParam = new InterFaceUtilsClass.UserHideParamClass();
			hideParam.my_int_id = PreManager.instance().getUserId(this);
			if(isCheck){
				hideParam.hiding = "1";
			} else {
				hideParam.hiding = "0";
			}
			UserManagerProcClass userManager = new UserManagerProcClass(this);
			userManager.UserHideSetting(hideParam, new InterFaceUtilsClass.InterfaceNearbyUserHideListCallBack() {
				
				@Override
				public void onSuccess(int iCode,String result) {
					pDialog.dismiss();
					ToastManager.getInstance(PrivacyActivity.this).show("设置成功");
					// Saved only after success, so the stored flag follows what the server
					// accepted.
					PreManager.instance().saveUserHide(PrivacyActivity.this, checkBox.isChecked());
				}
				
				@Override
				public void onError(int icode, String strErrMsg) {
					pDialog.dismiss();
					if(icode == 3001){
						ToastManager.getInstance(PrivacyActivity.this).show(strErrMsg);
					} else {
						ToastManager.getInstance(PrivacyActivity.this).show("设置失败");
					}
					// On any failure the box is flipped back to its earlier state. Code 3001 shows
					// the server's message, and other codes show a general failure toast.
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
			break;

		default:
			break;
		}
	}

}
