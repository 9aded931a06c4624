/*
 * Activity that only passes onCreate and onClick on to BaseActivity and sets no layout of its own.
 */
package com.ixsania.sleep.activity;

import android.os.Bundle;
import android.view.View;

public class SleepMessage extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
