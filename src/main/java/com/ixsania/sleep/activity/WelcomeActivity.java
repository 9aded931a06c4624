/*
 * Routes the launch screen: first-time users go to the gender setup step and everyone else to the
 * main screen. The activity then finishes at once, so Back never returns to it.
 */
package com.ixsania.sleep.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.PreManager;

/**
 * 启动界面：首次使用进入个人信息设置（性别 → 出生年份 → 职业 → 作息时间 → 主界面），
 * 否则直接进入主界面。
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		if (PreManager.instance().getIsFirstUse(this)) {
			startActivity(new Intent(this, GenderInfoActivity.class));
		} else {
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
}
