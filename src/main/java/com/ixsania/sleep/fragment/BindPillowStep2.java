/*
 * Second binding step, which re-checks on every resume whether Bluetooth is on and shows one of
 * two states: a prompt with a red button that opens the system Bluetooth settings, or a searching
 * state with a grey, disabled button. Tapping the underlined unbind text switches to a failure
 * state whose red button is tagged "restart". The button's tag records what its next click does; a
 * restart reruns the Bluetooth check, so the screen refreshes both then and on return from the
 * settings screen.
 */
package com.ixsania.sleep.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsania.sleep.R;
import com.ixsania.sleep.utils.BluetoothUtil;

/**
 * 绑定设备第二步
 */
public class BindPillowStep2 extends Fragment implements OnClickListener {

	/**
	 * Comes from the arguments and is used only for the header height.
	 */
	private int screenWidth;
	private LinearLayout noBindTag, bindFailedTag;
	private ImageView bindTag;
	private Button btnStart;
	private TextView tvTip, tvUnBind;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key reads as 0, which would give the header zero height.
		screenWidth = getArguments().getInt("screenWidth");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bind_step2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RelativeLayout header = (RelativeLayout) view
				.findViewById(R.id.bind_pillow_above);
		header.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth * 2 / 3));

		noBindTag = (LinearLayout) view.findViewById(R.id.bind_pillow_power_tip); // 未绑定提示
		bindTag = (ImageView) view.findViewById(R.id.bind_pillow_searching_icon); // 正在搜索
		bindFailedTag = (LinearLayout) view.findViewById(R.id.bind_pillow_failed_tip); // 绑定失败提示
		tvTip = (TextView) view.findViewById(R.id.bind_pillow_bluetooth_tip);
		btnStart = (Button) view.findViewById(R.id.bind_pillow_bluetooth_start);
		btnStart.setOnClickListener(this);
		tvUnBind = (TextView) view.findViewById(R.id.bind_pillow_bluetooth_unbind);
		// setFlags replaces all the paint flags, so anti-aliasing has to be turned back on
		// afterward.
		tvUnBind.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
		tvUnBind.getPaint().setAntiAlias(true);//去除锯齿
		tvUnBind.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_pillow_bluetooth_start:
			// With Bluetooth off, onResume never sets a tag, so a null tag also opens the
			// Bluetooth settings.
			if (v.getTag() != null) {
				String tag = v.getTag().toString();
				if (tag.equals("start")) {
					startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				}
				if (tag.equals("restart")) {
					// 重新搜索：按蓝牙的当前状态重新显示，和从蓝牙设置回来时一样（蓝牙已关时按钮再去打开蓝牙）
					v.setTag("start");
					onResume();
				}
			} else {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
			break;
		case R.id.bind_pillow_bluetooth_unbind:
			// Failure state: only the failure tip is visible.
			noBindTag.setVisibility(View.GONE);
			bindFailedTag.setVisibility(View.VISIBLE);
			bindTag.setVisibility(View.GONE);
			btnStart.setText(getResources().getString(R.string.bind_pillow_text11));
			btnStart.setBackgroundResource(R.drawable.btn_red_bg);
			// Re-enabled because the searching state made the button unclickable.
			btnStart.setClickable(true);
			btnStart.setTag("restart");
			tvTip.setText(getResources().getString(R.string.bind_pillow_text12));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 检测蓝牙是否开启
	 */
	private boolean bluetoothIsOn(){
		return BluetoothUtil.bluetoothIsOn(getActivity());
	}

	@Override
	public void onResume() {
		// Runs on every resume, including the return from the Bluetooth settings screen.
		if (bluetoothIsOn()) {
			noBindTag.setVisibility(View.GONE);
			bindFailedTag.setVisibility(View.GONE);
			bindTag.setVisibility(View.VISIBLE);
			btnStart.setText(getResources().getString(R.string.bind_pillow_text9));
			btnStart.setBackgroundColor(Color.GRAY);
			// Disabled while searching; its "start" tag only matters once another state makes the
			// button clickable again.
			btnStart.setClickable(false);
			btnStart.setTag("start");
			tvTip.setText(getResources().getString(R.string.bind_pillow_text8));
		} else {
			noBindTag.setVisibility(View.VISIBLE);
			bindTag.setVisibility(View.GONE);
			bindFailedTag.setVisibility(View.GONE);
			btnStart.setText(getResources().getString(R.string.bind_pillow_text6));
			btnStart.setBackgroundResource(R.drawable.btn_red_bg);
			// This branch does not set the tag, so the tag keeps whatever value it had before.
			btnStart.setClickable(true);
			tvTip.setText(getResources().getString(R.string.bind_pillow_text5));
		}
		super.onResume();
	}

}
