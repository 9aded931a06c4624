/*
 * Full-screen alarm screen. It registers itself with the application and wakes the display,
 * showing above the lock screen. When it is finishing, it tells AlarmService to stop ringing.
 */
package com.ixsania.sleep.activity.alar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ixsania.sleep.MyApplication;
import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.background.AlarmService;

public class AwakeAlarmActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.instance().addActivity(this);
		Window win = getWindow();
		// Lets the screen appear over the keyguard and dismiss it. The next flags turn the display
		// on and keep it lit while this screen is showing.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_awake_alarm);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开闹钟界面时停止响铃
		if (isFinishing()) {
			startService(new Intent(this, AlarmService.class).setAction(AlarmService.ACTION_STOP));
		}
	}
}
