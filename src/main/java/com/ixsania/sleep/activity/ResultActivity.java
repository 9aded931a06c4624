/*
 * Displays the string passed in the "result" extra in a single text view and uses no other input
 * or state.
 */
package com.ixsania.sleep.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixsania.sleep.R;

/**
 * 显示微信授权返回的结果
 */
public class ResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		TextView tv_result = (TextView) findViewById(R.id.tv_result);
		tv_result.setText(getIntent().getStringExtra("result"));
	}
}
