/*
 * Shows the installed version name and, on request, checks the server in the background for a
 * newer version. The result either updates a status line or opens a dialog that leads to the app
 * store. The dialog is built once in onCreate, and its buttons go through the same onClick as the
 * page's own buttons.
 */
package com.ixsania.sleep.activity;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.model.MyDialog;
import com.ixsania.sleep.model.Version;
import com.ixsania.sleep.utils.SleepUtils;

/**
 * 关于：显示当前版本，检查新版本
 */
public class AboutActivity extends BaseActivity {

	private TextView tv_update;
	private MyDialog updateDialog;// 有新版本时弹出的对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.layout_update).setOnClickListener(this);
		tv_update = (TextView) findViewById(R.id.tv_update);
		// Built once and reused for every check. Only its message text is replaced before each
		// show.
		updateDialog = new MyDialog(this, 0, 0, R.layout.dialog_update, 0, Gravity.CENTER, 0.96f, 0.0f);
		updateDialog.findViewById(R.id.btn_ok_update).setOnClickListener(this);
		updateDialog.findViewById(R.id.btn_cancel_update).setOnClickListener(this);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		try {
			// The version name comes from this app's own package. If the lookup fails, the trace
			// is printed and the label keeps its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tv_version.setText("V" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.layout_update:// 检查新版本
			checkUpdate();
			break;
		case R.id.btn_ok_update:// 去应用市场更新
			updateDialog.dismiss();
			SettingActivity.toMarket(this);
			break;
		case R.id.btn_cancel_update:
			updateDialog.dismiss();
			break;
		}
	}

	private void checkUpdate() {
		// checkVersion runs off the main thread, and onPostExecute touches the views back on the
		// main thread. doInBackground ignores the argument 1.
		new AsyncTask<Object, Object, Version>() {
			@Override
			protected Version doInBackground(Object... params) {
				return SleepUtils.checkVersion(getApplicationContext());
			}

			@Override
			protected void onPostExecute(Version result) {
				// A null result means the request failed. Otherwise checkIsUpdate decides whether
				// to show the dialog, whose message includes result.latest_version.
				if (result == null) {
					tv_update.setText(R.string.server_fault);
				} else if (SleepUtils.checkIsUpdate(AboutActivity.this)) {
					((TextView) updateDialog.findViewById(R.id.alert_message)).setText(
							getString(R.string.about_update_dialog_string, result.latest_version));
					updateDialog.show();
				} else {
					tv_update.setText(R.string.about_update_string);
				}
			}

		}.execute(1);
	}
}
