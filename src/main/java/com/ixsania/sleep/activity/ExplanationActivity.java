/*
 * Shows the usage instructions layout and closes when the close button is tapped.
 */
package com.ixsania.sleep.activity;

import android.os.Bundle;
import android.view.View;

import com.ixsania.sleep.R;

/**
 * 使用说明
 */
public class ExplanationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explanation);
		findViewById(R.id.ib_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.ib_close) {
			finish();
		}
	}
}
