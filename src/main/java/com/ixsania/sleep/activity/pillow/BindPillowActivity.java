package com.ixsania.sleep.activity.pillow;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.activity.BaseActivity;
import com.ixsania.sleep.fragment.BindPillowStep1;

public class BindPillowActivity extends BaseActivity {

	private FragmentManager fm;
	private final String bindStep1 = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_pillow);
		findViewById(R.id.back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("香橙智能枕头");
		initView();
	}

	private void initView() {
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isbind", false);
		bundle.putInt("screenWidth", getScreenWidth());
		BindPillowStep1 step1 = new BindPillowStep1();
		step1.setArguments(bundle);
		ft.replace(R.id.bind_pillow_content, step1, bindStep1);
		// Adding the first step to the back stack makes the entry count start at 1, which
		// goBack relies on.
		ft.addToBackStack(bindStep1);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
		}
		// Back is handled here; every other key (volume and the like) goes on to the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// 得到当前Fragment管理器中Fragment的个数
		int count = fm.getBackStackEntryCount();
		// With one entry left, popping would leave the container empty, so the activity finishes
		// instead.
		if (count > 1) {
			// 退回上一个Fragment
			fm.popBackStack();
		} else {
			finish();
		}
	}

}
